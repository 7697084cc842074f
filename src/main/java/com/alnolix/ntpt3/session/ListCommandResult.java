/*
 * Pairs a command's status and message with the TerminalFile entries it listed. The list is stored
 * and returned as given, without a copy or null check.
 */
package com.alnolix.ntpt3.session;

import java.util.List;

public class ListCommandResult extends CommandResult{
	private static final long serialVersionUID = 7251175000005525507L;
	private List<TerminalFile> files = null;

	public ListCommandResult(ExecutionStatus status, String message, List<TerminalFile> files) {
		super(status, message);
		this.files = files;
	}
	/**
	 *
	 * @return The list of DIR content.
	 */
	public List<TerminalFile> getFiles() {
		return this.files;
	}

}
