package com.alnolix.ntpt3.session;

import java.util.List;

/**
 * Response of the GetTerminalInformation String List NTP command.
 * 
 * @see NTPT3Session#getExternalMemoryDevices()
 * @see NTPT3Session#getTerminalInformation(TerminalInformationType, String) 
 */
public abstract class TIStringListCommandResult extends TerminalInformationCommandResult {

    private static final long serialVersionUID = 6339031958406815565L;

    /**
     * Constructor.
     * 
     * @param executionStatus
     *            is the result of the command execution.
     * @param commandMessage
     *            is the response message from the NTP server.
     * @param terminalInformation
     *            is the returned Terminal Information.
     */
    public TIStringListCommandResult(ExecutionStatus executionStatus, String commandMessage, byte[] terminalInformation) {
        // The superclass keeps the raw bytes and a UTF-8 decoded copy. No list is built here, so
        // getList in each subclass must produce it from that stored information.
        super(executionStatus, commandMessage, terminalInformation);
    }

    /**
     * Gets the returned string list.
     * 
     * @return the string list.
     */
    public abstract List<String> getList();
}
