package com.alnolix.ntpt3.session;

import java.io.UnsupportedEncodingException;

/**
 * Response for various GetTerminalInformation NTP commands.
 * 
 * @see NTPT3Session#getTerminalInformation(TerminalInformationType, String)
 */
public class TerminalInformationCommandResult extends CommandResult {

    private static final long serialVersionUID = -6972978978107276770L;

    /**
     * Raw returned information description.
     */
    protected byte[] rawInfo = null;

    /**
     * User readable information description, decoded from the raw information.
     */
    protected String info = null;

    /**
     * Constructor.
     * @param executionStatus
     *            is the result of the command execution.
     * @param commandMessage
     *            is the response message from the NTPT3 terminal library.
     * @param terminalInformation
     *            is the terminal information, namely the result.
     */
    public TerminalInformationCommandResult(ExecutionStatus executionStatus, String commandMessage, byte[] terminalInformation) {
        super(executionStatus, commandMessage);

        // A null argument becomes an empty array, so getRawInformation never returns null and info
        // becomes the empty string.
        if (terminalInformation == null) {
            terminalInformation = new byte[0];
        }

        // The array is kept by reference, not copied. Later changes to it by the caller, or
        // through getRawInformation, alter rawInfo without updating info.
        this.rawInfo = terminalInformation;

        if (terminalInformation != null) {
            try {
                // Every Java platform must support UTF-8, so the default-charset fallback is not
                // expected to run. Malformed byte sequences are replaced with the replacement
                // character, not rejected.
                this.info = new String(terminalInformation, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // error case : try with default encoding
                this.info = new String(terminalInformation);
            }
        }
    }

    /**
     * Gets the returned terminal information decoded as a string.<br>
     *
     * @return The information. Format may vary depending on the requested information.
     */
    public String getInformation() {
        return this.info;
    }

    /**
     * Gets the raw returned terminal information.<br>
     *
     * @return The raw information. Format may vary depending on the requested information.
     */
    public byte[] getRawInformation() {
        return this.rawInfo;
    }
}
