package com.alnolix.ntpt3.session;

/**
 * Response of the GetTerminalInformation Memory Level NTP command.
 * 
 * @see NTPT3Session#getMemoryLevel(String)
 * @see NTPT3Session#getTerminalInformation(TerminalInformationType, String)
 */
public abstract class TIMemoryLevelCommandResult extends TerminalInformationCommandResult {

    private static final long serialVersionUID = 4067971895084332194L;

    /**
     * Constructor.
     * @param executionStatus
     *            is the result of the command execution.
     * @param commandMessage
     *            is the response message from the NTP server.
     * @param terminalInformation
     *            is the returned Terminal Information.
     */
    public TIMemoryLevelCommandResult(ExecutionStatus executionStatus, String commandMessage, byte[] terminalInformation) {
        // The superclass turns a null terminalInformation into an empty array and decodes it as
        // UTF-8. This constructor does no parsing, so subclasses must derive both memory sizes
        // themselves.
        super(executionStatus, commandMessage, terminalInformation);
    }

    /**
     * Gets the total memory of the designated memory space.
     * 
     * @return the total memory size.
     */
    public abstract long getTotalMemory();

    /**
     * Gets the free memory of the designated memory space.
     * 
     * @return the free memory size.
     */
    public abstract long getFreeMemory();
}
