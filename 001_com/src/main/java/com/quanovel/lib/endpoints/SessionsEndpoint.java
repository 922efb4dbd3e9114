/*
 * Builds MessagePack-encoded POST requests to the sessions path and decodes the replies with a
 * matching decoder. generateRequest assembles the fixed identity fields plus any "events" array a
 * caller packed into params, for example through SessionEvent.pack or packEvents. It then encodes
 * the map and targets the host given at construction. parseResponse is the inverse step for the
 * server's reply.
 */
package com.quanovel.lib.endpoints;

import com.quanovel.lib.Constants;
import com.quanovel.lib.TestFlight;
import com.quanovel.lib.core.networking.HttpRequest;
import com.quanovel.lib.core.networking.IEndpoint;
import com.quanovel.lib.core.networking.encoding.DecoderFormatException;
import com.quanovel.lib.core.networking.encoding.IParameterDecoder;
import com.quanovel.lib.core.networking.encoding.IParameterEncoder;
import com.quanovel.lib.core.networking.encoding.MPParameterDecoder;
import com.quanovel.lib.core.networking.encoding.MPParameterEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;

public class SessionsEndpoint implements IEndpoint
{
    public static final String NAME = "sessions";
    private static final String RELATIVE_PATH = "/flightdeck/1.0/sessions.mpack";
    /**
     * Shared by every instance; only the content type is set, matching the MessagePack encoder.
     */
    private static final Map<String, String> HEADERS;

    static
    {
        HEADERS = new HashMap<String, String>();
        HEADERS.put("Content-Type", "application/x-msgpack");
    }

    private final String             mHost;
    private final IParameterEncoder  mEncoder;
    private final IParameterDecoder  mDecoder;

    public SessionsEndpoint(String host)
    {
        mHost = host;
        mEncoder = new MPParameterEncoder();
        mDecoder = new MPParameterDecoder();
    }

    public HttpRequest generateRequest(Map<String, Object> params)
    {
        // A TreeMap keeps keys sorted, so the encoded body lists application_token, bundle_info,
        // device_info, events, sdk_version in that order.
        Map<String, Object> orderedParams = new TreeMap<String, Object>();
        orderedParams.put("device_info", TestFlight.getDeviceInfo());
        orderedParams.put("bundle_info", TestFlight.getBundleInfo());
        orderedParams.put("application_token", TestFlight.getAppToken());
        orderedParams.put("sdk_version", Constants.VERSION);

        // Only the events key is taken from params; any other entries the caller put there are
        // dropped.
        if (params.containsKey("events"))
        {
            orderedParams.put("events", params.get("events"));
        }

        HttpEntity entity = mEncoder.encode(orderedParams);
        return HttpRequest.createPost(mHost + RELATIVE_PATH, HEADERS, entity);
    }

    public Map<String, Object> parseResponse(HttpEntity response) throws DecoderFormatException
    {
        return mDecoder.decode(response);
    }

}
