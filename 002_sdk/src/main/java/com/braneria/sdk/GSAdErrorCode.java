package com.braneria.sdk;

/**
 * Various ad failure reasons.
 *
 */
public enum GSAdErrorCode {
    /** Ad request failed because there is no network connection. */
    NO_NETWORK("No internet connection"),

    /** Ad request failed because there isn't an ad available. */
    NO_AD("No ad is available"),

    /**
     * Ad request timed out. May indicate a slow network connection.
     */
    TIMEOUT("Ad timeout"),

    /**
     * Ad request. Indicates that the currently loaded ad was not displayed in its entire time-to-live (TTL).
     */
    AD_EXPIRED("Ad has expired"),
    
    /** Ad request failed because the server returned an error. */
    SERVER_ERROR("Server error"),
    
    /** Ad request failed because the fetch limit for the time window has been exceeded. */
    FETCH_LIMIT_EXCEEDED("Fetch limit exceeded"),
    
    /** Ad request failed because of an invalid application identifier (GUID). */
    INVALID_APPLICATION_IDENTIFIER("Invalid GUID"),

    /** Ad request failed because of an unexpected error. */
    UNEXPECTED_ERROR("Unexpected error");

    /**
     * Human-readable text for this code, fixed per constant when the enum is built and read
     * through getErrorMessage().
     */
    final String errorMessage;

    /**
     * Constructor for an {@link GSAdErrorCode GSAdErrorCode}.
     * 
     * @param errorMessage
     *            message associated with the error code */
    private GSAdErrorCode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Return the error message associated with the exception type.
     * 
     * @return the error message string
     */
    public String getErrorMessage() {
        // Returns the text given to the constructor, for example "Invalid GUID" for
        // INVALID_APPLICATION_IDENTIFIER; it is non-null for every declared constant.
        return errorMessage;
    }
}
