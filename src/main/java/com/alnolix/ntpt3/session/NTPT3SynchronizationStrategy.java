package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.CallMedium;

/**
 * NTPT3SynchronizationStrategy is the abstract base class for implementing synchronization of the 
 * host with the terminal.
 */
public abstract class NTPT3SynchronizationStrategy {
    /** The handler to which messages should be sent for this synchronization strategy */
    protected NTPT3SessionImpl.PutFileHandler handler = null;
    /** The call medium used by the handler */
    protected CallMedium callMedium = null;
    /** NTP T3 Logger (for internal use) */
    protected NTPT3Logger logger = null;

    /**
     * Times the response to an echo request message. 
     * This convenience method should be used when only the response time to an echo message is needed.
     * @param sequenceId the sequence ID of the echo request to send
     * @return the response time of the terminal
     * @throws NTPT3Exception if a problem occurs with the session or the echo
     */
    protected long measureEchoResponse(final int sequenceId) throws NTPT3Exception {
        // Depends on initialize() having set the handler first. Before that, handler is null.
        return handler.measureEchoResponseTime(sequenceId);
    }

    /**
     * @return the handler to use for sending messages
     */
    protected NTPT3SessionImpl.PutFileHandler getHandler() {
        return handler;
    }

    /**
     * @return the call medium in use
     */
    protected CallMedium getCallMedium() {
        return callMedium;
    }

    /**
     * @return the logger to use during synchronization
     */
    protected NTPT3Logger getLogger() {
        return logger;
    }

    /**
     * Initializes the synchronization strategy object.
     * @param aHandler the handler to send messages through
     * @param aCallMedium the type of medium used
     * @param aLogger the logger to use
     */
    public void initialize(NTPT3SessionImpl.PutFileHandler aHandler, CallMedium aCallMedium, NTPT3Logger aLogger) {
        // The factory calls this right after creating the instance, so subclasses should not rely
        // on these fields inside their constructor.
        handler = aHandler;
        callMedium = aCallMedium;
        logger = aLogger;
    }

    /**
     * The actual synchronization is to be implemented in this call.
     * @param frameNumber the number of the next frame of the upload
     * @throws NTPT3Exception if a problem occurs with the session when sending or receiving messages
     */
    protected abstract void handleSynchronization(int frameNumber) throws NTPT3Exception;
}
