package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.session.ExecutionStatus;
import com.alnolix.ntpt3.session.TIMemoryLevelCommandResult;

public class TIMemoryLevelCommandResultImpl extends TIMemoryLevelCommandResult {
    private static final long serialVersionUID = -8413022634328265924L;
    /**
     * Long.MIN_VALUE marks a value that was not read, either because the status was not SUCCESS or
     * because decoding failed.
     */
    private long totalMemory = Long.MIN_VALUE;
    private long freeMemory  = Long.MIN_VALUE;
    

    /**
     * @param executionStatus the execution status of the command
     * @param message Comment with the execution status, may contain error information in english, not meant for the end user. 
     * @param info the binary memory information
     */
    public TIMemoryLevelCommandResultImpl(ExecutionStatus executionStatus, String message, byte[] info) {
        super(executionStatus, message, info);
        // Info is decoded only on success; otherwise both values keep the marker.
        if (executionStatus == ExecutionStatus.SUCCESS) {
            try {
                MessageParsingHelper parser = new MessageParsingHelper(info, "memory information");
                this.totalMemory = parser.readVariableLong();
                this.freeMemory = parser.readVariableLong();
            } catch (NTPT3ProtocolException e) {
                this.executionStatus = ExecutionStatus.OTHER_FAILURE;
                // The decoding error text is appended to the given message.
                this.message = message + e.getMessage();
            }
        }
    }

    /**
     * If the operation was successful, returns the total memory available for deploying jobs.
     * @return the total memory available for deploying jobs 
     */
    public long getTotalMemory() {
        return totalMemory;
    }

    /**
     * If the operation was successful, returns the free memory available for deploying jobs.
     * @return the free memory available for deploying jobs 
     */
    public long getFreeMemory() {
        return freeMemory;
    }
}
