package com.quanovel.lib.core.networking;

import com.quanovel.lib.core.networking.encoding.DecoderFormatException;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * A server path: builds the request for the given parameters and decodes the server's reply.
 */
public interface IEndpoint
{
    HttpRequest generateRequest(Map<String, Object> params);

    Map<String, Object> parseResponse(HttpEntity response) throws DecoderFormatException;
}
