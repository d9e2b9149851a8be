package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's com.facebook.ads.AdError: an error code and message.
 */
public class AdError {
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal Error");

    /**
     * The real AdError returns this through getErrorCode, which this stub lacks.
     */
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
