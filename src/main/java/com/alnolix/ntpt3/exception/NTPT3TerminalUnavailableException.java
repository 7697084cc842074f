package com.alnolix.ntpt3.exception;

/**
 * This exception is sent to notify the destination terminal is not available.
 *
 */
public class NTPT3TerminalUnavailableException extends NTPT3Exception {

    /**
     * Only a message constructor exists, so no root cause is attached here.
     */
    private static final long serialVersionUID = 2142928262235551654L;


    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3TerminalUnavailableException(String msg) {
        super(msg);
    }
}
