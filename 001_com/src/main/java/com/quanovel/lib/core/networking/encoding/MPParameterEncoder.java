/*
 * Walks the parameter map recursively with pack, writes each value into an in-memory msgpack
 * buffer and returns the finished bytes as the request body. Integer and Long are packed as
 * integers. Short, Double and every other type not tested for is packed as the string its toString
 * gives, so 2.5 arrives as "2.5".
 */
package com.quanovel.lib.core.networking.encoding;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;

/**
 * Writes the parameters as one msgpack map: nested maps, arrays, strings, booleans, integers and
 * nil.
 */
public class MPParameterEncoder implements IParameterEncoder
{
    public HttpEntity encode(Map<String, Object> params)
    {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        try
        {
            pack(packer, params);
            packer.close();
        }
        catch (IOException e)
        {
            // The packer writes to memory only.
            throw new IllegalStateException(e);
        }
        return new ByteArrayEntity(packer.toByteArray());
    }

    private static void pack(MessagePacker packer, Object value) throws IOException
    {
        if (value == null)
        {
            packer.packNil();
        }
        else if (value instanceof Map)
        {
            Map<?, ?> map = (Map<?, ?>) value;
            // The header count comes from size() before the entries are written, so the map must
            // not change while it is being packed, or the count and the entries disagree.
            packer.packMapHeader(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet())
            {
                pack(packer, entry.getKey());
                pack(packer, entry.getValue());
            }
        }
        else if (value instanceof Object[])
        {
            Object[] array = (Object[]) value;
            // Only object arrays match here; a primitive array such as int[] falls through to
            // toString.
            packer.packArrayHeader(array.length);
            for (Object item : array)
            {
                pack(packer, item);
            }
        }
        else if (value instanceof Boolean)
        {
            packer.packBoolean((Boolean) value);
        }
        else if (value instanceof Integer || value instanceof Long)
        {
            packer.packLong(((Number) value).longValue());
        }
        else
        {
            packer.packString(value.toString());
        }
    }
}
