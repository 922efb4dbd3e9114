/*
 * Builds a MessagePack-encoded POST to the tokens path and decodes the reply with the matching
 * decoder. The request carries only the device, bundle and application-token fields. Unlike the
 * sessions request, it ignores the params argument entirely, so no events or SDK version are sent.
 */
package com.quanovel.lib.endpoints;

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

public class TokensEndpoint implements IEndpoint
{
    public static final String NAME = "tokens";
    private static final String RELATIVE_PATH = "/flightdeck/1.0/tokens.mpack";
    private static final Map<String, String> HEADERS;

    static
    {
        HEADERS = new HashMap<String, String>();
        HEADERS.put("Content-Type", "application/x-msgpack");
    }

    private final String             mHost;
    private final IParameterEncoder  mEncoder;
    private final IParameterDecoder  mDecoder;

    public TokensEndpoint(String host)
    {
        mHost = host;
        mEncoder = new MPParameterEncoder();
        mDecoder = new MPParameterDecoder();
    }

    public HttpRequest generateRequest(Map<String, Object> params)
    {
        // Sorted keys give a fixed body order: application_token, bundle_info, device_info.
        Map<String, Object> orderedParams = new TreeMap<String, Object>();
        orderedParams.put("device_info", TestFlight.getDeviceInfo());
        orderedParams.put("bundle_info", TestFlight.getBundleInfo());
        orderedParams.put("application_token", TestFlight.getAppToken());
        HttpEntity entity = mEncoder.encode(orderedParams);
        // The host string is concatenated with the path as is, so it should not end with a slash
        // or the URL gets a double slash.
        return HttpRequest.createPost(mHost + RELATIVE_PATH, HEADERS, entity);
    }

    /**
     * Returns whatever map the decoder builds from the body; malformed content raises
     * DecoderFormatException.
     */
    public Map<String, Object> parseResponse(HttpEntity response) throws DecoderFormatException
    {
        return mDecoder.decode(response);
    }

}
