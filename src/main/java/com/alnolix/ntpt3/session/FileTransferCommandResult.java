package com.alnolix.ntpt3.session;

/**
 *
 * The results of a file transfer command execution.
 *
 */
public abstract class FileTransferCommandResult extends CommandResult
{

    /**
     * The defaults are NONE and zero counters. A result whose package-private setters were never
     * called reports no compression and no bytes moved.
     */
    protected FileCompressionType compressionUsed = FileCompressionType.NONE;
    protected long bytesToTransfer = 0;
    protected long bytesTransferred = 0;
    protected long elapsedTime = 0;


    private static final long serialVersionUID = -3891486596845546838L;

    /**
     * This constructor is package-private, so only classes in this package can subclass this
     * result type.
     */
    FileTransferCommandResult(ExecutionStatus executionStatus, String message)
    {
        super(executionStatus, message);
    }

    /**
     *
     * @return The method of compression used for transfer.
     */
    public FileCompressionType getCompressionUsed()
    {
        return this.compressionUsed;
    }

    /**
     * This value gives the length of data to transfer after all optimizations. If you do not correctly interpret value of optional
     * argument suggestSendingLength in CheckFile command, the value is the length of the input data.
     *
     * @return The number of bytes to actually transfer.
     */

    public long getBytesToTransfer()
    {
        return this.bytesToTransfer;
    }

    public long getBytesTransferred()
    {
        return this.bytesTransferred;
    }

    public long getElapsedTime()
    {
        return this.elapsedTime;
    }

    void setCompressionUsed(FileCompressionType compressionUsed)
    {
        this.compressionUsed = compressionUsed;
    }

    void setBytesToTransfer(long bytesToTransfer)
    {
        this.bytesToTransfer = bytesToTransfer;
    }

    void setBytesTransferred(long bytesTransferred)
    {
        this.bytesTransferred = bytesTransferred;
    }

    void setElapsedTime(long elapsedTime)
    {
        this.elapsedTime = elapsedTime;
    }
}
