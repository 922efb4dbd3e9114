/*
 * Turns a parameter map into a request body to send.
 */
package com.quanovel.lib.core.networking.encoding;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IParameterEncoder
{
    HttpEntity encode(Map<String, Object> params);
}
