package com.alnolix.ntpt3.identification;

/**
 *
 * The CallMedium class describes the type of the calling medium used for a communication.
 *
 */
public enum CallMedium {
    /** Not defined or not known. */
    UNKNOWN(0),
    /** Call on Ethernet using an internal card. */
    ETHERNET_NATIVE(1),
    /** Call on Ethernet using an external base. */
    ETHERNET_BASE(2),
    /** Call on USB via a serial port emulation protocol. */
    PPP_USB(3),
    /** Call on an external modem connected to a serial port. */
    PP_RS232(4),
    /** Call via WiFi. */
    WIFI(5),
    /** Call on the telephone network using an internal modem. */
    PSTN_NATIVE(6),
    /** Call on the telephone network using an external base. */
    PSTN_BASE(7),
    /** Call on the telephone network using an external modem. */
    PSTN_EXTERNAL(8),
    /**
     * Call on a GSM network using a GSM modem integrated into the terminal.
     */
    GPRS(9),
    /**
     * Call on a 3G network using a 3G modem integrated into the terminal.
     */
    THREE_G(10),
    /**
     * Call on a 4G network using a 4G modem integrated into the terminal.
     */
    FOUR_G(11),
    /** This call medium has not been identified from the device, it is
     *  related either the device does not have a PPP connection 
     *  or the related connection cannot be identified. 
     */
    COMPANION(12)
    ;

    /**
     * getMediumByCode matches this code, not the ordinal. Here the two are currently equal (0 to
     * 12), but reordering the constants would change only the ordinal.
     */
    private int code = 0;

    private CallMedium(int code) {
        this.code = code;
    }

    /**
     * Retrieve the code associated to this CallMedium.
     *
     * @return the CallMedium code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Retrieve a CallMedium from its code.
     *
     * @param code
     *            The CallMedium code
     * @return The CallMedium represented by this code or null if it does not exists
     */
    public static CallMedium getMediumByCode(int code) {
        // The codes run from 0 to 12 with no gaps. Any other value returns null rather than
        // UNKNOWN, so callers need a null check even though UNKNOWN exists.
        for (CallMedium val : CallMedium.values()) {
            if (val.getCode() == code) {
                return val;
            }
        }

        return null;
    }
}
