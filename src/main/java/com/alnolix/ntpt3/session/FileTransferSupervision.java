package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 *
 * Used to perform some supervision on a file transfer process (suspension, abort, ...) .
 *
 */
public interface FileTransferSupervision extends Serializable {

    /**
     * This method allows caller to check file transfer progress.
     *
     * @return Progress of bytes to transfer as a percentage (only ensures not decreasing value and 100 completeness).
     */
    int getProgress();

    /**
     * This method allows caller to get command result at any time. It returns null if the command is not terminated.
     *
     * @return The result of the command execution, or NULL, if the command has not been finished yet.
     */
    CommandResult getCommandResult();

    /**
     * This method allows to abort on-going file transfer command.
     *
     * @param reason
     *            Human readable reason for the command abortion
     * @return The result of the command, if it is very quickly terminated, or NULL, if the file transfer was suspended. The final
     *         ExecutionStatus of the file transfer is in fact "Command aborted".
     */
    CommandResult abortCommand(String reason);

}
