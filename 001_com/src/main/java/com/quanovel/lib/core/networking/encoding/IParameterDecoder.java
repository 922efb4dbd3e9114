/*
 * Turns a response body into a parameter map, or throws DecoderFormatException.
 */
package com.quanovel.lib.core.networking.encoding;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IParameterDecoder
{
    Map<String, Object> decode(HttpEntity response) throws DecoderFormatException;
}
