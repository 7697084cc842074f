package com.alnolix.ntpt3.session;

/**
 * Enumeration of addresses involved in routing requests for RKI Operations.
 */
public enum RKIAddress {
    /** 1 */
    TERMINAL_THUNDER(1),
    /** 2 */
    TERMINAL_BOOSTER(2),
    /** 3 */
    PINPAD_BOOSTER(3),
    /** 16 */
    INGESTATE(16),
    /** 33 */
    TGKIT_THUNDER(33),
    /** 34 */
    TGKIT_BOOSTER(34),
    /** 35 */
    RKMS(35),
    /** 255 */
    BROADCAST(255);

    /** The corresponding address code. */
    private int code;

    /**
     * Constructor.
     * 
     * @param code
     *            the code key.
     */
    private RKIAddress(int code) {
        this.code = code;
    }

    /**
     * Getter.
     * 
     * @return the code key.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Provides the address type value with the given address code value.
     * 
     * @param code
     *            is the address code.
     * @return the address type whose code is provided in parameter.
     */
    public static RKIAddress getRKIAddressByCode(int code) {
        // This is a linear scan of the eight constants and returns null for an unknown code such
        // as 4. Look up by code, not ordinal: INGESTATE has ordinal 3 but code 16.
        RKIAddress rkiAddress = null;
        for (RKIAddress val : values()) {
            if (val.getCode() == code) {
                rkiAddress = val;
                break;
            }
        }
        return rkiAddress;
    }
}
