package com.alnolix.ntpt3.exception;

/**
 * This indicates an invalid input exception.
 *
 *
 */
public class NTPT3InvalidInputException extends NTPT3Exception {

    /**
     * Only a message constructor exists, so no root cause is attached at construction.
     */
    private static final long serialVersionUID = 7194303935484054604L;


    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3InvalidInputException(String msg) {
        super(msg);
    }

}
