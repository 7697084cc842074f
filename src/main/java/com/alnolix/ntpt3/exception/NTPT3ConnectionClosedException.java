package com.alnolix.ntpt3.exception;

/**
 * This exception is sent to notify the session will be closed.
 *
 */
public class NTPT3ConnectionClosedException extends NTPT3Exception {

    /**
     * This extends NTPT3Exception. Catch it before the base type when a session closing must be
     * handled apart from other failures.
     */
    private static final long serialVersionUID = -808868186721992464L;


    /**
     *
     * @param cause Root cause of the action failure
     */
    public NTPT3ConnectionClosedException(Throwable cause) {
        super(cause);
    }

    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3ConnectionClosedException(String msg) {
        super(msg);
    }

    /**
     *
     * @param userMsg Usage specific error message
     * @param cause Root cause of the action failure
     */
    public NTPT3ConnectionClosedException(String userMsg, Throwable cause) {
        super(userMsg, cause);
    }
}
