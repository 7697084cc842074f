package com.alnolix.ntpt3.session;

/**
 * Command result for putFile NTP commands.
 * 
 * @see NTPT3Session#putFile(String, byte[], java.util.Calendar, FileCompressionType, boolean)
 */
public class PutFileCommandResult extends FileTransferCommandResult {

    private static final long serialVersionUID = 2204371327240190040L;

    /**
     * Constructor used by the API framework.
     * 
     * @param executionStatus
     *            is the result of the command execution.
     * @param commandMessage
     *            is the response message from the NTPT3 terminal library.
     * @param compressionUsed
     *            is the compression type used for the transfer.
     * @param byteToTransfer
     *            is the number of bytes to transfer.
     * @param byteTransferred
     *            is the number of bytes transferred.
     * @param elapsedTime
     *            is the elapsed time of the transfer.
     */
    public PutFileCommandResult(ExecutionStatus executionStatus, String commandMessage, FileCompressionType compressionUsed, long byteToTransfer,
            long byteTransferred, long elapsedTime) {
        // The superclass constructor stores the status and message first, then the transfer
        // figures go through the inherited setters. For example, 4096 bytes transferred of 10000
        // to transfer describes a transfer about 41% complete.
        super(executionStatus, commandMessage);
        setCompressionUsed(compressionUsed);
        setBytesToTransfer(byteToTransfer);
        setBytesTransferred(byteTransferred);
        setElapsedTime(elapsedTime);
    }
}
