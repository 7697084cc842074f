/*
 * Stand-in for a payment terminal. No terminal can be had here, so this plain replacement, written
 * from what the library sends and expects, plays the terminal's side of the NTP/T3 conversation
 * so that the library's calls run end to end. It is not a terminal and not part of the library.
 */
package com.alnolix.ntpt3.standin;

import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.CallMedium;
import com.alnolix.ntpt3.identification.IdentificationResult;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.sent.CommandAckSentMessage;
import com.alnolix.ntpt3.protocol.sent.CommandEndSentMessage;
import com.alnolix.ntpt3.protocol.sent.DataTransferSentMessage;
import com.alnolix.ntpt3.protocol.sent.EchoReplySentMessage;
import com.alnolix.ntpt3.protocol.sent.InformationSentMessage;
import com.alnolix.ntpt3.protocol.sent.RKIRoutingSentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.protocol.util.Utils;
import com.alnolix.ntpt3.session.ExecutionStatus;
import com.alnolix.ntpt3.session.FileCompressionType;
import com.alnolix.ntpt3.session.JobStatus;
import com.alnolix.ntpt3.session.RKIAddress;
import com.alnolix.ntpt3.session.StartJobInfo;
import com.alnolix.ntpt3.session.TerminalInformationType;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * Stand-in for a payment terminal. It calls the server, identifies itself, then answers each
 * message until END_OF_COMM, working for real on a local folder that is its file system. Its
 * identity, devices, services and application ids are the plain defaults below; the public fields
 * may be changed before {@link #run()}.
 */
public class StandInTerminal implements Runnable {

    /** The protocol version of this terminal; a server speaking another one is refused. */
    public String protocolVersion = "0300";
    /** The external memory devices, which MOUNT_DISK mounts as directories of the root. */
    public List<String> externalMemoryDevices = new ArrayList<String>(Arrays.asList("USB1", "SDCARD"));
    /** The key injection services that INJECT_KEY accepts. */
    public List<String> keyInjectionServices = new ArrayList<String>(Arrays.asList("RKI_SERVICE"));
    /** The requested application ids; when empty, REQUESTED_APPS is answered by an INFORMATION message. */
    public List<String> requestedApplications = new ArrayList<String>(Arrays.asList("PAYMENT01", "LOYALTY02"));
    /** The compression types accepted for GET_FILE and PUT_FILE. */
    public Set<FileCompressionType> acceptedCompressions = EnumSet.allOf(FileCompressionType.class);
    /** The texts answered for the terminal information types without a computed answer. */
    public Map<TerminalInformationType, String> informationTexts = new EnumMap<TerminalInformationType, String>(
            TerminalInformationType.class);
    /** The console on which SHOW_MESSAGE texts and notes are printed. */
    public PrintStream console = System.out;
    /** The size of the DATA_TRANSFER frames of GET_FILE. */
    public int frameSize = 1024;

    /** The types of the messages received from the server, in order. */
    public final List<MessageType> received = new CopyOnWriteArrayList<MessageType>();
    /** The return code of the END_OF_COMM received, -1 before. */
    public volatile int endOfCommCode = -1;
    /** The message of the END_OF_COMM received. */
    public volatile String endOfCommMessage = null;

    private final String host;
    private final int port;
    private final Path root;
    /** The current directory, "/" or "/a/b". */
    private String currentDirectory = "/";
    private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();

    private DataInputStream in = null;
    private OutputStream out = null;

    /** A job kept in memory; startJob sets every field. */
    private static class Job {
        String name;
        JobStatus status;
        boolean resumable;
        Calendar lastActivity;
    }

    /**
     * @param host the host of the server to call
     * @param port the port of the server to call
     * @param folder the local folder that is the file system of the terminal, created if missing
     * @throws IOException if the folder cannot be created
     */
    public StandInTerminal(String host, int port, File folder) throws IOException {
        this.host = host;
        this.port = port;
        this.root = Files.createDirectories(folder.toPath()).toRealPath();
        informationTexts.put(TerminalInformationType.APPLICATION_DESCRIPTOR, "PAYMENT01 010203");
        informationTexts.put(TerminalInformationType.POWER_INFO, "MAINS");
    }

    /**
     * Starts the stand-in terminal: StandInTerminal FOLDER [PORT [HOST]], by default port 4000 on
     * localhost.
     * @param args the folder, the port and the host
     * @throws IOException if the folder cannot be created
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: StandInTerminal FOLDER [PORT [HOST]]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 4000;
        String host = args.length > 2 ? args[2] : "localhost";
        new StandInTerminal(host, port, new File(args[0])).run();
    }

    /**
     * Calls the server and holds the conversation until END_OF_COMM or the end of the connection.
     */
    @Override
    public void run() {
        console.println("Stand-in terminal: calling " + host + ":" + port + ", files in " + root);
        try (Socket socket = new Socket(host, port)) {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            if (!identify()) {
                return;
            }
            Message message;
            while ((message = readMessage()) != null) {
                if (message.type == MessageType.END_OF_COMM) {
                    endOfCommCode = message.parser.readInt(1);
                    endOfCommMessage = message.parser.readVariableString();
                    console.println("Stand-in terminal: end of communication " + endOfCommCode);
                    return;
                }
                answer(message.type, message.parser);
            }
        } catch (IOException | NTPT3Exception e) {
            console.println("Stand-in terminal stopped: " + e);
        }
    }

    /**
     * Sends the terminal identification, reads the server's and acknowledges it.
     * @return true if the server is accepted
     */
    private boolean identify() throws IOException, NTPT3Exception {
        MessageBuildingHelper builder = new MessageBuildingHelper("Terminal identification");
        builder.writeInt(MessageType.IDENTIFICATION.getTypeValue(), 2);
        builder.writeFixedLengthString("T300", 4);
        builder.writeFixedLengthString(protocolVersion, 4);
        builder.writeFixedLengthString("STANDIN", 8);
        builder.writeFixedLengthString("1", 1);
        builder.writeFixedLengthString("CONTRACT-0001", 16);
        builder.writeFixedLengthString("LOC00100", 8);
        builder.writeFixedLengthString("PN000042", 8);
        builder.writeFixedLengthString("SN123456", 8);
        writeFrame(builder.getBuiltMessage());

        Message message = readMessage();
        if (message == null) {
            return false;
        }
        MessageParsingHelper parser = message.parser;
        parser.readString(3);
        String serverProtocolVersion = parser.readString(4);
        parser.readString(8);
        parser.readString(4);
        String serverId = parser.readString(8).trim();

        IdentificationResult result = IdentificationResult.ACCEPTED;
        if (serverId.isEmpty()) {
            result = IdentificationResult.SERVER_ID_NOT_ACCEPTED;
        } else if (!protocolVersion.equals(serverProtocolVersion)) {
            result = IdentificationResult.UNSUPPORTED_PROTOCOL_VERSION;
        }
        builder = new MessageBuildingHelper("Terminal identification ack");
        builder.writeInt(MessageType.IDENTIFICATION_ACK.getTypeValue(), 2);
        builder.writeInt(result.getCode(), 2);
        builder.writeFixedLengthString("PAYMENT01", 10);
        builder.writeFixedLengthString("010203", 6);
        builder.writeInt(NTPT3SessionInformation.DOWNLOAD_AUTHORIZED | NTPT3SessionInformation.DIAGNOSTIC_AUTHORIZED
                | NTPT3SessionInformation.PARAMETER_AUTHORIZED | NTPT3SessionInformation.RKI_AUTHORIZED, 4);
        builder.writeInt(CallMedium.ETHERNET_NATIVE.getCode(), 1);
        writeFrame(builder.getBuiltMessage());
        return result == IdentificationResult.ACCEPTED;
    }

    /**
     * Answers a message of the server.
     */
    private void answer(MessageType type, MessageParsingHelper parser) throws IOException, NTPT3Exception {
        if (type == null) {
            console.println("Stand-in terminal: message of unknown type ignored.");
            return;
        }
        switch (type) {
        case GET_DIR:
            MessageBuildingHelper builder = start(MessageType.GET_DIR_RESULT);
            builder.writeVariableLengthString(currentDirectory);
            writeFrame(builder.getBuiltMessage());
            break;
        case CHANGE_DIR:
            changeDirectory(parser.readVariableString());
            break;
        case CREATE_DIR:
            makeDirectory(parser.readVariableString());
            break;
        case REMOVE_DIR:
            Path dir = resolve(parser.readVariableString());
            ack(type, dir == null || dir.equals(root) ? ExecutionStatus.INVALID_FILE_NAME
                    : !Files.isDirectory(dir) ? ExecutionStatus.UNKNOWN_FILE_OR_DIR : delete(dir));
            break;
        case DELETE_FILE:
            Path file = resolve(parser.readVariableString());
            ack(type, file == null || file.equals(root) ? ExecutionStatus.INVALID_FILE_NAME
                    : !Files.exists(file) ? ExecutionStatus.UNKNOWN_FILE_OR_DIR : delete(file));
            break;
        case LIST_FILES:
            int scope = parser.readByte();
            listFiles(parser.readVariableString(), (scope & 1) != 0, (scope & 2) != 0);
            break;
        case MOUNT_DISK:
            String disk = parser.readVariableString();
            if (externalMemoryDevices.contains(disk)) {
                Files.createDirectories(root.resolve(disk));
                ack(type, ExecutionStatus.SUCCESS);
            } else {
                ack(type, ExecutionStatus.UNKOWN_DISK);
            }
            break;
        case START_JOB:
            startJob(parser.readVariableString(), parser.readVariableString());
            break;
        case UPDATE_JOB:
            updateJob(parser.readVariableString(), parser.readByte(), parser.readVariableString());
            break;
        case LIST_JOB:
            listJobs();
            break;
        case GET_FILE:
            getFile(parser.readVariableString(), parser.readInt(4), parser.readInt(4),
                    FileCompressionType.getFileCompressionTypeByCode(parser.readInt(1)));
            break;
        case PUT_FILE:
            putFile(parser.readVariableString(), parser.readString(19), parser.readInt(4),
                    FileCompressionType.getFileCompressionTypeByCode(parser.readInt(1)));
            break;
        case TERMINAL_INFO:
            terminalInformation(TerminalInformationType.getTerminalInformationTypeByCode(parser.readInt(1)));
            break;
        case SHOW_MESSAGE:
            boolean display = "1".equals(parser.readString(1));
            byte[] text = parser.readVariableBinary();
            console.println((display ? "DISPLAY: " : "PRINT: ")
                    + (text == null ? "" : new String(text, StandardCharsets.UTF_8)));
            ack(type, ExecutionStatus.SUCCESS);
            break;
        case DELETE_PACKAGE:
            Path pack = resolve("/packages/" + parser.readVariableString());
            ack(type, pack != null && Files.isRegularFile(pack) ? delete(pack) : ExecutionStatus.UNKNOWN_PACKAGE);
            break;
        case ECHO:
            send(new EchoReplySentMessage(parser.readInt(4)));
            break;
        case REQUESTED_APPS:
            requestedApplications();
            break;
        case INJECT_KEY:
            String service = parser.readVariableString();
            parser.readInt(1);
            String jobId = parser.readVariableString();
            if (keyInjectionServices.contains(service)) {
                send(new RKIRoutingSentMessage(RKIAddress.TERMINAL_THUNDER.getCode(), RKIAddress.RKMS.getCode(),
                        ("KEY REQUEST " + jobId).getBytes(StandardCharsets.UTF_8)));
            } else {
                injectKeyStatus(ExecutionStatus.UNSUPPORTED_REQUEST_ARGUMENT, 1, "Unknown service " + service + ".");
            }
            break;
        case RKI_ROUTING:
            parser.readInt(2);
            byte[] payload = parser.readVariableBinary();
            injectKeyStatus(ExecutionStatus.SUCCESS, 0,
                    "Received " + (payload == null ? 0 : payload.length) + " bytes.");
            break;
        case INFORMATION:
            console.println("Stand-in terminal: information from the server: "
                    + InterruptionType.getInterruptionTypeByCode(parser.readInt(1)) + " "
                    + ErrorType.getErrorTypeByCode(parser.readInt(2)) + " " + parser.readVariableString());
            break;
        case COMMAND_ACK:
            break;
        default:
            ack(type, ExecutionStatus.UNSUPPORTED_REQUEST_TYPE);
        }
    }

    /**
     * Resolves a path from the current directory, or from the root when it starts with "/".
     * @return the local path, or null when it leads out of the folder
     */
    private Path resolve(String path) {
        if (path == null) {
            path = "";
        }
        Path base = path.startsWith("/") ? root : root.resolve(currentDirectory.substring(1));
        Path result = base.resolve(path.replaceFirst("^/+", "")).normalize();
        return result.startsWith(root) ? result : null;
    }

    private void changeDirectory(String path) throws IOException, NTPT3Exception {
        Path dir = resolve(path);
        if (dir == null) {
            ack(MessageType.CHANGE_DIR, ExecutionStatus.INVALID_FILE_NAME);
        } else if (!Files.isDirectory(dir)) {
            ack(MessageType.CHANGE_DIR, ExecutionStatus.UNKNOWN_FILE_OR_DIR);
        } else {
            currentDirectory = "/" + root.relativize(dir).toString().replace(File.separatorChar, '/');
            ack(MessageType.CHANGE_DIR, ExecutionStatus.SUCCESS);
        }
    }

    private void makeDirectory(String path) throws IOException, NTPT3Exception {
        Path dir = resolve(path);
        ExecutionStatus status = ExecutionStatus.SUCCESS;
        if (dir == null) {
            status = ExecutionStatus.INVALID_FILE_NAME;
        } else if (Files.exists(dir)) {
            status = ExecutionStatus.NO_OVERWRITE;
        } else if (!Files.isDirectory(dir.getParent())) {
            status = ExecutionStatus.UNKNOWN_FILE_OR_DIR;
        } else {
            Files.createDirectory(dir);
        }
        ack(MessageType.CREATE_DIR, status);
    }

    /** Deletes a file or an empty directory. */
    private ExecutionStatus delete(Path path) {
        try {
            Files.delete(path);
            return ExecutionStatus.SUCCESS;
        } catch (DirectoryNotEmptyException e) {
            return ExecutionStatus.DELETION_REFUSED;
        } catch (IOException e) {
            return ExecutionStatus.WRITE_ACCESS_DENIED;
        }
    }

    private void listFiles(String path, boolean files, boolean directories) throws IOException, NTPT3Exception {
        Path dir = resolve(path);
        List<File> entries = new ArrayList<File>();
        ExecutionStatus status = ExecutionStatus.UNKNOWN_FILE_OR_DIR;
        if (dir != null && Files.isDirectory(dir)) {
            status = ExecutionStatus.SUCCESS;
            try (Stream<Path> list = Files.list(dir)) {
                list.sorted().map(Path::toFile).filter(f -> f.isFile() ? files : directories).forEach(entries::add);
            }
        }
        MessageBuildingHelper builder = start(MessageType.LIST_FILES_REPLY);
        builder.writeInt(status.getCode(), 1);
        builder.writeInt(entries.size(), 4);
        for (File entry : entries) {
            builder.writeVariableLengthString(entry.getName());
            builder.writeInt(entry.isFile() ? 1 : 0, 1);
            builder.writeInt(entry.isFile() ? (int) entry.length() : 0, 4);
            builder.writeInt((entry.canRead() ? 1 : 0) | (entry.canWrite() ? 2 : 0) | (entry.canExecute() ? 4 : 0), 1);
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(entry.lastModified());
            builder.writeFixedLengthString(Utils.formatDateTime(date), 19);
        }
        writeFrame(builder.getBuiltMessage());
    }

    private void startJob(String jobId, String jobName) throws IOException, NTPT3Exception {
        StartJobInfo info = StartJobInfo.NEW_JOB;
        String message = "Job " + jobId + " started.";
        for (Map.Entry<String, Job> entry : jobs.entrySet()) {
            if (!entry.getKey().equals(jobId) && entry.getValue().status == JobStatus.LOADING) {
                info = StartJobInfo.ERROR;
                message = "Job " + entry.getKey() + " is loading.";
            }
        }
        if (info != StartJobInfo.ERROR) {
            Job job = jobs.get(jobId);
            if (job != null && job.resumable) {
                info = StartJobInfo.RESUME_JOB;
                message = "Job " + jobId + " resumed.";
            } else {
                job = new Job();
                jobs.put(jobId, job);
            }
            job.name = jobName;
            job.status = JobStatus.LOADING;
            job.resumable = false;
            job.lastActivity = Calendar.getInstance();
        }
        MessageBuildingHelper builder = start(MessageType.CONFIRM_JOB);
        builder.writeInt(info.getCode(), 1);
        builder.writeVariableLengthString(message);
        writeFrame(builder.getBuiltMessage());
    }

    /**
     * Updates a job: a progress (marker 1), or a status (marker 0): "0" commit, "1" suspend,
     * "2" cancel, "3" delay. A job that ends takes the terminal back to its root directory.
     */
    private void updateJob(String jobId, byte marker, String value) throws IOException, NTPT3Exception {
        Job job = jobs.get(jobId);
        ExecutionStatus status = ExecutionStatus.SUCCESS;
        if (job == null) {
            status = ExecutionStatus.JOB_UPDATE_REFUSED;
        } else if (marker == 1) {
            job.lastActivity = Calendar.getInstance();
        } else if ("2".equals(value)) {
            jobs.remove(jobId);
        } else if ("0".equals(value) || "1".equals(value) || "3".equals(value)) {
            job.status = JobStatus.UNLOADED;
            job.resumable = !"0".equals(value);
            job.lastActivity = Calendar.getInstance();
            currentDirectory = "/";
        } else {
            status = ExecutionStatus.UNSUPPORTED_REQUEST_ARGUMENT;
        }
        ack(MessageType.UPDATE_JOB, status);
    }

    private void listJobs() throws IOException, NTPT3Exception {
        MessageBuildingHelper builder = start(MessageType.LIST_JOB_REPLY);
        builder.writeInt(ExecutionStatus.SUCCESS.getCode(), 1);
        builder.writeInt(jobs.size(), 1);
        for (Map.Entry<String, Job> entry : jobs.entrySet()) {
            builder.writeVariableLengthString(entry.getKey());
            builder.writeVariableLengthString(entry.getValue().name);
            builder.writeInt(entry.getValue().status.getCode(), 1);
            builder.writeFixedLengthString(
                    String.format("%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS%1$tz", entry.getValue().lastActivity), 24);
        }
        writeFrame(builder.getBuiltMessage());
    }

    /**
     * Sends a file, from the offset to the length (0: to the end), in DATA_TRANSFER frames whose
     * offsets are positions in the file, or in the gzipped part with GZIP_FILE, then COMMAND_END.
     */
    private void getFile(String name, int offset, int length, FileCompressionType compression)
            throws IOException, NTPT3Exception {
        Path file = resolve(name);
        ExecutionStatus refusal = refusedCompression(compression) ? ExecutionStatus.UNSUPPORTED_COMPRESSION_METHOD
                : file == null ? ExecutionStatus.INVALID_FILE_NAME
                : !Files.isRegularFile(file) ? ExecutionStatus.UNKNOWN_FILE_OR_DIR
                : offset < 0 || offset > Files.size(file) ? ExecutionStatus.UNREACHABLE_OFFSET : null;
        if (refusal != null) {
            ack(MessageType.GET_FILE, refusal);
            return;
        }
        byte[] content = Files.readAllBytes(file);
        int end = length <= 0 ? content.length : Math.min(content.length, offset + length);
        byte[] data = Arrays.copyOfRange(content, offset, end);
        int base = offset;
        if (compression.isFileLevelCompression()) {
            data = compression.compress(data);
            base = 0;
        }
        for (int position = 0; position < data.length; position += frameSize) {
            if (in.available() > 0 && serverInterrupted()) {
                return;
            }
            byte[] frame = Arrays.copyOfRange(data, position, Math.min(data.length, position + frameSize));
            if (compression.isFrameLevelCompression()) {
                frame = compression.compress(frame);
            }
            send(new DataTransferSentMessage(base + position, frame));
        }
        send(new CommandEndSentMessage(false));
        serverInterrupted();
    }

    private boolean refusedCompression(FileCompressionType compression) {
        return compression == null || !acceptedCompressions.contains(compression);
    }

    /**
     * Reads the server's message during or at the end of a transfer: an INFORMATION message
     * stops the transfer and is acknowledged.
     * @return true if the server stopped the transfer
     */
    private boolean serverInterrupted() throws IOException, NTPT3Exception {
        Message message = readMessage();
        if (message == null) {
            return true;
        }
        if (message.type == MessageType.INFORMATION) {
            ack(MessageType.INFORMATION, ExecutionStatus.SUCCESS);
            return true;
        }
        return false;
    }

    /**
     * Receives a file: each DATA_TRANSFER frame is written at its offset until COMMAND_END, or
     * until an INFORMATION message of the server stops the transfer. The file then takes the date
     * of the request.
     */
    private void putFile(String name, String date, int size, FileCompressionType compression)
            throws IOException, NTPT3Exception {
        Path file = resolve(name);
        ExecutionStatus status = refusedCompression(compression) ? ExecutionStatus.UNSUPPORTED_COMPRESSION_METHOD
                : file == null || Files.isDirectory(file) ? ExecutionStatus.INVALID_FILE_NAME
                : !Files.isDirectory(file.getParent()) ? ExecutionStatus.UNKNOWN_FILE_OR_DIR : ExecutionStatus.SUCCESS;
        ack(MessageType.PUT_FILE, status);
        if (status != ExecutionStatus.SUCCESS) {
            return;
        }
        try (RandomAccessFile output = new RandomAccessFile(file.toFile(), "rw")) {
            Message message;
            while ((message = readMessage()) != null) {
                MessageParsingHelper parser = message.parser;
                MessageType type = message.type;
                if (type == MessageType.DATA_TRANSFER) {
                    output.seek(parser.readInt(4));
                    byte[] data = parser.readVariableBinary();
                    if (data != null) {
                        output.write(compression.isFrameLevelCompression() ? compression.decompress(data) : data);
                    }
                } else if (type == MessageType.ECHO) {
                    send(new EchoReplySentMessage(parser.readInt(4)));
                } else if (type == MessageType.INFORMATION || type == MessageType.COMMAND_END) {
                    long written = output.length();
                    output.close();
                    file.toFile().setLastModified(Utils.parseCalendarDate(date).getTimeInMillis());
                    ack(type == MessageType.INFORMATION ? type : MessageType.PUT_FILE,
                            type == MessageType.INFORMATION || written >= size ? ExecutionStatus.SUCCESS
                                    : ExecutionStatus.INCOMPLETE_FILE);
                    return;
                }
            }
        }
    }

    private void terminalInformation(TerminalInformationType type) throws IOException, NTPT3Exception {
        MessageBuildingHelper response = new MessageBuildingHelper("Terminal information");
        ExecutionStatus status = ExecutionStatus.SUCCESS;
        if (type == TerminalInformationType.MEMORY_INFO) {
            response.writeVariableLengthBinary(littleEndian(root.toFile().getTotalSpace()));
            response.writeVariableLengthBinary(littleEndian(root.toFile().getFreeSpace()));
        } else if (type == TerminalInformationType.EXTERNAL_MEMORY_DEVICES
                || type == TerminalInformationType.INJECTION_SERVICE) {
            List<String> list = type == TerminalInformationType.INJECTION_SERVICE ? keyInjectionServices
                    : externalMemoryDevices;
            response.writeInt(list.size(), 1);
            for (String value : list) {
                response.writeVariableLengthString(value);
            }
        } else if (type == TerminalInformationType.DATE_TIME_INFO) {
            response.writeBytes(Utils.formatDateTime(Calendar.getInstance()).getBytes(StandardCharsets.UTF_8));
        } else if (informationTexts.containsKey(type)) {
            response.writeBytes(informationTexts.get(type).getBytes(StandardCharsets.UTF_8));
        } else {
            status = ExecutionStatus.UNSUPPORTED_REQUEST_TYPE;
        }
        MessageBuildingHelper builder = start(MessageType.TERMINAL_INFO_REPLY);
        builder.writeInt(status.getCode(), 1);
        builder.writeVariableLengthBinary(response.getBuiltMessage());
        writeFrame(builder.getBuiltMessage());
    }

    private static byte[] littleEndian(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }

    private void requestedApplications() throws IOException, NTPT3Exception {
        if (requestedApplications.isEmpty()) {
            send(new InformationSentMessage(InterruptionType.INFO, ErrorType.MESSAGE, "No requested application."));
            return;
        }
        MessageBuildingHelper builder = start(MessageType.REQUESTED_APPS_REPLY);
        builder.writeInt(ExecutionStatus.SUCCESS.getCode(), 1);
        builder.writeInt(requestedApplications.size(), 1);
        for (String id : requestedApplications) {
            builder.writeVariableLengthString(id);
        }
        writeFrame(builder.getBuiltMessage());
    }

    private void injectKeyStatus(ExecutionStatus status, int injectionStatus, String details)
            throws IOException, NTPT3Exception {
        MessageBuildingHelper builder = start(MessageType.INJECT_KEY_STATUS);
        builder.writeInt(status.getCode(), 1);
        builder.writeInt(injectionStatus, 4);
        builder.writeVariableLengthString(details);
        writeFrame(builder.getBuiltMessage());
    }

    private static MessageBuildingHelper start(MessageType type) throws NTPT3Exception {
        MessageBuildingHelper builder = new MessageBuildingHelper(type.toString());
        builder.writeInt(type.getTypeValue(), 2);
        return builder;
    }

    private void ack(MessageType type, ExecutionStatus status) throws IOException, NTPT3Exception {
        send(new CommandAckSentMessage(type, status, status == ExecutionStatus.SUCCESS ? null : status.toString()));
    }

    private void send(SentMessage message) throws IOException, NTPT3Exception {
        writeFrame(message.getMessageContent());
    }

    /** Writes a frame: a 4-byte little-endian length, then the body. */
    private void writeFrame(byte[] body) throws IOException, NTPT3Exception {
        MessageBuildingHelper frame = new MessageBuildingHelper("frame");
        frame.writeInt(body.length, 4);
        frame.writeBytes(body);
        out.write(frame.getBuiltMessage());
        out.flush();
    }

    /** A message of the server: its type, and a parser past the type. */
    private static class Message {
        MessageType type;
        MessageParsingHelper parser;
    }

    /**
     * Reads a message of the server, a 4-byte little-endian length then the body, and records its
     * type; returns null at the end of the connection.
     */
    private Message readMessage() throws IOException, NTPT3Exception {
        byte[] header = new byte[4];
        try {
            in.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        byte[] frame = new byte[new MessageParsingHelper(header, "frame").readInt(4)];
        in.readFully(frame);
        Message message = new Message();
        message.parser = new MessageParsingHelper(frame, "server message");
        message.type = MessageType.getMessageTypeByValue(message.parser.readInt(2));
        received.add(message.type);
        return message;
    }
}
