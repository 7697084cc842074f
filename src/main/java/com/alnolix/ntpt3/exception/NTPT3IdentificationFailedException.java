package com.alnolix.ntpt3.exception;

/**
 * This exception is sent to indicate the client was not identified by the server.
 *
 *
 */
public class NTPT3IdentificationFailedException extends NTPT3Exception {

    /**
     * Only a message constructor exists, so no root cause is attached here.
     */
    private static final long serialVersionUID = -438262853608847464L;


    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3IdentificationFailedException(String msg) {
        super(msg);
    }
}
