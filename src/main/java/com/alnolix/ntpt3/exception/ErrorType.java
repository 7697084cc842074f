package com.alnolix.ntpt3.exception;

/**
 * Reference for the carried requested exchange command.
 */
public enum ErrorType {
    /**
     * Unspecified or undocumented reason..
     */
    UNKNOWN(0),
    /**
     * Cancelled by a server request, or a cancellation key pressed on the target object.
     */
    CANCELLED(1),

    /**
     * Failure to write data on target storage.
     */

    STORAGE_ERROR(22),
    /**
     * Compraing or sending compressed data is refused by the client.
     */
    COMPRESSION_ERROR(23),

    /**
     * Decompression of compressed data failed.
     */
    DECOMPRESSION_ERROR(28),
    /**
     * Session suspended from request.
     */
    SUSPEND_SESSION(24),
    /**
     * Job suspended from request.
     */
    SUSPEND_JOB(25),
    /**
     * Data transfer is invalid.
     */
    INVALID_DATA_TRANSFER(26),
    /**
     * Timeout without answer.
     */
    TIMEOUT(27),

    /**
     * Delivered length is greater than the reachable lenght.
     */
    UNREACHABLE_LENGTH(21),
    /**
     * Not defined.
     */
    MESSAGE(99)
            ;

    private int code = 0;

    ErrorType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Lookup goes by numeric code and not by ordinal, because the constants are not declared in
     * code order. Any code not listed falls back to UNKNOWN rather than null.
     */
    public static ErrorType getErrorTypeByCode(int code) {
        for (ErrorType val : ErrorType.values()) {
            if (val.getCode() == code) {
                return val;
            }
        }

        return ErrorType.UNKNOWN;
    }
}
