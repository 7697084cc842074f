package com.alnolix.ntpt3.identification;

/**
 * The IdentificationResult class describes the different results a distant server can answer
 * during an identification phase.
 *
 */
public enum IdentificationResult {
    /**
     * The application is authorized to use this client.
     */
    ACCEPTED(0),
    /**
     * The requested manufacturer code is not supported.
     */
    UNSUPPORTED_MANUFACTURING_CODE(5),
    /**
     * The client does not support the server expected protocol version.
     */
    UNSUPPORTED_PROTOCOL_VERSION(2),
    /**
     * The server refuses the server info provided.
     */
    SERVER_ID_NOT_ACCEPTED(1),
    /**
     * The client-requested product code is not supported.
     */
    UNSUPPORTED_PRODUCT_CODE(3),
    /**
     * Any reason not described above.
     */
    REFUSED(99);

    private int code = 0;

    private IdentificationResult(int code) {
        this.code = code;
    }

    /**
     * Retrieve the code associated to this IdentificationResult.
     *
     * @return the IdentificationResult code
     */
    public int getCode() {
        return code;
    }

    /**
     * Retrieve a IdentificationResult from its code.
     *
     * @param code
     *            The IdentificationResult code
     * @return The IdentificationResult represented by this code or null if it does not exists
     */
    public static IdentificationResult getIdentificationResultByCode(int code) {
        // The codes are declared out of order (0, 5, 2, 1, 3, 99), so matching goes by code, never
        // by ordinal. Code 4 and any other unlisted value return null, not REFUSED.
        for (IdentificationResult val : IdentificationResult.values()) {
            if (val.getCode() == code) {
                return val;
            }
        }

        return null;
    }
}
