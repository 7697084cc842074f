package com.alnolix.ntpt3.exception;

/**
 * This exception is sent when an information message is received from the other side, without any impact on
 * the current command result.
 *
 */
public class NTPT3InformationMessageException extends NTPT3Exception {

    private static final long serialVersionUID = 1636906862782030292L;

    private InterruptionType interruptionType = null;
    private ErrorType errorType = null;


    /**
     *
     * @param interruptionType Interruption type
     * @param errorType Error type
     * @param msg Usage specific error message
     */
    public NTPT3InformationMessageException(InterruptionType interruptionType, ErrorType errorType, String msg) {
        // Both types are stored exactly as given and may be null. Note that
        // InterruptionType.getInterruptionTypeByCode yields null for codes it does not list, and
        // the getters return that null unchanged.
        super(msg);

        this.interruptionType = interruptionType;
        this.errorType = errorType;
    }

    public InterruptionType getInterruptionType() {
        return this.interruptionType;
    }

    public ErrorType getErrorType() {
        return this.errorType;
    }
}
