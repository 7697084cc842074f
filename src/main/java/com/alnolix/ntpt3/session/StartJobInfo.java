package com.alnolix.ntpt3.session;

/**
 * Enumeration of the information codes returned by a start job command.
 */
public enum StartJobInfo {
    /** 0 : New job */
    NEW_JOB(0),
    /** 1 : Resumed job */
    RESUME_JOB(1),
    /** 2 : Error */
    ERROR(2);

    /** The corresponding info code. */
    private int code;

    /**
     * Constructor.
     * @param code the code key.
     */
    private StartJobInfo(int code) {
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
     * Provides the start job info value with the given info code value.
     * 
     * @param code
     *            is the info code.
     * @return the start job info whose code is provided in parameter.
     */
    public static StartJobInfo getStartJobInfoByCode(int code) {
        // Codes 0 to 2 map to a constant. Any other code, for example 3 or -1, leaves the result
        // null, so callers must check before using it.
        StartJobInfo startJobInfo = null;
        for (StartJobInfo val : values()) {
            if (val.getCode() == code) {
                startJobInfo = val;
                break;
            }
        }
        return startJobInfo;
    }
}
