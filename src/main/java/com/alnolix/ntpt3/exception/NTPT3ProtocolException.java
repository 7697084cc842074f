package com.alnolix.ntpt3.exception;

/**
 * This exception is sent to notify a protocol error..
 *
 */
public class NTPT3ProtocolException extends NTPT3Exception {

    /**
     * Built from a message only, so no root cause is attached here.
     */
    private static final long serialVersionUID = 195809236027891387L;

    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3ProtocolException(String msg) {
        super(msg);
    }
}
