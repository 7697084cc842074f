package com.alnolix.ntpt3.session;

/**
 * Enumeration indicating the type of retrieved terminal information.
 */
public enum TerminalInformationType {
    /**
     * 1 : memory information of the terminal.
     */
    MEMORY_INFO(1),
    /**
     * 2 : application descriptor.
     */
    APPLICATION_DESCRIPTOR(2),
    /**
     * 3 : required packages.
     */
    PACKAGES_REQUIRED(3),
    /**
     * 4 : power information of the terminal.
     */
    POWER_INFO(4),
    /**
     * 5 : current date and time of the terminal.
     */
    DATE_TIME_INFO(5),
    /**
     * 6 : injection services available on the terminal.
     */
    INJECTION_SERVICE(6),
    /**
     * 7 : external memory devices plugged to the terminal.
     */
    EXTERNAL_MEMORY_DEVICES(7);

    /**
     * The corresponding information type code.
     */
    private int code;

    /**
     * Constructor.
     * 
     * @param code
     *            the code key.
     */
    private TerminalInformationType(int code) {
        this.code = code;
    }

    /**
     * Getter.
     * @return the code key.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Provides the terminal information type value with the given information type code value.
     * 
     * @param code
     *            is the information type code.
     * @return the information type whose code is provided in parameter.
     */
    public static TerminalInformationType getTerminalInformationTypeByCode(int code) {
        // Codes run from 1 to 7 and are one more than the ordinal, for example MEMORY_INFO has
        // ordinal 0 and code 1. A code outside 1 to 7, such as 0 or 8, returns null, so always
        // compare with getCode rather than the ordinal.
        TerminalInformationType informationType = null;
        for (TerminalInformationType val : values()) {
            if (val.getCode() == code) {
                informationType = val;
                break;
            }
        }
        return informationType;
    }
}
