package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 * Interface to follow transfer progression.
 */
public interface TransferProgressListener extends Serializable {

    /**
     * Notifies a transfer start.
     */
    public void notifyStart();

    /**
     * Notifies the progress of the current transfer.
     * 
     * @param transferProgress
     *            is the progress in % of the current transfer.
     */
    public void notifyProgess(int transferProgress);

    /**
     * Notifies the completion of the transfer.
     * 
     * @param result
     *            is the result of the transfer command.
     */
    public void notifyCompletion(CommandResult result);
}
