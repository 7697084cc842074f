package com.alnolix.ntpt3.identification;

/**
 *
 * The NTPT3ClientType enum describes the characteristics and credential of the application using this
 * NTPT3 protocol implementation.
 *
 */
public enum NTPT3ClientType {
    TMS("TMS"),
    LLT("LLT")
    ;

    /**
     * For both constants the code string equals the constant name. There is no lookup from a code
     * back to a constant.
     */
    private String code=null;

    private NTPT3ClientType(String code) {
        this.code=code;
    }

    /**
     * Retrieve the code associated to this NTPT3ClientType.
     *
     * @return the NTPT3ClientType code
     */
    public String getCode() {
        return this.code;
    }
}
