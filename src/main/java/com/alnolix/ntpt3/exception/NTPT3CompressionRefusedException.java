package com.alnolix.ntpt3.exception;

/**
 * Generated when a compression scheme is rejected by the other side.
 *
 */
public class NTPT3CompressionRefusedException extends NTPT3Exception {

    /**
     * Only a message constructor exists, so this exception never carries a root cause.
     */
    private static final long serialVersionUID = -1489037633176407506L;

    /**
     *
     * @param msg Usage specific error message
     */
    public NTPT3CompressionRefusedException(String msg) {
        super(msg);
    }
}
