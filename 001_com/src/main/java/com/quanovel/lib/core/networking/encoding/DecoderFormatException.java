package com.quanovel.lib.core.networking.encoding;

/**
 * Thrown when a response body is not the map the decoder expects.
 */
public class DecoderFormatException extends Exception
{
    private static final long serialVersionUID = 4926154383530418127L;

    public DecoderFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
