package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3CommandTimeoutException;
import com.alnolix.ntpt3.exception.NTPT3CompressionRefusedException;
import com.alnolix.ntpt3.exception.NTPT3ConnectionClosedException;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3IdentificationFailedException;
import com.alnolix.ntpt3.exception.NTPT3InformationMessageException;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.exception.NTPT3TerminalUnavailableException;
import com.alnolix.ntpt3.identification.CallMedium;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.message.ReceivedMessageFactory;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.received.CommandAckMessage;
import com.alnolix.ntpt3.protocol.received.DataTransferMessage;
import com.alnolix.ntpt3.protocol.received.EchoReplyMessage;
import com.alnolix.ntpt3.protocol.received.GetDirectoryReplyMessage;
import com.alnolix.ntpt3.protocol.received.GetRequestedApplicationsReplyMessage;
import com.alnolix.ntpt3.protocol.received.GetTerminalInfoReplyMessage;
import com.alnolix.ntpt3.protocol.received.InformationMessage;
import com.alnolix.ntpt3.protocol.received.InjectKeyReplyMessage;
import com.alnolix.ntpt3.protocol.received.JobConfirmMessage;
import com.alnolix.ntpt3.protocol.received.JobListReplyMessage;
import com.alnolix.ntpt3.protocol.received.ListFilesReplyMessage;
import com.alnolix.ntpt3.protocol.received.RKIRoutingReceivedMessage;
import com.alnolix.ntpt3.protocol.received.TIMemoryLevelCommandResultImpl;
import com.alnolix.ntpt3.protocol.received.TIStringListCommandResultImpl;
import com.alnolix.ntpt3.protocol.received.TerminalIdentificationAckMessage;
import com.alnolix.ntpt3.protocol.received.TerminalIdentificationMessage;
import com.alnolix.ntpt3.protocol.sent.ChangeDirectoryMessage;
import com.alnolix.ntpt3.protocol.sent.CommandAckSentMessage;
import com.alnolix.ntpt3.protocol.sent.CommandEndSentMessage;
import com.alnolix.ntpt3.protocol.sent.DataTransferSentMessage;
import com.alnolix.ntpt3.protocol.sent.DeleteFileMessage;
import com.alnolix.ntpt3.protocol.sent.DeletePackageMessage;
import com.alnolix.ntpt3.protocol.sent.EchoMessage;
import com.alnolix.ntpt3.protocol.sent.EndOfCommMessage;
import com.alnolix.ntpt3.protocol.sent.GetDirectoryMessage;
import com.alnolix.ntpt3.protocol.sent.GetFileMessage;
import com.alnolix.ntpt3.protocol.sent.GetRequestedApplicationsMessage;
import com.alnolix.ntpt3.protocol.sent.GetTerminalInfoMessage;
import com.alnolix.ntpt3.protocol.sent.InformationSentMessage;
import com.alnolix.ntpt3.protocol.sent.InjectKeyMessage;
import com.alnolix.ntpt3.protocol.sent.JobListMessage;
import com.alnolix.ntpt3.protocol.sent.JobStartMessage;
import com.alnolix.ntpt3.protocol.sent.JobUpdateProgressMessage;
import com.alnolix.ntpt3.protocol.sent.JobUpdateStatusMessage;
import com.alnolix.ntpt3.protocol.sent.ListFilesMessage;
import com.alnolix.ntpt3.protocol.sent.MakeDirectoryMessage;
import com.alnolix.ntpt3.protocol.sent.MountDiskMessage;
import com.alnolix.ntpt3.protocol.sent.PrintDisplayMessage;
import com.alnolix.ntpt3.protocol.sent.PutFileMessage;
import com.alnolix.ntpt3.protocol.sent.RKIRoutingSentMessage;
import com.alnolix.ntpt3.protocol.sent.RemoveDirectoryMessage;
import com.alnolix.ntpt3.protocol.sent.ServerIdentificationMessage;
import com.alnolix.ntpt3.protocol.util.NTPT3Constants;
import com.alnolix.ntpt3.protocol.util.NullLogger;
import com.alnolix.ntpt3.protocol.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class implements the feature of a NTPT3 session.
 */
public final class NTPT3SessionImpl extends NTPT3Session {

    private static final long serialVersionUID = 489850413247539408L;

    /**
     * Null when the session was built from bare streams; closeInternal then closes the output and
     * input streams itself instead of shutting down and closing a socket.
     */
    private Socket socket = null;

    /**
     * These streams carry every message, but only through MessageReceiver and MessageSender, which
     * are built lazily on the first receive or send.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Path the client believes the terminal is in, kept without asking the terminal:
     * changeDirectoryInternal resolves it after each successful change, getCurrentDirectory
     * overwrites it with the terminal's answer, and a successful job commit, suspend or delay puts
     * it back to "/". closeInternal sets it to null.
     */
    private String currentDirectory = "/";
    /**
     * Id of the job opened by startJob; while non-null a second startJob is refused locally, and
     * the progress and status updates require it. It is cleared when one of those status updates
     * succeeds or the session closes.
     */
    private String currentJobId = null;

    /**
     * Never null after initialization, because a missing logger is replaced by a NullLogger, so
     * the rest of the class calls it without checks.
     */
    private transient NTPT3Logger logger = null;

    /**
     * Created on the first send or receive, so they wrap whatever streams initialize stored; a
     * responseTimeout set before that is passed in when the receiver is created.
     */
    private transient MessageSender messageSender = null;
    private transient MessageReceiver messageReceiver = null;

    /**
     * Set only after a complete identification exchange; a second identify call then fails with
     * NTPT3IdentificationFailedException.
     */
    private boolean isIdentified = false;
    /**
     * Idle time in milliseconds before an automatic echo, taken from the client in identify; 0
     * turns automatic echoes off because resetKeepalive then returns at once.
     */
    private int keepAlive = 0;
    /**
     * Replaced by the socket's SO_TIMEOUT plus 200 ms when initialize receives a socket whose
     * timeout is non-zero.
     */
    private int responseTimeout = 60000;    // Default response timeout set to one minute

    /**
     * Largest number of content bytes put into one DataTransfer frame by an upload, counted before
     * any frame-level compression; setFileTransferSegmentSize changes it without bounds checks.
     */
    private int frameSize = NTPT3Constants.DEFAULT_FRAME_SIZE;

    /**
     * Call medium reported in the identification acknowledgement; PutFileHandler hands it to the
     * synchronization strategy factory and to the strategy's initialize.
     */
    private CallMedium callMedium = null;

    // Current operation and lock
    private Boolean dialogInProgress = false;
    /**
     * Guards dialogInProgress and currentOperation; a fixed object, so every thread takes the same
     * lock.
     */
    private final transient Object dialogLock = new Object();
    /**
     * Name of the command holding the reservation, used only in the "already in progress" message.
     * It and dialogInProgress are set together under dialogLock when a command starts and cleared
     * together in its finally block; checkOperationPossible refuses every new command while
     * dialogInProgress is true.
     */
    private String currentOperation = null;

    /**
     * True from initialize until closeInternal runs; once false, sendMessage, receiveMessage and
     * both reservation checks throw NTPT3ConnectionClosedException, and closeInternal returns
     * early.
     */
    private boolean connectionAlive = true;

    // echoOutTimer is the timer used for the keepalive echo-outs
    private transient Timer echoOutTimer = null;
    /**
     * The single echo task currently queued; resetKeepalive cancels it and queues a new instance,
     * because a cancelled TimerTask cannot be scheduled again.
     */
    private transient EchoSenderTask keepAliveEchoTask = null;

    /**
     * Told of the outcome of each automatic echo; emptied by closeInternal and by finalize.
     */
    private List<KeepAliveListener> keepaliveListeners = new ArrayList<KeepAliveListener>();

    /**
     * Cached listing of the current directory keyed by file name; null means unknown. listInternal
     * fills it, a directory change, job end or close drops it, deleteFileInternal removes entries
     * and PutFileHandler.createCommandResult writes uploads into it; both transfer handlers read
     * it instead of listing again.
     */
    private Map<String, TerminalFile> currentDirImage = null; // map<name, file>

    /**
     * The thread running an asynchronous transfer, kept so closeInternal can stop it; the
     * handler's run sets it back to null when it finishes.
     */
    private Thread asyncFileTransferThread = null;

    /**
     * False while automatic echoes are suspended; checked both when a task is queued and when it
     * runs.
     */
    private boolean automaticKeepalive = true;

    /**
     * Pacing strategy consulted between upload frames; when it stays null, frames are sent back to
     * back.
     */
    private NTPT3SynchronizationStrategy synchro = null;
    /**
     * Becomes true once a strategy is set by setSynchronizationStrategy or looked up by the first
     * PutFileHandler, so the factory is consulted at most once per session even when it yields
     * nothing usable.
     */
    private boolean synchroInitialized = false;

    /**
     * True from the start of injectKey until an INJECT_KEY_STATUS reply arrives or the session
     * closes. While true, checkOperationPossible refuses ordinary commands and the echo task does
     * nothing; apart from a local close, only sendInformationMessage and the two RKI routing
     * methods can run.
     */
    private boolean injectingKey = false;

    @Override
    protected void initialize(Socket socket) throws NTPT3Exception {
        // Delegates with a null logger, which the stream overload turns into a NullLogger.
        this.initialize(socket, null);
    }

    @Override
    protected void initialize(InputStream inputStream, OutputStream outputStream)
            throws NTPT3Exception {

        this.initialize(inputStream, outputStream, null);
    }

    @Override
    protected void initialize(Socket socket, NTPT3Logger logger) throws NTPT3Exception {
        // A socket is required on this path; the stream overloads are the way to run without one.
        if (socket == null) {
            throw new NTPT3InvalidInputException("A socket must be provided to initialize the connection to the terminal.");
        }
        this.socket = socket;
        try {
            // Set the TCP socket response timeout based on the value in the socket
            // parameter (200 ms added) if it is > 0. Otherwise, keeps the default value.
            if (socket.getSoTimeout() != 0) {
                // For example, an SO_TIMEOUT of 30000 ms gives a response timeout of 30200 ms,
                // while a timeout of 0 keeps the 60000 ms default.
                responseTimeout = socket.getSoTimeout() + 200;
            }
        }
        catch (SocketException e) {
            // A timeout that cannot be read is only logged; the default stays and initialization
            // continues.
            if (logger != null && logger.isLoggableFinest()) {
                logger.fine("An error occured when getting the socket timeout: ", e);
            }
        }
        catch (Throwable e) {
            if (logger != null && logger.isLoggableFine()) {
                logger.fine("Error when retrieving the socket timeout: ", e);
            }
        }

        try {
            // Hands the socket's own streams to the stream overload; the socket is kept as well so
            // closeInternal can shut it down.
            this.initialize(socket.getInputStream(), socket.getOutputStream(), logger);
        }
        catch (IOException e) {
            throw new NTPT3Exception("Error on the socket's streams.", e);
        }
    }

    @Override
    protected void initialize(InputStream inputStream, OutputStream outputStream,
            NTPT3Logger logger) throws NTPT3Exception {

        // Both streams are checked before anything is stored, so a rejected call leaves the
        // session's fields untouched.
        if (inputStream == null) {
            throw new NTPT3InvalidInputException("An input stream must be provided to initialize the connection to the terminal.");
        }
        if (outputStream == null) {
            throw new NTPT3InvalidInputException("An output stream must be provided to initialize the connection to the terminal.");
        }
        if (logger == null) {
            logger = new NullLogger();
        }
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.logger = logger;

        initialize();
    }

    /**
     * Opaque initialize method.
     * @throws NTPT3Exception if an error occurs.
     */
    private void initialize() throws NTPT3Exception {
        // Passes the logger to NTPT3Constants through a static call, then marks the connection
        // usable; no message is exchanged here, since the terminal's first message is read later
        // by identify.
        NTPT3Constants.setLogger(logger);
        connectionAlive = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the echo timer thread and drops the listeners when the session is garbage
        // collected, covering sessions that were never closed.
        try {
            if (echoOutTimer != null) {
                echoOutTimer.cancel();
            }
            keepaliveListeners.clear();
        }
        finally {
            super.finalize();
        }

    }

    /**
     * Sets the response timeout.
     * @param responseTimeout in milliseconds.
     */
    public void setResponseTimeout(int responseTimeout) {
        // The new value applies to an existing receiver at once; if none exists yet,
        // receiveMessage passes it in when it creates one.
        this.responseTimeout = responseTimeout;
        if (messageReceiver != null) {
            messageReceiver.setResponseTimeout(responseTimeout);
        }
    }

    /**
     * Resume the echo out sending.
     * Starting the echo out task if not started, or reset if already started.
     */
    private void resetKeepalive() {
        // Since receiveMessage calls this after every incoming message, an echo is only sent after
        // keepAlive ms with no message from the terminal; for example, with keepAlive 20000 and a
        // reply at time t, the echo fires at t + 20000 unless another message arrives first.
        if (!automaticKeepalive || keepAlive == 0) {
            return;
        }

        // The old task is cancelled and purge removes it from the timer queue before a new
        // one-shot task is queued; before identify the timer is null, so nothing is scheduled.
        if (keepAliveEchoTask != null) {
            keepAliveEchoTask.cancel();
        }
        if (echoOutTimer != null) {
            echoOutTimer.purge();
            keepAliveEchoTask = new EchoSenderTask();
            echoOutTimer.schedule(keepAliveEchoTask, keepAlive);
        }
    }

    /**
     * Timer class to send an echo out when timeout expires. The task will be executed if no other
     * message flow is detected meaning that a message was necessary to avoid an inactivity
     * timeout resulting in the closure of the connection by the terminal.
     */
    private class EchoSenderTask extends TimerTask {

        /**
         * Set by closeInternal so a task that is already queued or running does not start an echo
         * after the connection ended.
         */
        boolean connectionEnded = false;

        @Override
        public void run() {
            // Suspension and key injection skip the echo without queuing another task; the next
            // one is only queued when the next message is received.
            if (!automaticKeepalive || injectingKey) {
                return;
            }

            // The whole echo exchange runs inside dialogLock, so another thread trying to reserve
            // the session waits on the lock and then finds the session free, rather than
            // interleaving its messages with the echo.
            synchronized (dialogLock) {
                try {
                    checkOperationPossible();
                    currentOperation = "echo out";
                    dialogInProgress = true;
                }
                catch (NTPT3Exception e) {
                    // Cannot send an echo out command. It will be postponed.
                    if (logger.isLoggableFine()) {
                        logger.fine("Session already busy, sending of keepalive echo skipped.");
                    }
                    return;
                }

                if (!connectionAlive || connectionEnded) {
                    return;
                }

                if (logger.isLoggableFine()) {
                    logger.fine("Keepalive timeout about to expire, sending an echo message.");
                }
                try {
                    // The millisecond field of the start time, 0 to 999, serves as the echo
                    // sequence; a start at 12:00:00.457 sends sequence 457 and sendEchoInternal
                    // then expects 457 back.
                    Calendar start = Calendar.getInstance();
                    sendEchoInternal(start.get(Calendar.MILLISECOND));
                    Calendar end = Calendar.getInstance();
                    if (logger.isLoggableFine()) {
                        logger.fine("Received response to echo message in "
                                + (end.getTimeInMillis() - start.getTimeInMillis())
                                + " ms, keepalive timer reset.");
                    }
                    // Listeners run on the timer thread while dialogLock is held, so a slow
                    // listener delays every reservation attempt.
                    for (KeepAliveListener listener : keepaliveListeners) {
                        listener.onKeepAliveSuccessful();
                    }
                }
                catch (NTPT3Exception e) {
                    // The failure is reported to listeners instead of thrown, since nothing on the
                    // timer thread could catch it; a timeout or closed connection has already
                    // closed the session inside receiveMessage.
                    logger.warning("Echo failed: " + e.getMessage());
                    for (KeepAliveListener listener : keepaliveListeners) {
                        listener.onKeepAliveFail(e.getMessage());
                    }
                    if (logger.isLoggableFine()) {
                        logger.fine("Stack trace:", e);
                    }
                }
                finally {
                    // Releases the reservation taken at the start of run.
                    dialogInProgress = false;
                    currentOperation = null;
                }
            }
        }

        void setConnectionEnded() {
            this.connectionEnded = true;
        }

    }

    @Override
    public void addKeepAliveListener(KeepAliveListener listener) {
        // Null listeners are ignored; a listener added twice is notified twice.
        if (listener != null) {
            this.keepaliveListeners.add(listener);
        }
    }

    @Override
    public void removeKeepAliveListener(KeepAliveListener listener) {
        if (listener != null) {
            // List.remove drops only the first occurrence of a listener added more than once.
            this.keepaliveListeners.remove(listener);
        }
    }

    @Override
    public void suspendAutomaticKeepalive() {
        // Only a flag: a task already queued still fires but returns at once, and resetKeepalive
        // stops queuing new ones.
        this.automaticKeepalive = false;
    }

    @Override
    public void resumeAutomaticKeepalive() {
        // Queues a task immediately, so the full keepAlive interval is counted from this call.
        this.automaticKeepalive = true;
        this.resetKeepalive();
    }

    @Override
    public NTPT3SessionInformation identify(NTPT3Client tool) throws NTPT3Exception {
        TerminalIdentificationMessage termIdentification;
        TerminalIdentificationAckMessage termIdentificationACK;
        NTPT3SessionInformation result;

        // Every terminal command follows this pattern: the check and the reservation happen under
        // dialogLock, the exchange with the terminal happens outside it, and a finally block
        // clears the reservation. A second thread therefore gets NTPT3TerminalUnavailableException
        // at once instead of waiting for the first command to finish.
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "identify";
        }
        try {
            // Checked inside the try so the finally block still frees the reservation when
            // identification is refused.
            if (this.isIdentified) {
                throw new NTPT3IdentificationFailedException("Identification is already performed.");
            }

            // Values from 1 to 999 ms are accepted with only a warning; 0 disables automatic
            // echoes.
            this.keepAlive = tool.getKeepAliveTime();
            if (this.keepAlive > 0 && this.keepAlive < 1000) {
                if (this.logger.isLoggableWarning()) {
                    this
                            .logger
                            .warning("The keep alive timer is set to less than 1 second.This will generate a lot of traffic.");
                }
            }

            // The terminal speaks first: its identification must arrive before the server
            // identification is sent, and its acknowledgement comes last. Any other message type,
            // apart from INFO information messages that receiveMessage skips, makes receiveMessage
            // throw.
            termIdentification = (TerminalIdentificationMessage) receiveMessage(
                    MessageType.IDENTIFICATION);

            sendMessage(new ServerIdentificationMessage(tool));

            termIdentificationACK = (TerminalIdentificationAckMessage) receiveMessage(
                    MessageType.IDENTIFICATION_ACK);

            // Combines the terminal's identification fields with the acknowledgement's result,
            // calling application, authorized activities and call medium.
            result = new NTPT3SessionInformation(termIdentification.getContractNumber(),
                    termIdentification.getProductCode(), termIdentification.getManufacturingCode(),
                    termIdentification.getLocationAndVersion(),
                    termIdentification.getStoredProductNumber(),
                    termIdentification.getSerialNumber(), termIdentification.getProtocolVersion(),
                    termIdentificationACK.getIdentificationResult(),
                    termIdentificationACK.getCallingApplicationId(),
                    termIdentificationACK.getCallingApplicationVersion(),
                    termIdentificationACK.getAuthorizedActivities(),
                    termIdentificationACK.getCallMedium());

            callMedium = termIdentificationACK.getCallMedium();

            this.isIdentified = true;

            // The echo timer only exists after a successful identification, so resetKeepalive
            // calls made before this point do nothing. It runs as a daemon thread named after the
            // caller's thread and does not keep the JVM alive.
            echoOutTimer = new Timer(Thread.currentThread().getName() + "-Echo out", true);
            resetKeepalive();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }

        return result;
    }

    @Override
    public CommandResult closeInError(int errorCode, String errorMessage) throws NTPT3Exception {
        // Closing tolerates a busy or closed session: if the reservation fails, the connection is
        // closed locally without sending EndOfComm and SUCCESS is still returned.
        synchronized (dialogLock) {
            try {
                checkOperationPossible();
                currentOperation = "closeInError";
            }
            catch (Exception e) { // NOSONAR catch all exceptions.
                // The session is busy or already closed: close it locally.
                this.closeInternal();
                dialogInProgress = false;
                return new CommandResult(ExecutionStatus.SUCCESS, null);
            }
            dialogInProgress = true;
        }
        try {
            // The end-of-communication message carries the caller's error code and text; the local
            // close follows once it has been written.
            sendMessage(new EndOfCommMessage(errorCode, errorMessage));
            closeInternal();
            return new CommandResult(ExecutionStatus.SUCCESS, null);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
            }
        }
    }

    @Override
    public CommandResult close(boolean recall) throws NTPT3Exception {
        // Same fallback as closeInError: a busy or closed session is closed locally with SUCCESS,
        // otherwise the EndOfComm message carries the recall flag instead of an error.
        synchronized (dialogLock) {
            try {
                checkOperationPossible();
                currentOperation = "close";
            }
            catch (Exception e) { // NOSONAR catch all exceptions.
                // The session is busy or already closed: close it locally.
                this.closeInternal();
                dialogInProgress = false;
                return new CommandResult(ExecutionStatus.SUCCESS, null);
            }
            dialogInProgress = true;
        }
        try {
            sendMessage(new EndOfCommMessage(recall));
            this.closeInternal();
            return new CommandResult(ExecutionStatus.SUCCESS, null);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
            }
        }
    }

    /**
     * Performs all steps to effectively close the connection.
     * @throws NTPT3Exception When an error occurs while closing the streams or the socket.
     */
    private void closeInternal() throws NTPT3Exception {
        if (logger.isLoggableFine()) {
            logger.fine("Closing the connection to the terminal.");
        }
        // Makes closing idempotent, since several paths, including those inside sendMessage,
        // receiveMessage and the transfer handlers, may reach it for the same session.
        if (!connectionAlive) {
            return;
        }
        if (asyncFileTransferThread != null) {
            // An asynchronous file transfer is in progress in another thread: stop it first.
            try {
                asyncFileTransferThread.stop();
                // Thread.stop makes the transfer thread throw ThreadDeath, which both handlers
                // catch to record COMMAND_ABORTED; the short sleep gives it time to unwind before
                // the streams close. Any error from stopping is only logged.
                Thread.sleep(50);
            }
            catch (Throwable e) {
                if (logger.isLoggableFinest()) {
                    logger.finest("Message exchange thread killed:", e);
                }
            }
        }

        // State is cleared and connectionAlive dropped before the streams are closed, so a
        // concurrent send or receive fails with NTPT3ConnectionClosedException rather than using a
        // closing stream.
        this.currentDirImage = null;
        this.currentDirectory = null;
        this.currentJobId = null;
        connectionAlive = false;
        injectingKey = false;
        // The timer is cancelled and forgotten, and a task that is already running is told the
        // connection ended.
        if (echoOutTimer != null) {
            echoOutTimer.cancel();
            echoOutTimer = null;
        }
        if (keepAliveEchoTask != null) {
            keepAliveEchoTask.setConnectionEnded();
        }
        this.keepaliveListeners.clear();

        try {
            // With a socket, both directions are shut down and the socket is closed in a finally
            // block even if a shutdown throws; without one, the output stream is closed before the
            // input stream.
            if (this.socket != null) {
                try {
                    socket.shutdownOutput();
                    socket.shutdownInput();
                }
                finally {
                    socket.close();
                }
            }
            else {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        catch (IOException e) {
            // connectionAlive is already false, so the session stays closed even though this
            // exception is thrown.
            throw new NTPT3Exception("Error while closing: " + e.getMessage(), e);
        }
    }

    @Override
    public String getCurrentDirectory() throws NTPT3Exception {
        GetDirectoryReplyMessage reply;

        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getCurrentDirectory";
        }
        try {
            // Asks the terminal rather than trusting the tracked path, and replaces the tracked
            // path with the answer.
            sendMessage(new GetDirectoryMessage());

            reply = (GetDirectoryReplyMessage) receiveMessage(MessageType.GET_DIR_RESULT);
            currentDirectory = reply.getCurrentDirectory();

            synchronized (currentDirectory) {
                // An answer without a leading slash is made absolute, so "HOST" becomes "/HOST".
                if (!currentDirectory.startsWith("/")) {
                    currentDirectory = "/" + currentDirectory;
                }
            }
            return currentDirectory;
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult changeDirectory(String newDir) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "changeDirectory";
        }
        try {
            // Checked after the reservation, inside the try, so the finally block still releases
            // it.
            if (newDir == null) {
                throw new NTPT3InvalidInputException("For changing directory, " + "a target directory must be provided.");
            }

            return changeDirectoryInternal(newDir);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    /**
     * Changes the current directory of the session to the new value provided.
     * The behavior is the same as the behavior of the changeDirectory command, except that the
     * execution is not protected against multiple access. This method can be used in other
     * commands for example.
     * @param newDir The new target directory.
     * @return the result of the command.
     * @throws NTPT3Exception If an error occurs.
     */
    private CommandResult changeDirectoryInternal(String newDir) throws NTPT3Exception {
        CommandResult result;

        // Collapses doubled slashes before sending; replaceAll scans left to right without
        // overlap, so "a//b" becomes "a/b" but "a///b" becomes "a//b".
        newDir = newDir.replaceAll("//", "/");
        sendMessage(new ChangeDirectoryMessage(newDir));

        result = handleAck();

        // Only a successful change moves the tracked path, resolved by Utils.getAbsoluteDir
        // against the old one, and drops the listing cache; a refused change leaves both as they
        // were.
        if (result.getExecutionStatus() == ExecutionStatus.SUCCESS) {
            currentDirectory = Utils.getAbsoluteDir(newDir, currentDirectory);
            currentDirImage = null;
        }

        return result;
    }

    @Override
    public CommandResult makeDirectory(String dir) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "makeDirectory";
        }
        try {
            if (dir == null) {
                throw new NTPT3InvalidInputException("The name of the directory to create must be provided.");
            }

            return makeDirectoryInternal(dir);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    /**
     * Creates a new directory with the name provided.
     * The behavior is the same as the behavior of the makeDirectory command, except that the
     * execution is not protected against multiple access. This method can be used in other
     * commands for example.
     * @param dir The name of the directory to create.
     * @return the result of the command.
     * @throws NTPT3Exception If an error occurs.
     */
    private CommandResult makeDirectoryInternal(String dir) throws NTPT3Exception {
        // Sends the request and returns the acknowledgement without touching currentDirImage;
        // goToDirectory calls it just before changing into the new directory.
        sendMessage(new MakeDirectoryMessage(dir));

        return handleAck();
    }

    @Override
    public CommandResult removeDirectory(String dir) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "removeDirectory";
        }
        try {
            if (dir == null) {
                throw new NTPT3InvalidInputException("The name of the directory to remove must be provided.");
            }

            // The acknowledgement's status is returned as is; nothing cached is updated.
            sendMessage(new RemoveDirectoryMessage(dir));

            return handleAck();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult mountDisk(String diskName) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "mountDisk";
        }
        try {
            if (diskName == null) {
                throw new NTPT3InvalidInputException("The name of the disk to mount must be provided.");
            }

            // List the root directories to check whether the disk is already mounted.
            sendMessage(new ListFilesMessage("/", false, true));
            ListFilesReplyMessage reply = (ListFilesReplyMessage) receiveMessage(MessageType.LIST_FILES_REPLY);

            // Root entry names are compared exactly with diskName; a match returns SUCCESS without
            // sending a mount request. This root listing is not stored in currentDirImage.
            for (TerminalFile dir : reply.getFileList()) {
                if (dir.getName().equals(diskName)) {
                    return new CommandResult(ExecutionStatus.SUCCESS, "Disk " + diskName + " already mounted.");
                }
            }

            // Reached only when no root entry matched.
            sendMessage(new MountDiskMessage(diskName));

            return handleAck();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public ListCommandResult list(boolean files, boolean directories) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "list";
        }
        try {
            return listInternal(files, directories);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    /**
     * Requests the terminal list its files in the current directory.
     * The behavior is the same as the behavior of the list command, except that the
     * protection against multiple access is not performed. This method can be used in other
     * commands for example.
     * @param files the optional inclusion of files in the list response.
     * @param directories the optional inclusion of directories in the list response.
     * @return the result of this command.
     * @throws NTPT3Exception If an error occurs.
     */
    private ListCommandResult listInternal(boolean files, boolean directories)
            throws NTPT3Exception {
        // "." asks for the terminal's current directory, the one currentDirectory tracks.
        sendMessage(new ListFilesMessage(".", files, directories));

        ListFilesReplyMessage reply = (ListFilesReplyMessage) receiveMessage(MessageType.LIST_FILES_REPLY);

        // On success the cache is rebuilt from scratch: each entry is a new TerminalFile with its
        // own Calendar copy of the date, while the result returned to the caller carries the
        // reply's list itself.
        if (ExecutionStatus.SUCCESS.equals(reply.getExecutionStatus())) {
            currentDirImage = new HashMap<String, TerminalFile>();
            for (TerminalFile terminalFile : reply.getFileList()) {

                Calendar lastModificationDate = Calendar.getInstance();
                lastModificationDate.setTimeInMillis(terminalFile.getLastModificationDate()
                        .getTimeInMillis());

                currentDirImage.put(terminalFile.getName(), new TerminalFile(
                    terminalFile.getName(), terminalFile.isFile(), terminalFile.getSize(),
                    terminalFile.isRead(), terminalFile.isWrite(), terminalFile.isExecute(),
                    lastModificationDate));

            }
        }
        else {
            // A failed listing leaves the cache unknown, so the next transfer lists again.
            currentDirImage = null;
        }

        return new ListCommandResult(reply.getExecutionStatus(), null, reply.getFileList());
    }

    @Override
    public CommandResult deleteFile(String filename) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "deleteFile";
        }
        try {
            return deleteFileInternal(filename);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    /**
     * Deletes a file on the terminal.
     * The behavior is the same as the behavior of the deleteFile command, except that the
     * protection against multiple access is not performed. This method can be used in other
     * commands for example.
     * @param filename The name of the file to delete (absolute or relative).
     * @return The result of this command.
     * @throws NTPT3Exception If an error occurs.
     */
    private CommandResult deleteFileInternal(String filename) throws NTPT3Exception {
        CommandResult result;

        // The null check sits here rather than in deleteFile because PutFileHandler calls this
        // method directly.
        if (filename == null) {
            throw new NTPT3InvalidInputException("The name of the file to delete must be provided.");
        }

        sendMessage(new DeleteFileMessage(filename));

        result = handleAck();

        // The cache is patched only after a successful delete and only when the path points into
        // the current directory, by removing the bare file name; otherwise it is left alone.
        if (ExecutionStatus.SUCCESS.equals(result.getExecutionStatus()) && currentDirImage != null) {
            if (Utils.isInCurrentDirectory(filename, currentDirectory)) {
                currentDirImage.remove(Utils.getFileName(filename));
            }
        }

        return result;
    }

    @Override
    public StartJobCommandResult startJob(String jobId, String jobName) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "startJob";
        }
        try {
            JobConfirmMessage reply;
            StartJobCommandResult result;

            if (jobId == null) {
                throw new NTPT3InvalidInputException("The id of the job to start must be provided.");
            }

            // A missing job name is sent as an empty string.
            if (jobName == null) {
                jobName = "";
            }

            // Only one job may be open; a second start is refused locally without contacting the
            // terminal.
            if (this.currentJobId != null) {
                return new StartJobCommandResult(ExecutionStatus.JOB_UPDATE_REFUSED, "A job is already started.", StartJobInfo.ERROR);
            }

            sendMessage(new JobStartMessage(jobId, jobName));

            reply = (JobConfirmMessage) receiveMessage(MessageType.CONFIRM_JOB);
            result = null;
            // Any status other than StartJobInfo.ERROR opens the job and records its id; ERROR is
            // reported as JOB_UPDATE_REFUSED with the terminal's message and status.
            if (reply.getStatus() != StartJobInfo.ERROR) {
                this.currentJobId = jobId;
                result = new StartJobCommandResult(ExecutionStatus.SUCCESS, reply.getMessage(), reply
                        .getStatus());
            }
            else {
                result = new StartJobCommandResult(ExecutionStatus.JOB_UPDATE_REFUSED, reply
                        .getMessage(), reply.getStatus());
            }

            return result;
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult updateJobProgress(int newProgress) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "updateJobProgress";
        }
        try {
            if (this.currentJobId == null) {
                throw new NTPT3Exception("There is no job currently started. Cannot update the progress.");
            }

            // Progress must be from 0 to 100 inclusive; a rejected value sends nothing and the
            // reservation is still released.
            if (newProgress < 0) {
                throw new NTPT3InvalidInputException("The progress cannot be negative.");
            }

            if (newProgress > 100) {
                throw new NTPT3InvalidInputException("The progress cannot be greater than 100.");
            }

            sendMessage(new JobUpdateProgressMessage(this.currentJobId, newProgress));

            return handleAck();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult suspendJob() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "suspendJob";
        }
        try {
            if (this.currentJobId == null)
             {
                throw new NTPT3Exception("There is no job currently started. Cannot suspend it.");
            }

            // The same job status message as commitJob and delayJob, differing only in the code
            // string sent with the current job id.
            sendMessage(new JobUpdateStatusMessage(this.currentJobId, "1"));

            final CommandResult result = handleAck();
            // A successful update ends the job on the client side: the tracked path returns to
            // "/", the cache is dropped and the job id cleared, so startJob is allowed again. A
            // refusal keeps the job open.
            if (result.getExecutionStatus() == ExecutionStatus.SUCCESS)
             {
                this.currentDirectory = "/";
                this.currentDirImage = null;
                this.currentJobId = null;
            }

            return result;
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult delayJob() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "delayJob";
        }
        try {
            if (this.currentJobId == null)
             {
                throw new NTPT3Exception("There is no job currently started. Cannot suspend it.");
            }

            sendMessage(new JobUpdateStatusMessage(this.currentJobId, "3"));

            final CommandResult result = handleAck();
            if (result.getExecutionStatus() == ExecutionStatus.SUCCESS)
             {
                this.currentDirectory = "/";
                this.currentDirImage = null;
                this.currentJobId = null;
            }

            return result;
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult commitJob() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "commitJob";
        }
        try {
            if (this.currentJobId == null) {
                throw new NTPT3Exception("There is no job currently started. Cannot commit it.");
            }

            sendMessage(new JobUpdateStatusMessage(this.currentJobId, "0"));

            final CommandResult result = handleAck();
            if (result.getExecutionStatus() == ExecutionStatus.SUCCESS) {
                this.currentDirectory = "/";
                this.currentDirImage = null;
                this.currentJobId = null;
            }

            return result;
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult cancelJob(String jobId) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "cancelJob";
        }
        try {
            // Works on any job id given and neither needs nor clears currentJobId, so an open job
            // stays recorded.
            if (jobId == null) {
                throw new NTPT3InvalidInputException("The id of the job to delete must be provided.");
            }

            sendMessage(new JobUpdateStatusMessage(jobId, "2"));

            return handleAck();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public String getCurrentJobId() {
        return this.currentJobId;
    }

    @Override
    public boolean isJobStarted() {
        return this.currentJobId != null;
    }

    @Override
    public JobListCommandResult listJobs() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "listJobs";
        }
        try {
            sendMessage(new JobListMessage());

            JobListReplyMessage reply = (JobListReplyMessage) receiveMessage(MessageType.LIST_JOB_REPLY);

            return new JobListCommandResult(reply.getExecutionStatus(), null, reply.getJobList());
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public GetFileCommandResult getFile(String filename, FileCompressionType compression)
            throws NTPT3Exception {
        // Offset 0 and length 0 download the whole file.
        return getFile(filename, compression, 0, 0);
    }

    @Override
    public GetFileCommandResult getFile(String filename, FileCompressionType compression,
            int offset, int length) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getFile";
        }
        try {
            // The handler runs in the caller's thread; its process clears the reservation in its
            // own finally block, so clearing it again here has no further effect.
            GetFileHandler handler = new GetFileHandler(filename, compression, offset, length);
            handler.process();
            return (GetFileCommandResult) handler.getCommandResult();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public FileTransferSupervision getFile(String filename, FileCompressionType compression,
            TransferProgressListener listener) throws NTPT3Exception {
        return getFile(filename, compression, 0, 0, listener);
    }

    @Override
    public FileTransferSupervision getFile(String filename, FileCompressionType compression,
            int offset, int length, TransferProgressListener listener) throws NTPT3Exception {
        // Unlike the blocking variant, the reservation outlives this call: the handler releases it
        // when the transfer thread finishes.
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getFile";
        }
        GetFileHandler handler;
        try {
            handler = new GetFileHandler(filename, compression, offset, length, listener);
        }
        catch (NTPT3InvalidInputException e) {
            // No thread will run, so the reservation above is freed here.
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
            throw e;
        }
        // The Supervisor lets the caller poll progress, fetch the result once the transfer ends,
        // or request an abort.
        FileTransferSupervision result = new Supervisor(handler);
        // The thread is remembered so closeInternal can stop it; it runs the handler's run, which
        // calls process and then notifies listeners.
        asyncFileTransferThread = new Thread(handler, Thread.currentThread().getName()
                + "-Upload " + filename);
        asyncFileTransferThread.start();
        return result;
    }

    @Override
    public PutFileCommandResult putFile(String filename, byte[] content, Calendar date,
            FileCompressionType compression, boolean isCompressed) throws NTPT3Exception {

        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "putFile";
        }
        try {
            // Same inline pattern as the blocking getFile: process runs in the caller's thread and
            // its result is returned once it ends.
            PutFileHandler handler = new PutFileHandler(filename, date, content, compression, isCompressed);
            handler.process();
            return (PutFileCommandResult) handler.getCommandResult();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public FileTransferSupervision putFile(String filename, byte[] content, Calendar date,
                        FileCompressionType compression, boolean isCompressed, 
                        TransferProgressListener listener)
            throws NTPT3Exception {
        
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "putFile";
        }
        PutFileHandler handler;
        try {
            handler = new PutFileHandler(filename, date, content, compression, isCompressed, listener);
        }
        catch (NTPT3InvalidInputException e) {
            // No thread will run, so the reservation above is freed here.
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
            throw e;
        }
        // Same hand-off as the asynchronous getFile: the handler's run releases the reservation
        // and clears the thread reference.
        FileTransferSupervision result = new Supervisor(handler);
        asyncFileTransferThread = new Thread(handler, Thread.currentThread().getName()
                + "-Download " + filename);
        asyncFileTransferThread.start();
        return result;
    }

    @Override
    public TerminalInformationCommandResult getTerminalInformation(TerminalInformationType infoType,
            String arg) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getTerminalInformation";
        }
        try {
            GetTerminalInfoReplyMessage reply;

            if (infoType == null) {
                throw new NTPT3InvalidInputException("The type of information to retrieve from "
                        + "the terminal must be provided.");
            }

            // arg goes to the terminal unchanged, and the reply's raw bytes are returned without
            // decoding.
            sendMessage(new GetTerminalInfoMessage(infoType, arg));

            reply = (GetTerminalInfoReplyMessage) receiveMessage(MessageType.TERMINAL_INFO_REPLY);

            byte[] data = reply.getResponse();

            return new TerminalInformationCommandResult(reply.getExecutionStatus(), "", data);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public TIMemoryLevelCommandResult getMemoryLevel(String arg) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getMemoryLevel";
        }
        try {
            GetTerminalInfoReplyMessage reply;

            // Same request with the MEMORY_INFO type; TIMemoryLevelCommandResultImpl interprets
            // the returned bytes.
            sendMessage(new GetTerminalInfoMessage(TerminalInformationType.MEMORY_INFO, arg));

            reply = (GetTerminalInfoReplyMessage) receiveMessage(MessageType.TERMINAL_INFO_REPLY);

            byte[] data = reply.getResponse();

            return new TIMemoryLevelCommandResultImpl(reply.getExecutionStatus(), "", data);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public TIStringListCommandResult getExternalMemoryDevices() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getExternalMemoryDevices";
        }
        try {
            GetTerminalInfoReplyMessage reply;

            // No argument is sent; TIStringListCommandResultImpl interprets the returned bytes.
            sendMessage(new GetTerminalInfoMessage(TerminalInformationType.EXTERNAL_MEMORY_DEVICES, null));

            reply = (GetTerminalInfoReplyMessage) receiveMessage(MessageType.TERMINAL_INFO_REPLY);

            byte[] data = reply.getResponse();

            return new TIStringListCommandResultImpl(reply.getExecutionStatus(), "", data);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public TIStringListCommandResult getKeyInjectionServices() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getKeyInjectionServices";
        }
        try {
            GetTerminalInfoReplyMessage reply;

            sendMessage(new GetTerminalInfoMessage(TerminalInformationType.INJECTION_SERVICE, null));

            reply = (GetTerminalInfoReplyMessage) receiveMessage(MessageType.TERMINAL_INFO_REPLY);

            byte[] data = reply.getResponse();

            return new TIStringListCommandResultImpl(reply.getExecutionStatus(), "", data);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult deletePackage(String packName, boolean force) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "deletePackage";
        }
        try {
            if (packName == null) {
                throw new NTPT3Exception("The id of the package to delete must be provided.");
            }

            sendMessage(new DeletePackageMessage(packName, force));

            return handleAck();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult displayMessage(String message) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "displayMessage";
        }
        try {
            if (message == null) {
                throw new NTPT3Exception("The message to display must be provided.");
            }

            // true selects the display in PrintDisplayMessage; printMessage sends the same message
            // with false.
            sendMessage(new PrintDisplayMessage(true, message));

            return handleAck();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult printMessage(String message) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "printMessage";
        }
        try {
            if (message == null) {
                throw new NTPT3Exception("The message to print must be provided.");
            }

            sendMessage(new PrintDisplayMessage(false, message));

            return handleAck();
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public CommandResult sendEcho(int sequence) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "sendEcho";
        }
        try {
            return sendEchoInternal(sequence);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    private CommandResult sendEchoInternal(int sequence) throws NTPT3Exception {
        sendMessage(new EchoMessage(sequence));

        EchoReplyMessage reply = (EchoReplyMessage) receiveMessage(MessageType.ECHO_REPLY);

        // The reply must carry the same sequence number; any other number is a protocol error.
        // INFO messages that arrive before the reply are logged and skipped by receiveMessage.
        if (reply.getSequenceId() != sequence) {
            throw new NTPT3ProtocolException("Received an out-of-sequence echo. Expected sequence " + sequence + ","
                    + "received " + reply.getSequenceId() + ".");
        }

        return new CommandResult(ExecutionStatus.SUCCESS, null);
    }

    @Override
    public CommandResult sendInformationMessage(InterruptionType severity, ErrorType errorType, String message) throws NTPT3Exception {
        synchronized (dialogLock) {
            // Uses the injection-tolerant check, so this message can go out while a key injection
            // is in progress.
            checkOperationPossibleDuringInjection();

            dialogInProgress = true;
            currentOperation = "sendInformationMessage";
        }

        try {
            // Only INFO severity requires a text; other severities may send null.
            if (InterruptionType.INFO == severity && message == null) {
                throw new NTPT3Exception("A message must be provided for an INFO message.");
            }

            sendMessage(new InformationSentMessage(severity, errorType, message));
            // After a FATAL message the session closes. Because this command still holds the
            // reservation, close finds the session busy and takes its local path: no EndOfComm is
            // sent, the streams are closed and dialogInProgress is cleared.
            if (InterruptionType.FATAL == severity) {
                this.close(false);
            }
            return new CommandResult(ExecutionStatus.SUCCESS, null);
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public void setFileTransferSegmentSize(int segmentSize) {
        // Read once at the start of each upload's frame loop, so a change affects the next upload,
        // not one already sending frames.
        frameSize = segmentSize;
    }

    @Override
    public void setSynchronizationStrategy(NTPT3SynchronizationStrategy strategy) {
        // Marks the strategy as chosen even when it is null, so PutFileHandler will not ask the
        // factory; each new PutFileHandler still calls initialize on a non-null strategy.
        synchro = strategy;
        synchroInitialized = true;
    }

    @Override
    public RequestedApplicationsCommandResult getRequestedApplications() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "getRequestedApplications";
        }
        try {
            sendMessage(new GetRequestedApplicationsMessage());

            // INFORMATION is listed as expected, so receiveMessage returns it instead of handling
            // it; the terminal's information is then acknowledged and treated as SUCCESS with an
            // empty application list.
            ReceivedMessage reply = receiveMessage(MessageType.REQUESTED_APPS_REPLY, MessageType.INFORMATION);
            if (reply instanceof InformationMessage) {
                sendMessage(new CommandAckSentMessage(MessageType.INFORMATION, ExecutionStatus.SUCCESS, ""));
                if (logger.isLoggableFine()) {
                    logger.fine("Could not get the requested applications from the terminal: "
                            + ((InformationMessage) reply).getErrorLabel());
                }
                return new RequestedApplicationsCommandResult(ExecutionStatus.SUCCESS, null, new ArrayList<>());
            } else {
                return new RequestedApplicationsCommandResult(((GetRequestedApplicationsReplyMessage) reply).getExecutionStatus(), null,
                        ((GetRequestedApplicationsReplyMessage) reply).getRequestedApplications());
            }
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public InjectKeyCommandResult injectKey(String serviceName, InjectionTarget target, String jobId) throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossible();

            dialogInProgress = true;
            currentOperation = "injectKey";
            // The flag is raised together with the reservation, so from here ordinary commands and
            // automatic echoes are refused until the injection ends.
            injectingKey = true;
        }
        try {
            sendMessage(new InjectKeyMessage(serviceName, target, jobId));

            // The terminal answers either with an RKI routing message, whose payload the caller
            // must relay while the injection continues, or with the final injection status, which
            // ends the injection and clears the flag.
            ReceivedMessage reply = receiveMessage(MessageType.RKI_ROUTING, MessageType.INJECT_KEY_STATUS);

            if (reply.getMessageType() == MessageType.RKI_ROUTING) {
                RKIRoutingReceivedMessage msg = (RKIRoutingReceivedMessage) reply;
                return new InjectKeyCommandResult(RKIAddress.getRKIAddressByCode(msg.getSourceAddress()),
                        RKIAddress.getRKIAddressByCode(msg.getDestinationAddress()), msg.getPayload());
            } else {
                InjectKeyReplyMessage msg = (InjectKeyReplyMessage) reply;
                injectingKey = false;
                return new InjectKeyCommandResult(msg.getExecutionStatus(), "", msg.getInjectionStatus(), msg.getInjectionDetails());
            }
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public void sendRKIRoutingMessage(RKIAddress source, RKIAddress destination, byte[] payload) throws NTPT3Exception {
        synchronized (dialogLock) {
            // Allowed during an injection but only while one is active; the message is sent
            // without waiting for a reply, and the terminal's next routing message is read with
            // receiveRKIRoutingMessage.
            checkOperationPossibleDuringInjection();

            dialogInProgress = true;
            currentOperation = "sendRKIRoutingMessage";
        }
        try {
            if (!injectingKey) {
                throw new NTPT3Exception("RKI messages can only be sent when the injection has been successfully initiated.");
            }
            sendMessage(new RKIRoutingSentMessage(source.getCode(), destination.getCode(), payload));
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    @Override
    public InjectKeyCommandResult receiveRKIRoutingMessage() throws NTPT3Exception {
        synchronized (dialogLock) {
            checkOperationPossibleDuringInjection();

            dialogInProgress = true;
            currentOperation = "receiveRKIRoutingMessage";
        }
        try {
            if (!injectingKey) {
                throw new NTPT3Exception("RKI messages can only be received when the injection has been successfully initiated.");
            }

            // Same two outcomes as the first reply in injectKey; the flag stays set until the
            // final status arrives.
            ReceivedMessage reply = receiveMessage(MessageType.RKI_ROUTING, MessageType.INJECT_KEY_STATUS);

            if (reply.getMessageType() == MessageType.RKI_ROUTING) {
                RKIRoutingReceivedMessage msg = (RKIRoutingReceivedMessage) reply;
                return new InjectKeyCommandResult(RKIAddress.getRKIAddressByCode(msg.getSourceAddress()),
                        RKIAddress.getRKIAddressByCode(msg.getDestinationAddress()), msg.getPayload());
            } else {
                InjectKeyReplyMessage msg = (InjectKeyReplyMessage) reply;
                injectingKey = false;
                return new InjectKeyCommandResult(msg.getExecutionStatus(), "", msg.getInjectionStatus(), msg.getInjectionDetails());
            }
        }
        finally {
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
        }
    }

    /**
     * Returns a message if one is waiting, or returns null.
     * @param expectedType the list of expected message types.
     * @return the received message.
     * @throws NTPT3Exception When an error occurs.
     */
    private ReceivedMessage nonBlockingReceiveMessage(MessageType... expectedType)
            throws NTPT3Exception {
        try {
            // Returns null at once when the receiver reports nothing waiting; otherwise the
            // message is read with the normal blocking receive.
            if (!this.messageReceiver.isMessageWaiting()) {
                return null;
            }
            return this.receiveMessage(expectedType);
        }
        catch (NTPT3ConnectionClosedException e) {
            // Close the connection on the client side too.
            closeInternal();
            throw e;
        }
    }

    /**
     * Receive a new message from the terminal.
     * @param expectedType the list of expected message types.
     * @return the received message.
     * @throws NTPT3Exception When an error occurs.
     */
    private ReceivedMessage receiveMessage(MessageType... expectedType) throws NTPT3Exception {
        if (!connectionAlive) {
            throw new NTPT3ConnectionClosedException("The connection to the terminal has already been closed.");
        }

        // Created on first use with the current responseTimeout.
        if (messageReceiver == null) {
            messageReceiver = new MessageReceiver(inputStream, responseTimeout, logger);
            messageReceiver.setResponseTimeout(responseTimeout);
        }
        byte[] msg = null;
        try {
            msg = messageReceiver.receiveMessage();
        }
        catch (NTPT3CommandTimeoutException e) {
            // Close the connection on the client side too.
            closeInternal();
            throw e;
        }
        catch (NTPT3ConnectionClosedException e) {
            // Close the connection on the client side too.
            closeInternal();
            throw e;
        }

        // Turns the raw bytes into a message object; everything below relies on its getMessageType
        // to tell its kind.
        ReceivedMessage result = ReceivedMessageFactory.createReceivedMessage(msg);

        if (logger.isLoggableFiner()) {
            logger.finer("Received " + result);
        }

        // Any incoming message counts as activity and restarts the idle countdown for the
        // automatic echo.
        resetKeepalive();

        // A null or empty list of expected types accepts any message.
        if (containsType(expectedType, result.getMessageType())) {
            return result;
        }

        // An unexpected INFORMATION message is handled and the read starts over: INFO is logged
        // and the next message awaited, other severities throw. For example, while waiting for
        // COMMAND_ACK, an INFO followed by the ACK returns the ACK. Each consecutive INFO adds one
        // level of recursion.
        if (result.getMessageType() == MessageType.INFORMATION) {
            InformationMessage info = (InformationMessage) result;

            handleInformationMessage(info);

            // handleInformationMessage takes care of closing the connection when needed,
            // so no need to worry here.
            return receiveMessage(expectedType);
        }

        // Builds the expected list for the error text, such as "COMMAND_ACK, DATA_TRANSFER" from
        // two types, with null entries printed as "null". The connection stays open here; the
        // transfer handlers close it when they catch the protocol exception.
        String expectedTypesString = null;

        for (int i = 0; i < expectedType.length; i++) {
            if (expectedTypesString == null) {
                expectedTypesString = "";
            }
            else {
                expectedTypesString += ", ";
            }

            if (expectedType[i] != null) {
                expectedTypesString += expectedType[i].toString();
            }
            else {
                expectedTypesString += "null";
            }
        }

        throw new NTPT3ProtocolException("Expected a message of type " + expectedTypesString + ". "
                + "Received a message of type " + result.getMessageType() + " instead.");
    }

    /**
     * Handles the Information messages received from the terminal.
     * @param info The Information message received.
     * @throws NTPT3Exception Different exceptions depending on the severity level of the Information message.
     */
    private void handleInformationMessage(InformationMessage info) throws NTPT3Exception {
        switch (info.getInterruptionType()) {
        // INFO is only logged, and the caller reads on.
        case INFO:
            logger.info("Received information from terminal: " + info.getErrorLabel());
            break;
        // FATAL closes the session locally before throwing, so the caller finds it closed.
        case FATAL:
            logger.info("Received a FATAL information message: " + info.getErrorLabel() + ". Closing the connection.");
            closeInternal();
            throw new NTPT3InformationMessageException(InterruptionType.FATAL, info.getErrorNumber(), "The connection was closed by the terminal with a FATAL information message.");
        // Other severities throw with the terminal's own type, number and label and leave the
        // connection open; the transfer handlers treat this as the terminal interrupting the
        // command.
        default:
            throw new NTPT3InformationMessageException(info.getInterruptionType(), info.getErrorNumber(), info.getErrorLabel());
        }
    }

    /**
     * Returns true if the list is null or empty, or if it contains a message type equals to the specified type.
     * @param list The list to search in.
     * @param type The type to search.
     * @return true if the list is null or empty, or if it contains a message type equals to the specified type.
     */
    private boolean containsType(MessageType[] list, MessageType type) {
        if (list == null || list.length == 0) {
            return true;
        }
        for (int i = 0; i < list.length; i++) {
            // Enum constants can be compared by identity.
            if (list[i] == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Format and send the specified message to the terminal.
     * @param message The message to send.
     * @throws NTPT3Exception If an error occurs.
     */
    private void sendMessage(SentMessage message) throws NTPT3Exception {
        // Checked in this order, so a null message is reported even on a closed session.
        if (message == null) {
            throw new NTPT3ProtocolException("Attempted to send a null message.");
        }
        if (!connectionAlive) {
            throw new NTPT3ConnectionClosedException("The connection to the terminal has been closed.");
        }

        if (logger.isLoggableFiner()) {
            logger.finer("Sending " + message.toString());
        }
        if (messageSender == null) {
            messageSender = new MessageSender(outputStream, logger);
        }
        try {
            // Only a closed connection triggers a local close; other send errors propagate with
            // the session still open.
            messageSender.sendMessage(message.getMessageContent());
        }
        catch (NTPT3ConnectionClosedException e) {
            // Close the connection on the client side too.
            closeInternal();
            throw e;
        }
    }

    /**
     * Receives and translate the acknowledge command result message.
     * @return the received command result.
     * @throws NTPT3Exception If an error occurs.
     */
    private CommandResult handleAck() throws NTPT3Exception {
        // The status is not inspected here; each caller decides what a non-SUCCESS acknowledgement
        // means.
        CommandAckMessage response = (CommandAckMessage) receiveMessage(MessageType.COMMAND_ACK);

        CommandResult result = new CommandResult(response.getStatus(), response.getMessage());

        return result;
    }

    /**
     * Tests whether a new operation can be started. If not, throws an exception.
     * @throws NTPT3Exception if the new operation cannot be started.
     */
    private void checkOperationPossible() throws NTPT3Exception {
        // Every caller holds dialogLock around this call and the reservation that follows, so the
        // two act as one step. Closed is reported before busy, and busy before injection.
        if (!connectionAlive) {
            throw new NTPT3ConnectionClosedException("Operation forbidden. The connection to the terminal is closed.");
        }
        if (dialogInProgress) {
            throw new NTPT3TerminalUnavailableException("Operation forbidden: '" + currentOperation + "' is already in progress.");
        }
        if (injectingKey) {
            throw new NTPT3Exception("This operation is not possible while a key injection is in progress.");
        }
    }

    /**
     * Tests whether a new operation can be started while a key injection is in progress.
     * If not, throws an exception.
     * @throws NTPT3Exception if the new operation cannot be started.
     */
    private void checkOperationPossibleDuringInjection() throws NTPT3Exception {
        // Same checks without the injection test; only sendInformationMessage and the two RKI
        // routing methods use it.
        if (!connectionAlive) {
            throw new NTPT3ConnectionClosedException("Operation forbidden. The connection to the terminal is closed.");
        }
        if (dialogInProgress) {
            throw new NTPT3TerminalUnavailableException("Operation forbidden: '" + currentOperation + "' is already in progress.");
        }
    }

    private int getFrameSize() {
        return this.frameSize;
    }

    /**
     * This method allows to get some information about the terminal by receiving the first
     * message sent by the terminal right after the connection to the socket. This method can be
     * used before any identification is done.
     * CAUTION : this method is not thread safe, it simply peeks into the inputStream.
     * @param is the terminal input stream.
     * @return the session information of the connected terminal.
     * @throws NTPT3Exception If an error occurs.
     */
    public static NTPT3SessionInformation peekTerminalInformation(BufferedInputStream is)
            throws NTPT3Exception {
        NTPT3SessionInformation result;

        // Works on the caller's stream with its own receiver and no session, before any identify;
        // nothing is sent back to the terminal.
        MessageReceiver receiver = new MessageReceiver(is, new NullLogger());

        // Mark the stream so that the first message can be pushed back after it is read.
        is.mark(63);
        byte[] msg = receiver.receiveMessage();

        // The first message is parsed as an identification without checking its type.
        TerminalIdentificationMessage termIdentification = new TerminalIdentificationMessage(msg);
        termIdentification.parse();

        // Fields that only the acknowledgement supplies stay null or 0, since no acknowledgement
        // is exchanged here.
        result = new NTPT3SessionInformation(termIdentification.getContractNumber(),
                termIdentification.getProductCode(), termIdentification.getManufacturingCode(),
                termIdentification.getLocationAndVersion(),
                termIdentification.getStoredProductNumber(), termIdentification.getSerialNumber(),
                termIdentification.getProtocolVersion(), null, null, null, 0, null);

        try {
            // Rewinds to the mark, so a session later built on the same BufferedInputStream reads
            // the identification again in identify. If more bytes were read than the limit given
            // to mark, the mark may be invalid and reset then throws.
            is.reset();
        }
        catch (IOException e) {
            throw new NTPT3Exception("Could not push the read bytes back into the input stream: "
                    + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Shared base of uploads and downloads: it holds the progress counters, the abort handshake
     * and the result, and provides directory navigation and cancellation. process is called
     * directly for blocking transfers and through run on a separate thread for asynchronous ones.
     */
    public abstract class FileTransferHandler implements Runnable {

        /**
         * Never null once a subclass constructor finishes, because a null varargs array is
         * replaced by an empty one.
         */
        protected TransferProgressListener[] listeners = null;
        protected String fileName = null;
        protected MessageType messageType = null;
        protected String dirName = null;
        /**
         * Bytes to move: for an upload the content length, or its compressed length with
         * file-level compression; for a download the file's size in the terminal listing.
         */
        protected int sizeToTransfer = 0;
        protected FileCompressionType compressionFlag = null;
        /**
         * Position reached in the uncompressed data; an upload starts it at the size of a matching
         * partial file on the terminal, so the transfer resumes there.
         */
        protected int transferredBytes = 0;
        /**
         * Bytes carried in DataTransfer frames: compressed frame sizes on upload, received frame
         * sizes before decompression on download.
         */
        protected int sentBytes = 0;

        protected FileTransferCommandResult commandResult = null;

        /**
         * Set by abort from another thread and read by the transfer loop on each pass, hence
         * volatile.
         */
        protected volatile boolean commandAborted = false;
        /**
         * Filled by handleServerCancellation and returned by abort.
         */
        protected CommandResult abortResult = null;
        protected String commandName = "";

        /**
         * True while frames are being exchanged; the download's finally block uses it to decide
         * whether the terminal must be told of a cancellation, and the upload's
         * createCommandResult uses it to update the listing cache.
         */
        protected boolean transferInProgress = false;
        /**
         * True while process runs; getCommandResult returns null and abort keeps waiting as long
         * as it is set.
         */
        protected volatile boolean commandRunning = false;

        /**
         * Start of process, used for the elapsed time in every result.
         */
        protected long startTime = 0L;

        @Override
        public void run() {
            try {
                // process records its outcome in commandResult before throwing, so its
                // NTPT3Exception is swallowed here and the caller reads the result through the
                // Supervisor.
                process();
            }
            catch (NTPT3Exception e) { // NOSONAR Exceptions are handled in process.
            }
            catch (Throwable e) { // NOSONAR Any unexpected exception
                // Any other throwable becomes an OTHER_FAILURE result.
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Unexpected error: " + e.getMessage());
                if (logger.isLoggableFine()) {
                    logger.severe("Unexpected error: " + e.getMessage(), e);
                }
            }
            finally {
                // The session is released and the thread reference cleared before listeners hear
                // of completion, so a listener can start a new command right away.
                asyncFileTransferThread = null;
                synchronized (dialogLock) {
                    dialogInProgress = false;
                    currentOperation = null;
                }

                this.notifyOfCompletion();
            }
        }

        /**
         * Abstract method for command implementation of the file transfers.
         * @throws NTPT3Exception If an error occurs while processing the command.
         */
        abstract void process() throws NTPT3Exception;

        /** Creates a FileTransferCommandResult Objects according to the current command sub-class.
         *  @param status The status of the command result.
         *  @param label The message of the command result.
         *  @return A CommandResult Objects.
         *  */
        abstract FileTransferCommandResult createCommandResult(ExecutionStatus status, String label);

        /**
         * Returns the CommandResult if the operation is finished.
         * @return The CommandResult, null if the operation is not terminated.
         */
        public FileTransferCommandResult getCommandResult() {
            // Null while process runs, so callers polling through the Supervisor never see an
            // intermediate result.
            if (commandRunning == false) {
                return commandResult;
            }
            return null;
        }

        /**
         * Notifies the listeners that the transfer is about to start.
         */
        protected void notifyOfStart() {
            if (logger.isLoggableFinest()) {
                logger.finest("Start " + commandName + " transfer loop");
            }
            // Each listener is guarded separately, so one that throws stops neither the others nor
            // the transfer.
            for (int i = 0; i < this.listeners.length; i++) {
                if (this.listeners[i] != null) {
                    try {
                        this.listeners[i].notifyStart();
                    }
                    catch (Throwable t) { // NOSONAR catch any exception
                        logger.info("Unexpected error while notifying of " + commandName + " start.", t);
                    }
                }
            }
        }

        /**
         * Notifies the listeners of the current progress of the transfer.
         */
        protected void notifyOfProgress() {
            int progress = getProgress();
            if (logger.isLoggableFinest()) {
                logger.finest("Progress on " + commandName + " command is " + progress);
            }
            for (int i = 0; i < this.listeners.length; i++) {
                if (this.listeners[i] != null) {
                    try {
                        this.listeners[i].notifyProgess(progress);
                    }
                    catch (Throwable t) { // NOSONAR catch any exception
                        logger.info("Unexpected error while notifying of " + commandName + " progress.", t);
                    }
                }
            }
        }

        /**
         * Notifies the listeners of the completion of the transfer.
         */
        protected void notifyOfCompletion() {
            if (logger.isLoggableFinest()) {
                logger.finest("Command " + commandName + " completed.");
            }
            for (int i = 0; i < this.listeners.length; i++) {
                if (this.listeners[i] != null) {
                    try {
                        this.listeners[i].notifyCompletion(commandResult);
                    }
                    catch (Throwable t) { // NOSONAR catch any exception
                        logger.info("Unexpected error while notifying of " + commandName + " completion.", t);
                    }
                }
            }
        }

        /** Returns the progress of the file transfer. 100 % is returned if the file size to transfer value is 0.
         *  To avoid a progress value of 0 when the transfer is on its way, the progress value minimum is set to 1.
         *  @return The percentage value representing the progression of the file transfer.
         *  */
        public int getProgress() {
            // Nothing to transfer, or everything transferred, counts as 100.
            if (sizeToTransfer == 0 || transferredBytes == sizeToTransfer) {
                return 100;
            }
            // The multiplication and division are done on longs, so the value is already
            // truncated: 250 of 1000 bytes gives 25, 999 of 1000 gives 99, and 5 of 1000 gives 0,
            // which is raised to 1.
            double rawProgress = 100L * transferredBytes / sizeToTransfer;
            if (rawProgress < 1) {
                return 1;
            }
            return (int) rawProgress;
        }

        /**
         * Validates a path string used to get or put a file and splits the result into its
         * separator parts.
         * @param fileName the path to parse.
         * @param action the text corresponding to this command. ("download" or "upload" "delete".)
         * @throws NTPT3InvalidInputException if the provided path is not valid, or if it is null, or if it is a directory.
         */
        protected void validateFileName(String fileName, String action) throws NTPT3InvalidInputException {
            if (fileName == null) {
                throw new NTPT3InvalidInputException("The name of the file to " + action + " must be provided.");
            }

            // Surrounding spaces are trimmed and backslashes turned into slashes, so "dir\app.bin"
            // is handled as "dir/app.bin".
            fileName = fileName.trim().replaceAll("\\\\", "/");

            // A trailing slash names only a directory and is refused.
            if (fileName.endsWith("/")) {
                throw new NTPT3InvalidInputException("Only a directory was provided. "
                        + "The name of the file to " + action + " must be provided.");
            }

            // Splits at the last slash: "/a/b/c.txt" gives directory "/a/b" and name "c.txt",
            // "/c.txt" gives an empty directory that goToDirectory treats as the root, and a bare
            // "c.txt" gives ".", the current directory.
            int i = fileName.lastIndexOf('/');
            if (i >= 0) {
                this.fileName = fileName.substring(i + 1);
                dirName = fileName.substring(0, i);
            }
            else {
                this.fileName = fileName;
                dirName = ".";
            }
        }

        /**
         * Abort the operation if possible, do nothing if the command already ended or is ending while
         * the abort command is called.
         * @param message A message for the reason of the command cancellation.
         *  @return The CommandResult of the abort command or null if the command is already aborted.
         */
        public CommandResult abort(String message) {

            if (logger.isLoggableFine()) {
                logger.finest("Cancellation requested for " + commandName + " of file " + fileName + ".");
            }

            // Nothing is running, so nothing is sent and COMMAND_ABORTED is returned at once.
            if (!commandRunning) {
                if (logger.isLoggableFine()) {
                    logger.finest("Command for " + commandName + " of file " + fileName + " is not running.");
                }
                return new CommandResult(ExecutionStatus.COMMAND_ABORTED, "Command " + commandName + " is not running.");
            }

            // A second request while the first is still waiting returns at once.
            if (commandAborted) {
                if (logger.isLoggableFine()) {
                    logger.finest("Cancellation of command " + commandName + " of file " + fileName + " was already requested.");
                }
                return new CommandResult(ExecutionStatus.COMMAND_ABORTED, "Cancellation of command " + commandName + " was already requested.");
            }

            // The transfer loop sees the flag on its next pass and runs handleServerCancellation,
            // which fills abortResult.
            commandAborted = true;

            // The caller blocks, polling every 100 ms, until process ends; for a blocking transfer
            // the abort must therefore come from another thread. An interrupt restores the
            // interrupt flag and returns null.
            while (commandRunning) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }

            // If the transfer ended without going through the cancellation exchange, for example
            // because it finished or failed first, abortResult is still null and SUCCESS with a
            // "not clean" message is returned.
            if (abortResult == null) {
                abortResult = new CommandResult(ExecutionStatus.SUCCESS, "The command cancellation was not clean.");
            }

            commandAborted = false;

            return abortResult;
        }

        /**
         * Moves the terminal to a given directory.
         * @param newDir path to the new directory, including directories that should be created.
         * @param create option to create directories that do not exist.
         * @return The result of the operation. SUCCESS if all operations were successful.
         * @throws NTPT3Exception if a protocol error occurs.
         */
        protected FileTransferCommandResult goToDirectory(String newDir, boolean create) throws NTPT3Exception {
            if (logger.isLoggableFinest()) {
                logger.finest("Go to terminal directory: " + newDir);
            }

            // Null or "." means stay where the terminal is, and an empty path means the root.
            if (newDir == null || newDir.equals(".")) {
                return createCommandResult(ExecutionStatus.SUCCESS, null);
            }
            else if (newDir.equals("")) {
                newDir = "/";
            }

            try {
                // The target is made absolute against the tracked current directory; a path that
                // cannot be resolved yields UNKNOWN_FILE_OR_DIR.
                newDir = Utils.getAbsoluteDir(newDir, currentDirectory);
            }
            catch (NTPT3Exception e) {
                return createCommandResult(ExecutionStatus.UNKNOWN_FILE_OR_DIR, "Cannot reach directory " + newDir + ".");
            }

            if (currentDirectory.equals(newDir)) {
                return createCommandResult(ExecutionStatus.SUCCESS, null);
            }

            // Finds the leading names both paths share; for example current "/a/b/c" and target
            // "/a/x/y" share "/a", leaving i at 1.
            String[] currentParts = Utils.splitDirectoryParts(currentDirectory);
            String[] targetParts = Utils.splitDirectoryParts(newDir);

            String common = "";
            int i = 0;
            for (i = 0; i < currentParts.length && i < targetParts.length; i++) {
                if (currentParts[i].equals(targetParts[i])) {
                    common += "/" + currentParts[i];
                }
                else {
                    break;
                }
            }
            // With nothing in common the walk starts from the root.
            if ("".equals(common)) {
                common = "/";
            }

            CommandResult result = null;

            //If the current directory differs from the already shared path, we navigate to the shared part and not to the root
            if (!currentDirectory.equals(common)) {
                result = changeDirectoryInternal(common);
                if (result.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                    return createCommandResult(result.getExecutionStatus(), result.getMessage());
                }
            }

            // Walks the remaining target names one level at a time: list the current directory,
            // fail if the name is a file, create it when missing and allowed, then change into it
            // by relative name. In the example above this lists "/a", enters "x", lists "/a/x" and
            // enters "y". When the target is an ancestor, such as "/a" from "/a/b", the loop does
            // not run.
            for (int j = i; j < targetParts.length; j++) {
                ListCommandResult listResult = listInternal(true, true);
                if (listResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                    return createCommandResult(listResult.getExecutionStatus(), listResult.getMessage());
                }
                boolean found = false;
                // continue only moves to the next listing entry, so the scan finishes with found
                // set.
                for (TerminalFile node : listResult.getFiles()) {
                    if (node.getName().equals(targetParts[j])) {
                        if (node.isDirectory()) {
                            found = true;
                            continue;
                        }
                        else {
                            return createCommandResult(ExecutionStatus.INVALID_FILE_NAME, common + "/" + targetParts[j] + " is a file, not a directory.");
                        }
                    }
                }
                if (!found) {
                    // Downloads pass create as false and fail here; uploads pass true and create
                    // the directory.
                    if (!create) {
                        return createCommandResult(ExecutionStatus.UNKNOWN_FILE_OR_DIR, "Directory " + newDir + " does not exist.");
                    }
                    if (logger.isLoggableFinest()) {
                        logger.finest("Create directory: " + targetParts[j]);
                    }
                    result = makeDirectoryInternal(targetParts[j]);
                    if (result.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                        return createCommandResult(result.getExecutionStatus(), result.getMessage());
                    }
                }
                // Each successful change updates currentDirectory and drops the cache, so the next
                // level is listed afresh.
                result = changeDirectoryInternal(targetParts[j]);
                if (result.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                    return createCommandResult(result.getExecutionStatus(), result.getMessage());
                }
            }
            return createCommandResult(ExecutionStatus.SUCCESS, null);
        }

        /**
         * Cancels the current transfer by sending an ERROR information message to the terminal
         * and waits for its acknowledgment.
         * @param fileNameToTransfer The name of the transferred file.
         * @param message The message to be displayed by the client.
         * @param cancellationReason The reason of the file transfer cancellation.
         * @throws NTPT3Exception If an error occurs.
         */
        protected void handleServerCancellation(String fileNameToTransfer, String message, ErrorType cancellationReason) throws NTPT3Exception {

            if (logger.isLoggableFine()) {
                logger.fine("Start cancellation of " + commandName + " of file " + fileNameToTransfer + ".");
            }

            // Cleared first so the download's finally block does not send a second cancellation.
            transferInProgress = false;

            // The cancellation is an ERROR information message carrying the reason and text; the
            // subclass then waits for the terminal's acknowledgement, reading past any frames
            // still in flight on a download.
            SentMessage msg = new InformationSentMessage(InterruptionType.ERROR, cancellationReason, message);
            sendMessage(msg);

            try {
                commandResult = receiveCancellationAck();
            }
            catch (NTPT3InformationMessageException e) {
                // If the terminal interrupts this exchange itself, its message is acknowledged and
                // the acknowledgement of the cancellation is awaited once more.
                respondToCommandCancellation(e);
                commandResult = receiveCancellationAck();
            }
            // An accepted cancellation gives abort a SUCCESS result and turns the command's own
            // result into COMMAND_ABORTED; a refused one gives abort OTHER_FAILURE and leaves the
            // terminal's status in the command result.
            if (commandResult.getExecutionStatus() == ExecutionStatus.SUCCESS) {
                abortResult = createCommandResult(ExecutionStatus.SUCCESS, null);
                commandResult = createCommandResult(ExecutionStatus.COMMAND_ABORTED, null);
                if (logger.isLoggableFine()) {
                    logger.fine("Cancellation of " + commandName + " of file " + fileNameToTransfer + " successful.");
                }
            }
            else {
                abortResult = new CommandResult(ExecutionStatus.OTHER_FAILURE, "The cancellation request of " + commandName + " of file " + fileNameToTransfer + " returned an error.");
                if (logger.isLoggableFine()) {
                    logger.fine("Cancellation of " + commandName + " of file " + fileNameToTransfer + " returned " + commandResult.getExecutionStatus().toString() + ".");
                }
            }
        }

        /**
         * Responds to a CommandCancellation from the terminal.
         * @param e The thrown exception though the command cancellation.
         */
        protected void respondToCommandCancellation(NTPT3InformationMessageException e) {
            if (logger.isLoggableFinest()) {
                logger.finest("Caught NTPT3InformationMessageException in getFile.", e);
            }
            // Releases the session before answering, then acknowledges the terminal's message for
            // this handler's message type; a failed acknowledgement is only logged. The command
            // ends as SUSPENDED with the exception's message.
            synchronized (dialogLock) {
                dialogInProgress = false;
                currentOperation = null;
            }
            CommandAckSentMessage msg = new CommandAckSentMessage(
                    messageType, ExecutionStatus.SUCCESS, null);
            try {
                sendMessage(msg);
            }
            catch (NTPT3Exception e1) {
                if (logger.isLoggableFinest()) {
                    logger.fine("Caught Exception when ACKing an ERROR info message", e);
                }
            }
            commandResult = createCommandResult(ExecutionStatus.SUSPENDED, e.getMessage());
        }

        /**
         * Receives the command cancellation acknowledgment message.
         * @return received command cancellation acknowledgment message.
         * @throws NTPT3Exception If an error occurs.
         */
        protected abstract FileTransferCommandResult receiveCancellationAck() throws NTPT3Exception;

        /**
         * Receives and translate the acknowledge command result message.
         * @return the received command result message.
         * @throws NTPT3Exception If an error occurred.
         */
        protected FileTransferCommandResult handleAck() throws NTPT3Exception {
            // Same as the session's handleAck, but builds the subclass's result type.
            CommandAckMessage response = (CommandAckMessage) receiveMessage(MessageType.COMMAND_ACK);

            FileTransferCommandResult result = createCommandResult(response.getStatus(), response.getMessage());

            return result;
        }

        /**
         * Get the terminal file size when the name and an optional date are provided.
         * @param ls The terminal directory listing.
         * @param name The name of the file to get.
         * @param date The optional date of the file to get.
         * @return The file size if present, -1 otherwise.
         */
        protected int getFileSize(List<TerminalFile> ls, String name, Calendar date) {
            // The wanted date is cut to whole seconds, changing the caller's Calendar in place,
            // and compared with Calendar.equals, which also compares calendar settings such as the
            // time zone. Without a date any entry of that name matches; for example a listed
            // "app.bin" of 4096 bytes with an equal date returns 4096.
            if (date != null) {
                date.set(Calendar.MILLISECOND, 0);
            }
            for (TerminalFile terminalFile : ls) {
                if (terminalFile.getName().equals(name) && (date == null || date.equals(terminalFile.getLastModificationDate()))) {
                    return terminalFile.getSize();
                }
            }
            return -1;
        }
    }

    /**
     * This class handles asynchronous putFile commands separately from the related send ack.
     */
    public class PutFileHandler extends FileTransferHandler {

        private Calendar fileDate = null;
        private byte[] content = null;
        private boolean isCompressed = false;

        /**
         * Constructor to initialize the private members.
         * @param filename (can be absolute path, relative path, or just a file name)
         *                the name of the file to upload.
         * @param fileDate the date of the file to upload.
         * @param content the content of the file to upload.
         * @param compressionFlag the compression flag to use to upload the file
         * @param isCompressed flag to set if the content provided is already compressed using the
         * provided compression flag.
         * @param listener the listener for the asynchronous upload. Can be null.
         * @throws NTPT3InvalidInputException if a bad argument is provided.
         */
        private PutFileHandler(String filename, Calendar fileDate, byte[] content,
                FileCompressionType compressionFlag, boolean isCompressed,
                TransferProgressListener... listener) throws NTPT3InvalidInputException {
            super();

            // Used when acknowledging a terminal interruption during this upload.
            messageType = MessageType.PUT_FILE;

            commandName = "putFile";

            if (content == null) {
                throw new NTPT3InvalidInputException("The content of the file to download must be provided.");
            }

            validateFileName(filename, "download");

            // A missing compression means NONE and a missing date means now.
            if (compressionFlag == null) {
                compressionFlag = FileCompressionType.NONE;
            }

            if (fileDate == null) {
                fileDate = Calendar.getInstance();
            }

            this.fileDate = fileDate;
            this.content = content;
            this.compressionFlag = compressionFlag;
            this.isCompressed = isCompressed;
            // Provisional; process replaces it with the compressed length when it applies
            // file-level compression.
            this.sizeToTransfer = content.length;
            this.listeners = listener;
            if (listeners == null) {
                this.listeners = new TransferProgressListener[0];
            }

            // The first upload of the session asks the factory for a strategy suited to the call
            // medium; a failure leaves uploads unpaced. Either way the lookup is not repeated.
            if (!synchroInitialized) {
                try {
                    synchro = NTPT3SynchronizationStrategyFactory.createSynchronizationStrategy(this, callMedium,
                        logger);
                }
                catch (NTPT3Exception e) {
                    synchro = null;
                    logger.info("Could not instantiate a synchronization strategy: " + e.getMessage());
                }
                synchroInitialized = true;
            }

            // An existing strategy is bound to each new handler through initialize.
            if (synchro != null) {
                synchro.initialize(this, callMedium, logger);
            }
        }

        @Override
        void process() throws NTPT3Exception {

            startTime = Calendar.getInstance().getTimeInMillis();
            if (logger.isLoggableFine()) {
                logger.fine("Start processing putFile " + dirName + "/" + fileName);
            }

            // A handler runs once at a time; a second call while it runs returns without doing
            // anything.
            if (commandRunning) {
                if (logger.isLoggableFine()) {
                    logger.fine("putFile " + dirName + "/" + fileName + " already running.");
                }
                return;
            }
            commandRunning = true;

            // While true, the finally block sends no cancellation to the terminal; it becomes
            // false only once frames start and true again before CommandEnd.
            boolean skipInfoMessage = true;
            String errorMessage = "";

            try {
                byte[] contentToTransfer = content;
                String fileNameToTransfer = fileName;
                int frameCount = 1;

                // File-level compression is applied up front unless the caller says the content is
                // already compressed, and the announced size becomes the compressed length.
                if (!isCompressed && compressionFlag.isFileLevelCompression()) {
                    try {
                        contentToTransfer = compressionFlag.compress(content);
                        sizeToTransfer = contentToTransfer.length;
                    }
                    catch (NTPT3Exception e) {
                        commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Compression error.");
                        throw e;
                    }
                }

                // The default extension is appended unless the name already ends with it, so a
                // compressed upload never reuses the plain name.
                if (compressionFlag.isFileLevelCompression() && !fileNameToTransfer.endsWith(compressionFlag.getDefaultExtension())) {
                    fileNameToTransfer += compressionFlag.getDefaultExtension();
                }

                // Missing directories on the way are created.
                commandResult = goToDirectory(dirName, true);
                if (commandResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                    return;
                }

                List<TerminalFile> ls = null;
                // The cached listing is used when present; otherwise the directory is listed,
                // which also fills the cache.
                if (currentDirImage == null) {
                    ListCommandResult listResult = listInternal(true, true);
                    if (listResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                        commandResult = createCommandResult(listResult.getExecutionStatus(), listResult.getMessage());
                        return;
                    }
                    ls = listResult.getFiles();
                }
                else {
                    ls = new ArrayList<TerminalFile>();
                    for (TerminalFile terminalFile : currentDirImage.values()) {
                        ls.add(terminalFile);
                    }
                }

                // A non-file probe with the target name; the contains test relies on
                // TerminalFile.equals to spot a directory already using that name.
                TerminalFile tester = new TerminalFile(fileNameToTransfer, false, 0, true, true, true, null);
                
                
                
                if (ls.contains(tester)) {
                    commandResult = createCommandResult(ExecutionStatus.INVALID_FILE_NAME, "The file " + fileNameToTransfer + " is already present as a directory in the target directory. It cannot be transferred.");
                    return;
                }

                // Resume check: a file with the same name and date is taken as a partial upload
                // and its size becomes the starting offset. For example, 10000 bytes to send and a
                // matching 4096-byte file means frames start at offset 4096.
                transferredBytes = getFileSize(ls, fileNameToTransfer, fileDate);
                boolean filePresent = false;
                if (transferredBytes < 0) {
                    // Same name but another date: the old file is deleted and the upload starts
                    // from 0; a failed delete is only logged and the upload goes on.
                    transferredBytes = getFileSize(ls, fileNameToTransfer, null);
                    if (transferredBytes >= 0) {
                        if (logger.isLoggableFine()) {
                            logger.fine("File " + fileNameToTransfer + " present with different date. Delete it first.");
                        }

                        CommandResult deleteResult = deleteFileInternal(fileNameToTransfer);
                        commandResult = createCommandResult(deleteResult.getExecutionStatus(), deleteResult.getMessage());
                        if (commandResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                            logger.info("Error while deleting existing file " + fileNameToTransfer  + ". Status = "
                                + commandResult.getExecutionStatus() + ", message = " + commandResult.getMessage());
                        }
                    }
                    else if (!fileNameToTransfer.equals(fileNameToTransfer.replaceFirst("(?i)\\.delta\\.gz|\\.delta", ""))) {
                        // For a delta name such as "patch.delta.gz" or "patch.delta", matched
                        // without regard to case, the first delta suffix is removed, and "patch"
                        // with the same date counts as already installed, giving SUCCESS without
                        // sending.
                        String uncompressedFileName = fileNameToTransfer.replaceFirst("(?i)\\.delta\\.gz|\\.delta", "");
                        transferredBytes = getFileSize(ls, uncompressedFileName, fileDate);
                        if (transferredBytes >= 0) {
                            commandResult = createCommandResult(ExecutionStatus.SUCCESS, "The uncompressed file " + fileName + " is already present.");
                            return;
                        }
                    }
                    else if (compressionFlag.isFileLevelCompression()) {
                        // With file-level compression the appended extension is removed, and the
                        // plain file with the same date counts as already present.
                        String uncompressedFileName = fileNameToTransfer.substring(0, fileNameToTransfer.length() - compressionFlag.getDefaultExtension().length());
                        transferredBytes = getFileSize(ls, uncompressedFileName, fileDate);
                        if (transferredBytes >= 0) {
                            commandResult = createCommandResult(ExecutionStatus.SUCCESS, "The uncompressed file " + fileName + " is already present.");
                            return;
                        }
                    }
                    else {
                        if (logger.isLoggableFine()) {
                            logger.fine("File " + fileNameToTransfer + " not present.");
                        }
                    }
                    // Every case without a same-date match starts from the beginning.
                    transferredBytes = 0;
                }
                else {
                    filePresent = true;
                    if (logger.isLoggableFine()) {
                        logger.fine("File " + fileNameToTransfer + " already present. Offset = " + transferredBytes + ".");
                    }
                }
                // A same-date file of the full size is already complete, so nothing is sent.
                if (filePresent && transferredBytes == sizeToTransfer) {
                    commandResult = createCommandResult(ExecutionStatus.SUCCESS, "The file " + fileName + " is already present.");
                    return;
                }

                // Announces name, date, total size and compression; the offset is not part of this
                // message but of each DataTransfer frame.
                SentMessage msg = new PutFileMessage(fileNameToTransfer, fileDate, sizeToTransfer, compressionFlag);
                sendMessage(msg);

                commandResult = handleAck();

                // Compression refused: with NONE there is nothing to fall back to and the refusal
                // status is returned; pre-compressed content cannot be sent any other way, so an
                // exception is thrown; otherwise the upload falls back to NONE.
                if (commandResult.getExecutionStatus() == ExecutionStatus.UNSUPPORTED_COMPRESSION_METHOD) {
                    if (logger.isLoggableFine()) {
                        logger.fine("Compression scheme " + compressionFlag.toString() + " refused by the terminal.");
                    }
                    if (compressionFlag == FileCompressionType.NONE) {
                        return;
                    }
                    else if (isCompressed) {
                        throw new NTPT3CompressionRefusedException("Compression scheme " + compressionFlag.toString() + " refused. " + commandResult.getMessage());
                    }
                    else {
                        // For file-level compression the raw content and plain name are restored
                        // and the resume check is redone against the same listing, since the plain
                        // file may be partly present; frame-level compression needs no change
                        // because the content was never compressed up front.
                        if (compressionFlag.isFileLevelCompression()) {
                            contentToTransfer = content;
                            sizeToTransfer = content.length;
                            fileNameToTransfer = fileName;

                            transferredBytes = getFileSize(ls, fileNameToTransfer, fileDate);
                            if (transferredBytes < 0) {
                                filePresent = false;
                                transferredBytes = getFileSize(ls, fileNameToTransfer, null);
                                if (transferredBytes >= 0) {
                                    if (logger.isLoggableFine()) {
                                        logger.fine("File " + fileNameToTransfer + " present with different date. Delete it first.");
                                    }

                                    CommandResult deleteResult = deleteFileInternal(fileNameToTransfer);
                                    commandResult = createCommandResult(deleteResult.getExecutionStatus(), deleteResult.getMessage());
                                    if (commandResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                                        logger.info("Error while deleting existing file " + fileNameToTransfer  + ". Status = "
                                            + commandResult.getExecutionStatus() + ", message = " + commandResult.getMessage());
                                    }
                                }
                                else {
                                    if (logger.isLoggableFine()) {
                                        logger.fine("File " + fileNameToTransfer + " not present.");
                                    }
                                }
                                transferredBytes = 0;
                            }
                            else {
                                filePresent = true;
                                if (logger.isLoggableFine()) {
                                    logger.fine("File " + fileNameToTransfer + " already present. Offset = " + transferredBytes + ".");
                                }
                            }

                            if (filePresent && transferredBytes == sizeToTransfer) {
                                commandResult = createCommandResult(ExecutionStatus.SUCCESS, "The file " + fileName + " is already present.");
                                return;
                            }
                        }
                        // Second announcement without compression; a refusal now ends the upload
                        // with that status.
                        compressionFlag = FileCompressionType.NONE;
                        msg = new PutFileMessage(fileNameToTransfer, fileDate, sizeToTransfer, compressionFlag);
                        sendMessage(msg);

                        commandResult = handleAck();

                        if (commandResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                            if (logger.isLoggableFine()) {
                                logger.fine("Uncompressed getFile refused by terminal: " + commandResult.getExecutionStatus().toString());
                            }
                            return;
                        }
                    }
                }
                else {
                    // Any other refusal ends the upload with the terminal's status.
                    if (commandResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                        logger.info("putFile refused by terminal: " + commandResult.getExecutionStatus().toString() + " " + commandResult.getMessage());
                        return;
                    }
                }

                // Frames start here: from now on an exception makes the finally block cancel with
                // the terminal, and every result built records the upload in the listing cache.
                transferInProgress = true;
                skipInfoMessage = false;
                // The frame size is read once, so a change during this upload only applies to the
                // next one.
                int frameSize = getFrameSize();

                notifyOfStart();

                while (transferredBytes < sizeToTransfer) {
                    // An abort is honoured only between frames.
                    if (commandAborted) {
                        skipInfoMessage = true;
                        handleServerCancellation(fileNameToTransfer, "Cancelled by user.", ErrorType.CANCELLED);

                        // Note : file is kept on the terminal. If desired, it should be deleted by the calling class.
                        return;
                    }

                    // Between frames the terminal may interrupt: INFO is logged, other severities
                    // throw and are acknowledged below, and any other message type is a protocol
                    // error.
                    InformationMessage info = (InformationMessage) nonBlockingReceiveMessage(MessageType.INFORMATION);
                    if (info != null) {
                        handleInformationMessage(info);
                    }

                    // The last chunk is shorter: 10000 bytes sent in frames of 4096 from offset 0
                    // go out as 4096, 4096 and 1808 bytes.
                    byte[] frameContent = getContentChunk(contentToTransfer, transferredBytes, frameSize);
                    int uncompressedFrameSize = frameContent.length;

                    // Frame-level compression applies per chunk; offsets and transferredBytes
                    // count uncompressed bytes while sentBytes counts compressed ones.
                    if (compressionFlag.isFrameLevelCompression()) {
                        try {
                            frameContent = compressionFlag.compress(frameContent);
                        }
                        catch (NTPT3Exception e) {
                            commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Compression error: " + e.getMessage());
                            throw e;
                        }
                    }

                    if (logger.isLoggableFine()) {
                        logger.fine("Sending frame number " + frameCount + "  in putFile of file " + fileNameToTransfer + ".");
                    }
                    msg = new DataTransferSentMessage(transferredBytes, frameContent);
                    sendMessage(msg);

                    frameCount++;

                    transferredBytes += uncompressedFrameSize;
                    sentBytes += frameContent.length;

                    // The strategy may pause between frames and is given the number of the next
                    // frame; it is not called after the last one.
                    if (synchro != null && transferredBytes < sizeToTransfer) {
                        synchro.handleSynchronization(frameCount);
                    }

                    notifyOfProgress();
                }

                // All data is sent, so the finally block must not cancel now; CommandEnd closes
                // the upload and its acknowledgement becomes the result.
                skipInfoMessage = true;
                msg = new CommandEndSentMessage(false);
                sendMessage(msg);

                commandResult = handleAck();
            }
            catch (NTPT3InformationMessageException e) {
                // The terminal interrupted the upload: it is acknowledged, SUSPENDED is recorded
                // and the exception is rethrown.
                logger.info("putFile interrupted by the terminal.");
                if (logger.isLoggableFine()) {
                    logger.fine("Stach trace: ", e);
                }

                respondToCommandCancellation(e);
                throw e;
            }
            catch (NTPT3CompressionRefusedException e) {
                logger.info(e.getMessage(), e);
                throw e;
            }
            catch (NTPT3ProtocolException e) {
                // A protocol error leaves the dialogue out of step, so the session is closed.
                logger.severe(e.getMessage(), e);
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, e.getMessage());
                closeInternal();
                throw e;
            }
            catch (NTPT3ConnectionClosedException e) {
                logger.info("Connection closed: " + e.getMessage());
                if (logger.isLoggableFine()) {
                    logger.fine("Connection closed error: " + e.getMessage(), e);
                }
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Connection closed: " + e.getMessage());
                throw e;
            }
            catch (NTPT3CommandTimeoutException e) {
                logger.info("Command timed out.");
                if (logger.isLoggableFine()) {
                    logger.fine("Command putFile timed out: " + e.getMessage(), e);
                }
                commandResult = createCommandResult(ExecutionStatus.COMMAND_ABORTED, "Command timeout.");
                throw e;
            }
            catch (NTPT3Exception e) { // NOSONAR : this catch is necessary to establish a good reaction to unplanned NTPT3Exceptions.
                logger.info(e.getMessage());
                if (logger.isLoggableFine()) {
                    logger.fine("Unplanned NTPT3Exception: " + e.getMessage(), e);
                }
                errorMessage = e.getMessage();
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, errorMessage);
                throw new NTPT3Exception(e);
            }
            catch (ThreadDeath e) {
                // Thrown into this thread when closeInternal stops it; recorded as COMMAND_ABORTED
                // and not rethrown.
                synchronized (commandResult) {
                    commandRunning = false;
                    commandResult = createCommandResult(ExecutionStatus.COMMAND_ABORTED, "Transfer aborted.");
                }
            }
            catch (Throwable e) { // NOSONAR any unexpected error must be handled.
                logger.severe("Unexpected exception: " + e.getMessage(), e);
                errorMessage = e.getMessage();
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, errorMessage);
                throw new NTPT3Exception(e);
            }
            finally {
                // If frames had started and the upload did not end normally, the terminal is told
                // it is cancelled, and a failure doing so is only logged. commandRunning is
                // cleared last so abort and getCommandResult see the final result.
                if (connectionAlive && !skipInfoMessage) {
                    try {
                        handleServerCancellation(fileName, errorMessage, ErrorType.CANCELLED);
                    }
                    catch (Exception e) { // NOSONAR keep the connection up if possible.
                        logger.severe("Unexpected exception: " + e.getMessage(), e);
                        errorMessage = e.getMessage();
                    }
                }
                transferInProgress = false;
                synchronized (dialogLock) {
                    dialogInProgress = false;
                    currentOperation = null;
                }
                commandRunning = false;
                if (logger.isLoggableFine()) {
                    logger.fine("Exiting putFile of file " + fileName + ".");
                }
            }
        }

        /** Creates PutFileCommandResult.
         *  @param status The status of the command result.
         *  @param label The message of the command result.
         *  @return A PutFileCommandResult Objects.
         *  */
        @Override
        FileTransferCommandResult createCommandResult(ExecutionStatus status, String label) {
            // While frames are moving, every result also records the upload in the cache under
            // fileName with the bytes done so far and the file date, so a later upload's resume
            // check sees it without listing.
            if (transferInProgress && currentDirImage != null) {
                currentDirImage.remove(fileName);
                currentDirImage.put(fileName, new TerminalFile(fileName, true, transferredBytes, true, true, true, fileDate));
            }

            long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;

            return new PutFileCommandResult(status, label, compressionFlag, sizeToTransfer, sentBytes, elapsedTime);
        }

        @Override
        protected FileTransferCommandResult receiveCancellationAck() throws NTPT3Exception {
            // An upload's cancellation is answered by a plain acknowledgement.
            return handleAck();
        }

        /**
         * Splits the content of the file into chunks.
         * @param source The byte array to split.
         * @param offset The start offset.
         * @param size Size of the chunk.
         * @return The chunk content.
         */
        private byte[] getContentChunk(byte[] source, int offset, int size) {
            // Clips the last chunk: 10000 bytes with offset 8192 and size 4096 gives 1808 bytes.
            if (source.length < offset + size) {
                size = source.length - offset;
            }
            return Arrays.copyOfRange(source, offset, offset + size);
        }

        /**
         * Measures the time taken for an echo command.
         * @param sequenceId A sequence id for the echo message.
         * @return The time in milliseconds taken to send the message, receive the response,
         * and do all associated processing.
         * @throws NTPT3Exception If an error occurs during the execution of the echo command.
         */
        long measureEchoResponseTime(int sequenceId) throws NTPT3Exception {
            // Runs a full echo exchange without taking the reservation, since the upload already
            // holds it; the reply also restarts the idle countdown.
            Calendar start = Calendar.getInstance();
            sendEchoInternal(sequenceId);
            Calendar end = Calendar.getInstance();

            return end.getTimeInMillis() - start.getTimeInMillis();
        }

        /**
         * Gets the frame size. This value indicates the size of any individual DataTransfer
         * message.
         * @return the current frame size.
         */
        public int getFrameSize() {
            // Exposes the session's frame size to holders of this handler.
            return NTPT3SessionImpl.this.getFrameSize();
        }

    }

    /**
     * This class handles asynchronous getFile commands separately from the related send ack.
     */
    public class GetFileHandler extends FileTransferHandler implements Runnable {

        /**
         * Start byte and byte count of a partial download; a length of 0 means up to the end of
         * the file.
         */
        private int offset = 0;
        private int length = 0;

        /**
         * contentBuffer collects frames during the transfer; content holds the final bytes after
         * wrap-up and decompression and stays null until then.
         */
        private ContentBuffer contentBuffer = null;
        private byte[] content = null;

        /**
         * Constructs a GetFileHandler.
         * @param filename (can be absolute path, relative path, or just a file name).
         *        The name of the file to download.
         * @param compressionFlag The compression flag to use to download the file.
         * @param offset The offset at which to start download. Setting this value to something other
         *        than 0 will result in a partial download of the file. Set to 0 to download from the
         *        beginning.
         * @param length The length to download. Set the value to 0 to download the file until the
         *        end.
         * @param listener The listener for the asynchronous download. Can be null.
         * @throws NTPT3InvalidInputException If a bad argument is provided.
         */
        private GetFileHandler(String filename, FileCompressionType compressionFlag, int offset,
                int length, TransferProgressListener... listener)
                throws NTPT3InvalidInputException {
            super();

            commandName = "getFile";
            messageType = MessageType.GET_FILE;

            validateFileName(filename, "download");

            if (compressionFlag == null) {
                compressionFlag = FileCompressionType.NONE;
            }

            this.compressionFlag = compressionFlag;
            this.offset = offset;
            this.length = length;
            this.listeners = listener;
            if (listeners == null) {
                this.listeners = new TransferProgressListener[0];
            }
        }

        @Override
        void process() throws NTPT3Exception {

            startTime = Calendar.getInstance().getTimeInMillis();
            if (logger.isLoggableFine()) {
                logger.fine("Start processing getFile " + dirName + "/" + fileName);
            }

            if (commandRunning) {
                if (logger.isLoggableFine()) {
                    logger.fine("getFile " + dirName + "/" + fileName + " already running.");
                }
                return;
            }
            commandRunning = true;

            String errorMessage = null;

            try {
                String fileNameToTransfer = fileName;

                // Downloads never create directories; a missing one ends the command with the
                // navigation status.
                commandResult = goToDirectory(dirName, false);
                if (commandResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                    return;
                }

                List<TerminalFile> ls = null;
                if (currentDirImage == null) {
                    ListCommandResult listResult = listInternal(true, true);
                    if (listResult.getExecutionStatus() != ExecutionStatus.SUCCESS) {
                        commandResult = createCommandResult(listResult.getExecutionStatus(), listResult.getMessage());
                        return;
                    }
                    ls = listResult.getFiles();
                }
                else {
                    ls = new ArrayList<TerminalFile>();
                    for (TerminalFile terminalFile : currentDirImage.values()) {
                        ls.add(terminalFile);
                    }
                }

                TerminalFile tester = new TerminalFile(fileNameToTransfer, false, 0, true, true, true, null);
                // A directory of that name cannot be downloaded.
                if (ls.contains(tester)) {
                    commandResult = createCommandResult(ExecutionStatus.INVALID_FILE_NAME, fileNameToTransfer + " is a directory. It cannot be uploaded.");
                    return;
                }

                // The size comes from the listing; a file absent from it ends the command before
                // any request is sent.
                sizeToTransfer = getFileSize(ls, fileNameToTransfer, null);
                if (sizeToTransfer < 0) {
                    commandResult = createCommandResult(ExecutionStatus.UNKNOWN_FILE_OR_DIR, fileNameToTransfer + " does not exist.");
                    return;
                }
                // An offset past the end fails with UNREACHABLE_OFFSET and an exception, while an
                // offset equal to the size is accepted.
                if (offset > sizeToTransfer) {
                   String label = "The file " + fileNameToTransfer + " is smaller than the requested offset of " + offset + " bytes.";
                   commandResult = createCommandResult(ExecutionStatus.UNREACHABLE_OFFSET, label);
                   throw new NTPT3InvalidInputException(label);
                }
                // A range running past the end becomes a read to the end: size 1000, offset 900
                // and length 200 give length 0.
                if ((offset + length) > sizeToTransfer) {
                    length = 0;
                }

                SentMessage msg = new GetFileMessage(fileNameToTransfer, offset, length,
                        compressionFlag);

                sendMessage(msg);

                // The first reply may already be a data frame, an early COMMAND_END, or a refusal
                // as COMMAND_ACK or INFORMATION; INFORMATION is listed so it comes back here
                // instead of being handled inside receiveMessage.
                ReceivedMessage receivedMessage = receiveMessage(MessageType.DATA_TRANSFER, MessageType.INFORMATION,
                        MessageType.COMMAND_END, MessageType.COMMAND_ACK);

                if (receivedMessage.getMessageType() == MessageType.COMMAND_ACK || receivedMessage.getMessageType() == MessageType.INFORMATION) {
                    CommandAckMessage ack = null;
                    InformationMessage info = null;
                    boolean compressionError = false;

                    // A compression refusal shows up either as an acknowledgement with
                    // UNSUPPORTED_COMPRESSION_METHOD or as information with COMPRESSION_ERROR.
                    if (receivedMessage.getMessageType() == MessageType.COMMAND_ACK) {
                        ack = (CommandAckMessage) receivedMessage;
                        compressionError = (ack.getStatus() == ExecutionStatus.UNSUPPORTED_COMPRESSION_METHOD);
                    }
                    else {
                        info = (InformationMessage) receivedMessage;
                        compressionError = (info.getErrorNumber() == ErrorType.COMPRESSION_ERROR);
                    }

                    if (compressionError) {
                        if (logger.isLoggableFine()) {
                            logger.fine("Compression scheme " + compressionFlag.toString() + " refused by the terminal in getFile for file: " + fileNameToTransfer + ".");
                        }
                        // With NONE refused there is nothing to fall back to.
                        if (compressionFlag == FileCompressionType.NONE) {
                            if (logger.isLoggableFine()) {
                                logger.fine("Compression scheme was NONE!!");
                            }
                            if (ack != null) {
                                throw new NTPT3CompressionRefusedException(ack.getMessage());
                            }
                            throw new NTPT3CompressionRefusedException(info.getErrorLabel());
                        }
                        // One retry without compression; a data frame, COMMAND_END or INFORMATION
                        // reply carries on into the loop below.
                        compressionFlag = FileCompressionType.NONE;
                        if (logger.isLoggableFine()) {
                            logger.fine("Retry with no compression.");
                        }

                        msg = new GetFileMessage(fileNameToTransfer, offset, length, compressionFlag);

                        sendMessage(msg);

                        receivedMessage = receiveMessage(MessageType.DATA_TRANSFER, MessageType.INFORMATION,
                                MessageType.COMMAND_END, MessageType.COMMAND_ACK);

                        // After the retry, a successful acknowledgement is out of place because
                        // data was expected, and a failed one means the download is refused
                        // altogether.
                        if (receivedMessage.getMessageType() == MessageType.COMMAND_ACK) {
                            ack = (CommandAckMessage) receivedMessage;
                            if (ack.getStatus() == ExecutionStatus.SUCCESS) {
                                if (logger.isLoggableFine()) {
                                    logger.fine("Unexpected ACK message in an uncompressed getFile command for file: " + fileNameToTransfer + ".");
                                }
                                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Protocol error. Unexpected ACK message after an uncompressed GetFile message.");
                                throw new NTPT3ProtocolException("Unexpected ACK message in an uncompressed getFile command for file: " + fileNameToTransfer + ".");
                            }
                            else {
                                logger.info("getFile refused by terminal even uncompressed in getFile for file: " + fileNameToTransfer + ". Reason: " + ack.getStatus() + ", Message: " + ack.getMessage());
                                throw new NTPT3CompressionRefusedException(ack.getMessage());
                            }
                        }
                    }
                    else {
                        // No compression issue: a SUCCESS acknowledgement is a protocol error, and
                        // a failed one ends the command with the terminal's status and text.
                        if (ack != null) {
                            if (ack.getStatus() == ExecutionStatus.SUCCESS) {
                                if (logger.isLoggableFine()) {
                                    logger.fine("Unexpected ACK message in a getFile command for file: " + fileNameToTransfer + ".");
                                }
                                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Protocol error. Unexpected ACK message after a GetFile message.");
                                throw new NTPT3ProtocolException("Unexpected ACK message in a getFile command for file: " + fileNameToTransfer + ".");
                            }
                            else {
                                commandResult = createCommandResult(ack.getStatus(), ack.getMessage());
                                if (logger.isLoggableFine()) {
                                    logger.fine("getFile for file " + fileNameToTransfer + " refused by terminal: " + ack.getStatus().toString() + ". Message = " + ack.getMessage());
                                }
                                return;
                            }
                        }
                        // Non-INFO severities throw here and are acknowledged in the catch below.
                        if (info != null) {
                            handleInformationMessage(info);
                        }
                    }
                }

                // From here an abnormal exit makes the finally block send a cancellation to the
                // terminal.
                transferInProgress = true;
                notifyOfStart();
                contentBuffer = new ContentBuffer(sizeToTransfer);

                // The first pass handles the reply already read; later passes poll without
                // blocking, so the abort flag is checked on every pass even when no frame is
                // waiting.
                while (transferInProgress) {
                    if (commandAborted) {
                        handleServerCancellation(fileNameToTransfer, "Cancelled by user.", ErrorType.CANCELLED);

                        // Note : file is kept on the terminal. If desired, it should be deleted by the calling class.
                        return;
                    }

                    if (receivedMessage == null) {
                        receivedMessage = nonBlockingReceiveMessage(MessageType.DATA_TRANSFER, MessageType.INFORMATION, MessageType.COMMAND_END);
                    }

                    if (receivedMessage != null) {
                        switch (receivedMessage.getMessageType()) {
                        case DATA_TRANSFER:
                            // A frame that could not be decompressed has already been cancelled
                            // with the terminal.
                            if (!handleReceivedData(fileNameToTransfer, (DataTransferMessage) receivedMessage)) {
                                return;
                            }
                            break;

                        case INFORMATION:
                            InformationMessage info = (InformationMessage) receivedMessage;
                            handleInformationMessage(info);
                            break;

                        // COMMAND_END is the only normal way out of the loop.
                        case COMMAND_END:
                            transferInProgress = false;
                            break;

                        default:
                        }
                        receivedMessage = null;
                    }
                }

                ExecutionStatus status = ExecutionStatus.SUCCESS;
                String label = "Operation successful";

                // A failed file-level decompression is reported to the terminal in the final
                // acknowledgement as DECOMPRESSION_ERROR.
                if (!wrapupReceivedFile()) {
                    status = ExecutionStatus.DECOMPRESSION_ERROR;
                    label = "Decompression error.";
                }

                // The client acknowledges the whole download, and the result carries the content
                // assembled by wrapupReceivedFile.
                msg = new CommandAckSentMessage(MessageType.GET_FILE, status, label);
                sendMessage(msg);

                commandResult = createCommandResult(status, label);
                return;
            }
            catch (NTPT3InformationMessageException e) {
                // Cleared first so the finally block does not send a cancellation on top of
                // acknowledging the terminal's interruption.
                transferInProgress = false;
                respondToCommandCancellation(e);
                throw e;
            }
            catch (NTPT3ProtocolException e) {
                logger.severe("Protocol error: " + e.getMessage(), e);
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Protocol error: " + e.getMessage());
                closeInternal();
                throw e;
            }
            catch (NTPT3ConnectionClosedException e) {
                logger.info("Connection lost.");
                if (logger.isLoggableFine()) {
                    logger.fine("Connection closed: " + e.getMessage(), e);
                }
                commandResult = createCommandResult(ExecutionStatus.COMMAND_ABORTED, e.getMessage());
                throw e;
            }
            catch (NTPT3CommandTimeoutException e) {
                logger.info("Command timed out.");
                if (logger.isLoggableFine()) {
                    logger.fine("Command getFile timed out: " + e.getMessage(), e);
                }
                commandResult = createCommandResult(ExecutionStatus.COMMAND_ABORTED, "Command timeout.");
                throw e;
            }
            catch (NTPT3Exception e) {
                errorMessage = e.getMessage();
                logger.info(e.getMessage());
                if (logger.isLoggableFine()) {
                    logger.fine("Unplanned NTPT3Exception: " + e.getMessage(), e);
                }
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Protocol error: " + e.getMessage());
                throw e;
            }
            catch (ThreadDeath e) {
                // Thrown into this thread when closeInternal stops it; recorded as COMMAND_ABORTED
                // and not rethrown.
                commandResult = createCommandResult(ExecutionStatus.COMMAND_ABORTED, "Upload aborted.");
            }
            catch (Exception e) { // NOSONAR any unplanned exception must be handled.
                errorMessage = e.getMessage();
                logger.severe("Unexpected exception: " + e.getMessage(), e);
                commandResult = createCommandResult(ExecutionStatus.OTHER_FAILURE, "Protocol error: " + e.getMessage());
                throw new NTPT3Exception(e);
            }
            finally {
                // A download that left the loop abnormally is cancelled with the terminal, which
                // also reads any frames still in flight.
                if (transferInProgress && connectionAlive) {
                    try {
                        handleServerCancellation(fileName, "Abnormal end of the command.", ErrorType.CANCELLED);
                    }
                    catch (Exception e) { // NOSONAR keep the connection up if possible.
                        logger.severe("Unexpected exception: " + e.getMessage(), e);
                        errorMessage = e.getMessage();
                    }
                    transferInProgress = false;
                }
                // Guarantees a GetFileCommandResult: none becomes COMMAND_ABORTED, and any other
                // result type is rebuilt with its status and message, so the cast in the blocking
                // getFile holds.
                if (commandResult == null) {
                    commandResult = createCommandResult(ExecutionStatus.COMMAND_ABORTED, errorMessage);
                }
                else if (!(commandResult instanceof GetFileCommandResult)) {
                    commandResult = createCommandResult(commandResult.getExecutionStatus(), commandResult.getMessage());
                }
                synchronized (dialogLock) {
                    dialogInProgress = false;
                    currentOperation = null;
                }
                commandRunning = false;
                if (logger.isLoggableFine()) {
                    logger.fine("Exiting getFile of file " + fileName + ".");                   
                }
            }
        }

        /**
         * @see com.alnolix.ntpt3.session.NTPT3SessionImpl.FileTransferHandler#createCommandResult
         */
        @Override
        FileTransferCommandResult createCommandResult(ExecutionStatus status, String label) {
            if (logger.isLoggableFinest()) {
                logger.finest("Create GetFileCommandResult: status = " + status + ", message = " + label);
            }

            // content is null until wrapupReceivedFile runs, so earlier results carry no data.
            long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;

            return new GetFileCommandResult(status, label, content, compressionFlag, sizeToTransfer, sentBytes, elapsedTime);
        }

        /**
         * Handles Data transfer message.
         * @param fileNameToTransfer The expected name of the file.
         * @param dataTransferMessage The DataTransferMessage.
         * @return True if the message was handled correctly, False if it was not handled (i.e.
         *         decompression error, file is cancelled, etc).
         * @throws NTPT3Exception If an error occurs.
         */
         boolean handleReceivedData(String fileNameToTransfer, DataTransferMessage dataTransferMessage)
                 throws NTPT3Exception {

            byte[] receivedData = dataTransferMessage.getData();

            // Counted before decompression, so it reflects bytes on the wire.
            sentBytes += receivedData.length;

            // A frame that fails to decompress triggers a cancellation with DECOMPRESSION_ERROR,
            // and false tells the loop to stop.
            if (compressionFlag.isFrameLevelCompression()) {
                try {
                    if (logger.isLoggableFiner()) {
                        logger.finer("Decompressing frame");
                    }
                    receivedData = compressionFlag.decompress(receivedData);
                }
                catch (NTPT3Exception e) {
                    handleServerCancellation(fileNameToTransfer, "Decompression failed.", ErrorType.DECOMPRESSION_ERROR);
                    return false;
                }
            }

            // The offset must lie within the expected size and the frame end must fit in an int;
            // with an expected size of 1000, offset 1000 is accepted and 1001 rejected. A bad
            // offset is a protocol error, which closes the session.
            int dataOffset = dataTransferMessage.getOffset();
            if (dataOffset < 0 || dataOffset > contentBuffer.size
                    || (long) dataOffset + receivedData.length > Integer.MAX_VALUE) {
                throw new NTPT3ProtocolException("Received data at an invalid offset: " + dataOffset
                        + ". Expected size = " + contentBuffer.size + ".");
            }

            contentBuffer.setData(receivedData, dataOffset);
            // Counts decompressed bytes, the unit progress is measured in.
            transferredBytes += receivedData.length;

            notifyOfProgress();

            return true;
        }

        /**
         * Decompresses the received file if needed, and fills the class.content with the
         * received bytes.
         * @return If the wrap up was successfully done or not.
         */
        boolean wrapupReceivedFile() {
            // The content ends at the furthest byte received and, with file-level compression, is
            // decompressed as a whole; a failure leaves content null and returns false.
            content = contentBuffer.getContent();
            if (compressionFlag.isFileLevelCompression()) {
                try {
                    if (logger.isLoggableFiner()) {
                        logger.finer("Decompressing file. old size = " + content.length + " bytes.");
                    }
                    content = compressionFlag.decompress(content);
                    if (logger.isLoggableFiner()) {
                        logger.finer("File decompressed. new size = " + content.length + " bytes.");
                    }
                }
                catch (NTPT3Exception e) {
                    content = null;
                    return false;
                }
            }
            return true;
        }

        @Override
        protected FileTransferCommandResult receiveCancellationAck() throws NTPT3Exception {

            ReceivedMessage receivedMessage;
            FileTransferCommandResult fileTransferCommandResult;

            // After the cancellation the terminal may still be sending: frames are stored,
            // COMMAND_END wraps up the file, and only COMMAND_ACK ends the wait. A terminal
            // interruption is acknowledged and the wait goes on.
            do {
                try {
                    receivedMessage = receiveMessage(MessageType.COMMAND_ACK,
                            MessageType.DATA_TRANSFER, MessageType.COMMAND_END);

                    switch (receivedMessage.getMessageType()) {
                        case DATA_TRANSFER:
                            handleReceivedData(fileName, (DataTransferMessage) receivedMessage);
                            break;
                        case COMMAND_END:
                            wrapupReceivedFile();
                            break;
                        case COMMAND_ACK:
                            CommandAckMessage ack = (CommandAckMessage) receivedMessage;
                            fileTransferCommandResult = createCommandResult(ack.getStatus(), ack.getMessage());
                            return fileTransferCommandResult;
                        default:
                            break;
                        }
                }   catch (NTPT3InformationMessageException e) {
                    respondToCommandCancellation(e);
                }

            } while (true);
        }

        /**
         * This private class allows to process the received byte data and save them
         * progressively in the order they were received.
         */
        private class ContentBuffer {

            /**
             * Grows as frames arrive instead of being allocated at full size; highestReceived is
             * the end of the furthest frame, and size the expected total, raised if frames go
             * beyond it.
             */
            byte[] byteBuffer = null;
            int highestReceived = 0;
            int size = 0;

            /**
             * Constructs a ContentBuffer of the given size.
             * @param size The size of the buffer.
             */
            ContentBuffer(int size) {
                this.size = size;
                byteBuffer = new byte[0];
            }

            /**
             * Sets byte data at the correct offset position in the file.
             * @param data The file part to copy to the Buffer.
             * @param offset The offset where the data must be copied in the buffer.
             */
            void setData(byte[] data, int offset) {
                int temp = offset + data.length;
                // Data beyond the expected size is kept: a warning is logged and the expected size
                // raised.
                if (temp > size) {
                    logger.warning("Received more bytes than expected. Expected = " + size
                            + ". Received = " + temp + ".");
                    size = temp;
                }
                // Grows to the needed end, at least doubling, but not past the expected size: with
                // size 10000 and frames of 4096, the buffer goes 4096, 8192, then min(10000,
                // 16384) = 10000. Gaps left by frames arriving out of order stay zero.
                if (temp > byteBuffer.length) {
                    int newLength = (int) Math.min(size, Math.max(temp, 2L * byteBuffer.length));
                    byte[] newBuffer = new byte[newLength];
                    System.arraycopy(byteBuffer, 0, newBuffer, 0, byteBuffer.length);
                    byteBuffer = newBuffer;
                }

                // A later frame at the same offset overwrites the earlier bytes.
                System.arraycopy(data, 0, byteBuffer, offset, data.length);

                if (temp > highestReceived) {
                    highestReceived = temp;
                }
            }

            /**
             * Returns the Buffer content.
             * @return The content of the buffer.
             */
            byte[] getContent() {
                // Returns the buffer itself when it ends exactly at the furthest byte, otherwise a
                // trimmed copy.
                if (highestReceived == byteBuffer.length) {
                    return byteBuffer;
                }
                else {
                    byte[] result = new byte[highestReceived];
                    System.arraycopy(byteBuffer, 0, result, 0, highestReceived);
                    return result;
                }
            }
        }

    }

    /**
     * This class permits to supervise an asynchronous file transfer.
     */
    public class Supervisor implements FileTransferSupervision {

        private static final long serialVersionUID = 3574673211806904442L;
        /**
         * The handler whose abort, result and progress this object exposes.
         */
        private FileTransferHandler handler = null;

        /**
         * Creates a new Supervisor for a file transfer command execution.
         * @param handler Handler of the command to supervise.
         * @throws NTPT3InvalidInputException If handler is null.
         */
        private Supervisor(FileTransferHandler handler) throws NTPT3InvalidInputException {
            if (handler == null) {
                throw new NTPT3InvalidInputException("The PutFileHandler must be provided.");
            }
            this.handler = handler;
        }

        /**
         * Abort the operation if possible, do nothing if the command already ended or is ending while
         * the abort command is called.
         * @param message A message for the reason of the command cancellation.
         * @return The CommandResult of the abort command or null if the command is already aborted.
         */
        @Override
        public CommandResult abortCommand(String message) {
            // Blocks until the transfer stops, as FileTransferHandler.abort waits for process to
            // end.
            return handler.abort(message);
        }

        /**
         * Provides the CommandResult if the operation is finished.
         * @return The CommandResult, null if the operation is not terminated.
         */
        @Override
        public CommandResult getCommandResult() {
            return handler.getCommandResult();
        }

        /**
         * Returns the progress of the file transfer.
         * @return The percentage value representing the progression of the file transfer.
         */
        @Override
        public int getProgress() {
            return handler.getProgress();
        }

    }

}
