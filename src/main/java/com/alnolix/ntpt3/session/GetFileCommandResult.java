/*
 * Holds the bytes fetched by a GetFile command together with the status, message and transfer
 * statistics inherited from FileTransferCommandResult.
 */
package com.alnolix.ntpt3.session;

/**
 *
 * The results of a GetFile command execution.
 *
 */
public class GetFileCommandResult extends FileTransferCommandResult {

    private static final long serialVersionUID = -2418905415293293005L;
    private byte[] fileContent = null;


    public GetFileCommandResult(ExecutionStatus executionStatus, String message, byte[] fileContent) {
        super(executionStatus, message);
        this.fileContent = fileContent;
    }

    /**
     * Delegates to the three-argument constructor, then fills the inherited statistics through
     * package-private setters. The shorter constructor leaves compression as NONE and every
     * counter at zero.
     */
    public GetFileCommandResult(ExecutionStatus executionStatus, String message, byte[] fileContent, FileCompressionType compressionUsed, long byteToTransfer, long byteTransferred, long elapsedTime) {
        this(executionStatus, message, fileContent);
        this.setCompressionUsed(compressionUsed);
        this.setBytesToTransfer(byteToTransfer);
        this.setBytesTransferred(byteTransferred);
        this.setElapsedTime(elapsedTime);
    }

    public byte[] getFileContent() {
        return this.fileContent;
    }
}
