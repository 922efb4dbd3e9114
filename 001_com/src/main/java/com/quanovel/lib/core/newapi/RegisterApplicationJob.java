/*
 * Each run, if the last connection callback reported a connection, posts an empty parameter map to
 * the tokens endpoint, decodes the reply and hands it, together with this job, to the listener.
 * Nothing here marks the job as done, so every run that finds a connection sends again, whether
 * the previous one succeeded or not.
 */
package com.quanovel.lib.core.newapi;

import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.networking.encoding.DecoderFormatException;
import com.quanovel.lib.endpoints.TokensEndpoint;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers the application with the tokens endpoint; a failed request is tried again on a later
 * run.
 */
public class RegisterApplicationJob implements Job, ConnectionStateWatcher.IConnectionListener
{
    public interface IRegisterAppJobListener
    {
        void onTokensRequestFinished(Job job, Map<String, Object> response);
    }

    private final IRegisterAppJobListener mListener;
    private final TokensEndpoint          mEndpoint;
    /**
     * Starts false, so no request goes out before the first connection callback. It is volatile
     * because the callback and run may happen on different threads.
     */
    private volatile boolean              mConnected;

    public RegisterApplicationJob(IRegisterAppJobListener listener, String host)
    {
        mListener = listener;
        mEndpoint = new TokensEndpoint(host);
    }

    public void connectionStateChanged(boolean isConnected)
    {
        mConnected = isConnected;
    }

    public void run()
    {
        if (!mConnected)
        {
            return;
        }
        try
        {
            Map<String, Object> response = mEndpoint.parseResponse(mEndpoint.generateRequest(new HashMap<String, Object>()).execute());
            mListener.onTokensRequestFinished(this, response);
        }
        catch (IOException e)
        {
            Logger.w("Tokens request failed, trying again later.", e);
        }
        catch (DecoderFormatException e)
        {
            Logger.w("Tokens response could not be decoded, trying again later.", e);
        }
    }
}
