package com.alnolix.ntpt3.exception;

/**
 * This occurs when a command timeout is elapsed.
 *
 */
public class NTPT3CommandTimeoutException extends NTPT3Exception {

    /**
     * This extends NTPT3Exception, so a handler for the base type also catches command timeouts.
     * Catch this type first to handle timeouts separately.
     */
    private static final long serialVersionUID = -7292229466104916857L;

    /**
     *
     * @param cause Root cause of the action failure
     */
    public NTPT3CommandTimeoutException(Throwable cause) {
        super(cause);
    }

    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3CommandTimeoutException(String msg) {
        super(msg);
    }

    /**
     *
     * @param userMsg Usage specific error message
     * @param cause Root cause of the action failure
     */
    public NTPT3CommandTimeoutException(String userMsg, Throwable cause) {
        super(userMsg, cause);
    }
}
