package com.alnolix.ntpt3.session;

/**
 * Enumeration of the status of a job on the terminal.
 *
 * @see JobDescription
 */
public enum JobStatus {
    /** 0 : The job is available for use (i.e. it is not currently loading). The job can be deleted. */
    UNLOADED(0),
    /** 1 : The job is currently loading: the job can not be deleted. */
    LOADING(1);

    /** The corresponding status code. */
    private int code;

    /**
     * Constructor.
     * 
     * @param code
     *            the code key.
     */
    private JobStatus(int code) {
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
     * Provides the job status value with the given status code value.
     * 
     * @param code
     *            is the status code.
     * @return the job status whose code is provided in parameter, or null for an unknown code.
     */
    public static JobStatus getJobStatusByCode(int code) {
        JobStatus jobStatus = null;
        for (JobStatus val : values()) {
            if (val.getCode() == code) {
                jobStatus = val;
                break;
            }
        }
        return jobStatus;
    }
}
