package com.alnolix.ntpt3.session;

/**
 * Command result for startJob NTP commands.
 * 
 * @see NTPT3Session#startJob(String, String)
 */
public class StartJobCommandResult extends CommandResult {

    private static final long serialVersionUID = 4230856562964741494L;

    /** The start job information. */
    private StartJobInfo info = null;

    /**
     * Constructor for the StartJobCommandResult class.
     * @param executionStatus
     *            is the result of the command execution.
     * @param commandMessage
     *            is the response message from the NTP server.
     * @param info     
     *            is the start job information.
     */
    public StartJobCommandResult(ExecutionStatus executionStatus, String commandMessage, StartJobInfo info) {
        super(executionStatus, commandMessage);
        // info is stored as given and may be null. getInfo returns it unchanged, so callers must
        // handle a null info separately from the execution status.
        this.info = info;
    }

    /**
     * Gets the start job info.
     * 
     * @return the info set by the constructor.
     */
    public StartJobInfo getInfo() {
        return info;
    }
}
