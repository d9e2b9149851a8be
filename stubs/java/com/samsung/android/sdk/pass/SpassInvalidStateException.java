package com.samsung.android.sdk.pass;

/**
 * Stand-in for Samsung Pass's com.samsung.android.sdk.pass.SpassInvalidStateException: an
 * identify request refused in the current state; type 1 (STATUS_OPERATION_DENIED) when the
 * fingerprint is locked after too many failures.
 */
public class SpassInvalidStateException extends IllegalStateException {

    public static final int STATUS_OPERATION_DENIED = 1;

    private final int type;

    public SpassInvalidStateException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
