package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Calendar;

/**
 * Represents a session between the NTP/T3 API client and a physical terminal/key injection station.<br>
 * This abstract class holds the base contract for the execution of NTP and T3 commands.<br>
 * <p>
 * Concrete implementations will have to be written to bind the NTP/T3 API library to different backends<br>
 * (embedded system, socket based and so on).<br>
 * The concrete class to instantiate is retrieved via the <code>ntpt3.api.session.class</code> key from the <code>NTPT3APIImpl.properties</code> file.
 * Creation of concrete instances is done through the NTPT3SessionFactory utility class.
 * </p>
 */
public abstract class NTPT3Session implements Serializable {

    /**
     * Changing this value makes previously serialized sessions unreadable. Subclasses inherit
     * Serializable, so any field they add must itself be serializable or marked transient, or
     * serialization fails with NotSerializableException.
     */
    private static final long serialVersionUID = -156473397245069295L;

    /**
     * Default constructor.
     */
    public NTPT3Session() {
        // NTPT3SessionFactory creates concrete sessions with Class.newInstance, so each subclass
        // needs an accessible no-argument constructor. The connection is only supplied afterwards,
        // through one of the protected initialize overloads, so a constructor must not depend on a
        // socket, streams or logger. These initialize methods are protected, so outside this
        // package and its subclasses a session can only be obtained through the factory. The
        // concrete class name is read from the ntpt3.api.session.class key, and one class serves
        // every session created in the process.
        super();
    }

    /*
     * 'Connection' handling commands
     */

    /**
     * Initializes the session over the given socket.
     * 
     * @param connectionSocket
     *            is the remotely connected TCP socket over with the NTP/T3 terminal will be contacted.
     * @throws NTPT3Exception
     *             if the initialization fails.
     */
    protected abstract void initialize(Socket connectionSocket) throws NTPT3Exception;

    /**
     * Initializes the session over the given streams.
     * 
     * @param inputStream
     *            is the input channel over which the NTP/T3 terminal will be contacted.
     * @param outputStream
     *            is the output channel over which the NTP/T3 terminal will be contacted.
     * @throws NTPT3Exception
     *             if the initialization fails.
     */
    protected abstract void initialize(InputStream inputStream, OutputStream outputStream) throws NTPT3Exception;

    /**
     * Initializes the session over the given socket. An additional user defined logger is given.
     * 
     * @param connectionSocket
     *            is the remotely connected TCP socket over with the NTP/T3 terminal will be contacted.
     * @param logger
     *            is the custom logging mechanism designed for the concrete implementation.
     * @throws NTPT3Exception
     *             if the initialization fails.
     */
    protected abstract void initialize(Socket connectionSocket, NTPT3Logger logger) throws NTPT3Exception;

    /**
     * Initializes the session over the given streams. An additional user defined logger is given.
     * 
     * @param inputStream
     *            is the input channel over which the NTP/T3 terminal will be contacted.
     * @param outputStream
     *            is the output channel over which the NTP/T3 terminal will be contacted.
     * @param logger
     *            is the custom logging mechanism designed for the concrete implementation.
     * @throws NTPT3Exception
     *             if the initialization fails.
     */
    protected abstract void initialize(InputStream inputStream, OutputStream outputStream, NTPT3Logger logger) throws NTPT3Exception;

    /**
     * Sets the response timeout.
     * 
     * @param time
     *            is the time to wait for a response.
     */
    public abstract void setResponseTimeout(int time);

    /**
     * Exchanges identification information with the terminal.
     * 
     * @param clientIdentifier
     *            is the entity that will be considered as the current client.
     * @return Information about the session.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract NTPT3SessionInformation identify(NTPT3Client clientIdentifier) throws NTPT3Exception;

    /**
     * Closes the current session.
     * 
     * @param recall
     *            set to true to ask the terminal to call again.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult close(boolean recall) throws NTPT3Exception;

    /**
     * Closes the current session, reporting an error code and message.
     * 
     * @param errorCode
     *            is the error code that has occurred.
     * @param errorMessage
     *            a text message indicating the error.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult closeInError(int errorCode, String errorMessage) throws NTPT3Exception;

    /*
     * Directory handling commands
     */

    /**
     * Gives the logical full path name of the current working directory in the NTP terminal file system.
     * 
     * @return the string representation of the current working directory path.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract String getCurrentDirectory() throws NTPT3Exception;

    /**
     * Requests the NTP terminal to change the designated logical path as the current working directory.
     * 
     * @param directoryPath
     *            is the logical path.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult changeDirectory(String directoryPath) throws NTPT3Exception;

    /**
     * Creates the new directory whose logical path is given in parameter.
     * 
     * @param directoryPath
     *            is the logical path.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult makeDirectory(String directoryPath) throws NTPT3Exception;

    /**
     * Removes the designated directory from the NTP terminal file system.
     * 
     * @param directoryPath
     *            is the logical path.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult removeDirectory(String directoryPath) throws NTPT3Exception;

    /**
     * Mounts the given information unit.
     * 
     * @param diskName
     *            is the name of the information unit to mount.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult mountDisk(String diskName) throws NTPT3Exception;

    /**
     * Lists the contents of the current directory in the NTP terminal file system.
     * 
     * @param files
     *            is <code>true</code> to include the files in the listing.
     * @param directories
     *            is <code>true</code> to include the directories in the listing.
     * @return The list command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract ListCommandResult list(boolean files, boolean directories) throws NTPT3Exception;

    /*
     * File handling commands
     */

    /**
     * Deletes the specified file or directory.
     * 
     * @param path
     *            is the file or directory name.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult deleteFile(String path) throws NTPT3Exception;

    /*
     * NTP Job handling commands
     */

    /**
     * Starts an NTP job.
     * 
     * @param jobId
     *            is the unique identifier of the NTP job to run.
     * @param jobName
     *            is the name of the job.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #suspendJob()
     * @see #delayJob()
     * @see #getCurrentJobId()
     */
    public abstract StartJobCommandResult startJob(String jobId, String jobName) throws NTPT3Exception;

    /**
     * Updates the current job progression percentage with the given one.
     * 
     * @param progressPercent
     *            is the completion percentage of the job.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult updateJobProgress(int progressPercent) throws NTPT3Exception;

    /**
     * Notifies the NTP Terminal that the current job has been completed.
     * 
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #startJob(String, String)
     */
    public abstract CommandResult commitJob() throws NTPT3Exception;

    /**
     * Suspends the current job.
     * 
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #startJob(String, String)
     * @see #delayJob()
     * @see #getCurrentJobId()
     */
    public abstract CommandResult suspendJob() throws NTPT3Exception;

    /**
     * Delays the current job.
     * 
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #startJob(String, String)
     * @see #suspendJob()
     * @see #getCurrentJobId()
     */
    public abstract CommandResult delayJob() throws NTPT3Exception;

    /**
     * Cancels the given job.
     * 
     * @param jobId
     *            is the unique identifier of the NTP job to cancel.
     * @return the execution result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #startJob(String, String)
     * @see #delayJob()
     * @see #suspendJob()
     */
    public abstract CommandResult cancelJob(String jobId) throws NTPT3Exception;

    /**
     * Lists the NTP jobs known by the terminal.
     * 
     * @return the command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #startJob(String, String)
     * @see #delayJob()
     * @see #suspendJob()
     */
    public abstract JobListCommandResult listJobs() throws NTPT3Exception;

    /*
     * File transfer commands
     */

    /**
     * Reads the content of the designated file.
     * 
     * @param filePath
     *            is the file name including possible path name.
     * @param compressionType
     *            indicates the compression type to use.
     * @return The result of the get file command.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract GetFileCommandResult getFile(String filePath, FileCompressionType compressionType) throws NTPT3Exception;

    /**
     * Reads the content of the designated file, from the given start offset up to the given length.
     * 
     * @param filePath
     *            is the file name including possible path name.
     * @param compressionType
     *            indicates the compression type to use.
     * @param startOffset
     *            is the offset defining start of the chunk to get.
     * @param length
     *            is the length value defining the size of the succession of bytes to get from the given start offset.
     * @return The result of the get file command.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract GetFileCommandResult getFile(String filePath, FileCompressionType compressionType, int startOffset, int length) throws NTPT3Exception;

    /**
     * Reads the content of the designated file with transfer progress supervision.
     * 
     * @param filePath
     *            is the file name including possible path name.
     * @param compressionType
     *            indicates the compression type to use.
     * @param progressListener
     *            is the interface that is called to notify of transfer progression.
     * @return an object for supervising the transfer operation.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */

    public abstract FileTransferSupervision getFile(String filePath, FileCompressionType compressionType, TransferProgressListener progressListener)
            throws NTPT3Exception;

    /**
     * Reads the content of the designated file with transfer progress supervision from the given start offset up to the given length.
     * 
     * @param filePath
     *            is the file name including possible path name.
     * @param compressionType
     *            indicates the compression type to use.
     * @param startOffset
     *            is the offset defining start of the chunk to get.
     * @param length
     *            is the length value defining the size of the succession of bytes to get from the given start offset.
     * @param progressListener
     *            is the interface that is called to notify of transfer progression.
     * @return an object for supervising the transfer operation.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract FileTransferSupervision getFile(String filePath, FileCompressionType compressionType, int startOffset, int length,
            TransferProgressListener progressListener) throws NTPT3Exception;

    /**
     * Sends the given file content to the terminal.
     * 
     * @param filePath
     *            is the file name including possible path name.
     * @param fileData
     *            is the content to send.
     * @param fileLastModificationDate
     *            is the modification date of the file that will be set in the NTP terminal file system.
     * @param compressionType
     *            indicates the compression type to use.
     * @param isCompressed
     *            is <code>true</code> when fileData is already compressed with the given compression type.
     * @return the put file command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract PutFileCommandResult putFile(String filePath, byte[] fileData, Calendar fileLastModificationDate, FileCompressionType compressionType,
            boolean isCompressed) throws NTPT3Exception;

    /**
     * Sends the given file content to the terminal with transfer progress supervision.
     * 
     * @param filePath
     *            is the file name including possible path name.
     * @param fileData
     *            is the content to send.
     * @param fileLastModificationDate
     *            is the modification date of the file that will be set in the NTP terminal file system.
     * @param compressionType
     *            indicates the compression type to use.
     * @param isCompressed
     *            is <code>true</code> when fileData is already compressed with the given compression type.
     * @param progressListener
     *            is the interface that is called to notify of transfer progression.
     * @return an object for supervising the transfer operation.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #setFileTransferSegmentSize(int)
     */
    public abstract FileTransferSupervision putFile(String filePath, byte[] fileData, Calendar fileLastModificationDate, FileCompressionType compressionType,
            boolean isCompressed, TransferProgressListener progressListener) throws NTPT3Exception;

    /*
     * NTP Terminal information commands
     */

    /**
     * Returns various/general types of information regarding the NTP terminal.
     * 
     * @param informationType
     *            is the identifier of the requested information type.
     * @param terminalInformationParameter
     *            is the key to designate the information needed.
     * @return the concrete command result instance in accordance with the given terminal information type parameter.<br>
     *         It might be one of:
     *         <ul>
     *         <li>{@link TIMemoryLevelCommandResult}</li>
     *         <li>{@link TIStringListCommandResult}</li>
     *         <li>{@link TerminalInformationCommandResult}</li>
     *         </ul>
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract TerminalInformationCommandResult getTerminalInformation(TerminalInformationType informationType, String terminalInformationParameter)
            throws NTPT3Exception;

    /**
     * Returns the total memory size and the current free space available on the given memory space.
     * 
     * @param memoryName
     *            is the name of the memory space to get info about.
     * @return the command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #getExternalMemoryDevices()
     */
    public abstract TIMemoryLevelCommandResult getMemoryLevel(String memoryName) throws NTPT3Exception;

    /**
     * Gets the list of the external memory devices present.
     * 
     * @return the command result with the memory information.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #getMemoryLevel(String)
     * @see #getTerminalInformation(TerminalInformationType, String)
     */
    public abstract TIStringListCommandResult getExternalMemoryDevices() throws NTPT3Exception;

    /**
     * Gets the list of the key injection services.
     * 
     * @return the command result with the key injection services.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     * @see #getTerminalInformation(TerminalInformationType, String)
     */
    public abstract TIStringListCommandResult getKeyInjectionServices() throws NTPT3Exception;

    /* 
     * End of terminal information commands
     */

    /**
     * Displays the given message on the terminal.
     * 
     * @param message
     *            is the text to display.
     * @return the command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult displayMessage(String message) throws NTPT3Exception;

    /**
     * Prints the given message on the terminal.
     * 
     * @param message
     *            is the text to print.
     * @return the command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult printMessage(String message) throws NTPT3Exception;

    /**
     * Sends an information message to the NTP terminal.
     * 
     * @param interruptionType
     *            is the type of the interruption.
     * @param errorType
     *            is the type of the error that occurred.
     * @param informationMessage
     *            be a text message describing error information.
     * @return the command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult sendInformationMessage(InterruptionType interruptionType, ErrorType errorType, String informationMessage) throws NTPT3Exception;

    /**
     * Sends an echo signal to the NTP terminal.
     * 
     * @param sequence
     *            is the echo sequence number, which the terminal's reply must carry.
     * @return the command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult sendEcho(int sequence) throws NTPT3Exception;

    /**
     * Removes a package from the terminal.
     * 
     * @param packageName
     *            is the file name of the package to be deleted.
     * @param force
     *            forces the deletion of the package.
     * @see #deleteFile(String)
     * @return the command result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract CommandResult deletePackage(String packageName, boolean force) throws NTPT3Exception;

    /**
     * Checks whether a job has been started.
     * 
     * @return the current job started state (<code>true</code> or <code>false</code>)
     * @see #getCurrentJobId()
     * @see #startJob(String, String)
     */
    public abstract boolean isJobStarted();

    /**
     * Gets the identifier of the current job.
     * 
     * @return the job id.
     * @see #isJobStarted()
     * @see #startJob(String, String)
     */
    public abstract String getCurrentJobId();

    /*
     * Keep alive methods
     */

    /**
     * Adds a listener to the keep-alive events.
     * 
     * @param listener
     *            is the listener instance.
     */
    public abstract void addKeepAliveListener(KeepAliveListener listener);

    /**
     * Removes a listener from the keep-alive events.
     * 
     * @param listener
     *            is the listener instance.
     */
    public abstract void removeKeepAliveListener(KeepAliveListener listener);

    /**
     * Suspends the automaticKeepAlive mechanism to prevent the library from sending keep-alive messages when the link is idle.
     */
    public abstract void suspendAutomaticKeepalive();

    /**
     * Resumes the automaticKeepAlive mechanism to allow the library to send keep-alive messages to maintain the link.
     */
    public abstract void resumeAutomaticKeepalive();

    /**
     * Changes the file transfer segment size.
     * 
     * @param segmentSize
     *            is the new segment size to set.
     */
    public abstract void setFileTransferSegmentSize(int segmentSize);

    /**
     * Sets the synchronization strategy called between the frames of an upload, in place of the one
     * defined in the <code>NTPT3Synchro.properties</code> file.
     * 
     * @param strategy
     *            is the synchronization strategy to use, or <code>null</code> for none.
     * @see #putFile(String, byte[], Calendar, FileCompressionType, boolean)
     */
    public abstract void setSynchronizationStrategy(NTPT3SynchronizationStrategy strategy);

    /*
     * RKI Specific methods
     */

    /**
     * Gets the requested applications of the terminal.
     * 
     * @return the requested application ids.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract RequestedApplicationsCommandResult getRequestedApplications() throws NTPT3Exception;

    /**
     * Injects a RKI key.
     * 
     * @param diversifiedApplicationId
     *            the Application ID.
     * @param injectionTarget
     *            the Injection Target.
     * @param applicationPrivate
     *            the RKI Private Data.
     * @return the key injection result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract InjectKeyCommandResult injectKey(String diversifiedApplicationId, InjectionTarget injectionTarget, String applicationPrivate)
            throws NTPT3Exception;

    /**
     * Sends a RKI Routing Request Command.
     * 
     * @param sourceAddress
     *            Source address
     * @param destinationAddress
     *            Destination address
     * @param routingBuffer
     *            data
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract void sendRKIRoutingMessage(RKIAddress sourceAddress, RKIAddress destinationAddress, byte[] routingBuffer) throws NTPT3Exception;

    /**
     * Gets the RKI Routing Request.
     * 
     * @return the received routing result.
     * @throws NTPT3Exception
     *             if a failure is detected during the transaction.
     */
    public abstract InjectKeyCommandResult receiveRKIRoutingMessage() throws NTPT3Exception;

}
