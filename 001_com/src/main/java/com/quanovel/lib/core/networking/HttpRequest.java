/*
 * Holds a method, URL, header map and body entity; execute opens an HttpURLConnection, writes the
 * headers and the body, checks the status and returns the whole reply body as an in-memory entity.
 * The constructor is private, so createPost is the only way to build one, and every request is a
 * POST. Each execute opens and closes its own connection.
 */
package com.quanovel.lib.core.networking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * A request to one URL, sent through HttpURLConnection.
 */
public class HttpRequest
{
    private final String              mMethod;
    private final String              mUrl;
    private final Map<String, String> mHeaders;
    private final HttpEntity          mEntity;

    private HttpRequest(String method, String url, Map<String, String> headers, HttpEntity entity)
    {
        mMethod = method;
        mUrl = url;
        mHeaders = headers;
        mEntity = entity;
    }

    public static HttpRequest createPost(String url, Map<String, String> headers, HttpEntity entity)
    {
        return new HttpRequest("POST", url, headers, entity);
    }

    /**
     * Sends the request and returns the response body; a failed connection or a status other than
     * 2xx throws.
     */
    public HttpEntity execute() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try
        {
            connection.setRequestMethod(mMethod);
            for (Map.Entry<String, String> header : mHeaders.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Without output enabled, getOutputStream below would throw, and the body could not be
            // written.
            connection.setDoOutput(true);
            // Getting the output stream connects, so every header must already be set by this
            // point.
            OutputStream out = connection.getOutputStream();
            mEntity.writeTo(out);
            out.close();

            int status = connection.getResponseCode();
            if (status < 200 || status > 299)
            {
                throw new IOException("HTTP " + status + " from " + mUrl);
            }
            InputStream in = connection.getInputStream();
            // The body is copied into a byte array before the finally block disconnects, so the
            // returned entity can still be read afterwards.
            return new ByteArrayEntity(EntityUtils.toByteArray(new InputStreamEntity(in)));
        }
        finally
        {
            connection.disconnect();
        }
    }
}
