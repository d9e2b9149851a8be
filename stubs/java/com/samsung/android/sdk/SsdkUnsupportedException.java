package com.samsung.android.sdk;

/**
 * Stand-in for Samsung's com.samsung.android.sdk.SsdkUnsupportedException: thrown by
 * Spass.initialize on a phone that is not a Samsung device with Samsung Pass.
 */
public class SsdkUnsupportedException extends Exception {

    public static final int VENDOR_NOT_SUPPORTED = 0;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
