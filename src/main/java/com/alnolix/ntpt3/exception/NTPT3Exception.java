package com.alnolix.ntpt3.exception;

/**
 * This is the general exception you may expect when calling this library features. You may be interested in one of the
 * sub classes if you want to implement specific error handling, or to get the root cause of the failure in case of unexpected error. All
 * other protocol, or technical errors are encapsulate in this class.
 *
 *
 */
public class NTPT3Exception extends Exception {

    /**
     * This is a checked exception, so every method that declares it makes callers catch or rethrow
     * it. Every library exception shown here extends this type, so one catch block covers them
     * all.
     */
    private static final long serialVersionUID = -8632306173588190582L;

    /**
     *
     * @param cause Root cause of the action failure
     */
    public NTPT3Exception(Throwable cause) {
        super(cause);
    }

    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3Exception(String msg) {
        super(msg);
    }

    /**
     *
     * @param usermsg Usage specific error message
     * @param cause Root cause of the action failure
     */
    public NTPT3Exception(String usermsg, Throwable cause) {
        super(usermsg, cause);
    }
}
