package com.alnolix.ntpt3.exception;

public enum InterruptionType {
    /**
     * Information message, the current distribution session is not affected.
     */
    INFO(0),

    /**
     * Notification of a processing error, the current session or command is not affected.
     */
    ERROR(1),

    /**
     * Notification of a processing error, the current session or command is terminated, but not the connection.
     */
    FATAL(2)
    ;

    private int code = 0;

    InterruptionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Only codes 0, 1 and 2 match. Any other code returns null, so callers must check the result
     * before using it.
     */
    public static InterruptionType getInterruptionTypeByCode(int code) {
        for (InterruptionType val : InterruptionType.values()) {
            if (val.getCode() == code) {
                return val;
            }
        }

        return null;
    }
}
