package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 *
 * The result of a command execution: its execution status and a message.
 *
 * @see ExecutionStatus
 */
public class CommandResult implements Serializable {

    private static final long serialVersionUID = 5102547981396853471L;

    /**
     * The execution status of the command.
     */
    protected ExecutionStatus executionStatus = null;

    /**
     * Comment with the execution status, may contain error information in english, not meant for the end user.
     */
    protected String message = null;

    /**
     * @param executionStatus the execution status of the command
     * @param message Comment with the execution status, may contain error information in english, not meant for the end user.
     */
    public CommandResult(ExecutionStatus executionStatus, String message) {
        this.executionStatus = executionStatus;
        this.message = message;
    }

    /**
     *
     * @return The execution status of the command.
     */
    public ExecutionStatus getExecutionStatus() {
        return this.executionStatus;
    }

    /**
     *
     * @return The comment with the execution status, may be null.
     */
    public String getMessage() {
        return this.message;
    }
}
