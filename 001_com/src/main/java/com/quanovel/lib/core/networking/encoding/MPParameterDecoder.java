/*
 * Unpacks the response body as one msgpack value and converts it recursively through toObject.
 * Because that conversion runs inside the try, a failed cast at any depth of nested arrays or maps
 * also becomes DecoderFormatException, not only a body that cannot be unpacked.
 */
package com.quanovel.lib.core.networking.encoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.value.Value;

/**
 * Reads a msgpack map into string keys and Boolean, Long, String, List and Map values.
 */
public class MPParameterDecoder implements IParameterDecoder
{
    @SuppressWarnings("unchecked")
    public Map<String, Object> decode(HttpEntity response) throws DecoderFormatException
    {
        Object result;
        try
        {
            result = toObject(MessagePack.newDefaultUnpacker(EntityUtils.toByteArray(response)).unpackValue());
        }
        catch (IOException | MessagePackException e)
        {
            throw new DecoderFormatException("Response is not msgpack", e);
        }
        // A nil body reaches this point as null and fails this check as well.
        if (!(result instanceof Map))
        {
            throw new DecoderFormatException("Response is not a msgpack map", null);
        }
        return (Map<String, Object>) result;
    }

    private static Object toObject(Value value)
    {
        switch (value.getValueType())
        {
            case NIL:
                return null;
            case BOOLEAN:
                return value.asBooleanValue().getBoolean();
            case INTEGER:
                // An integer above Long.MAX_VALUE cannot become a Long, so the conversion fails
                // and the body counts as malformed.
                return value.asIntegerValue().toLong();
            case ARRAY:
                List<Object> list = new ArrayList<Object>();
                for (Value item : value.asArrayValue())
                {
                    list.add(toObject(item));
                }
                return list;
            case MAP:
                Map<String, Object> map = new HashMap<String, Object>();
                for (Map.Entry<Value, Value> entry : value.asMapValue().entrySet())
                {
                    // Keys go through String.valueOf, so integer key 1 becomes "1" and a nil key
                    // becomes "null". Two keys that print alike, such as 1 and "1", collapse into
                    // one entry, and the one iterated last wins.
                    map.put(String.valueOf(toObject(entry.getKey())), toObject(entry.getValue()));
                }
                return map;
            default:
                // Strings; any other type fails the cast, which makes the body malformed.
                return value.asStringValue().asString();
        }
    }
}
