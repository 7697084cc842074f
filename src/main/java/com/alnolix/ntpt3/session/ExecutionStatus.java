package com.alnolix.ntpt3.session;

/**
 *
 * This enum represents the execution status of a command.
 * @see CommandResult description of the command execution result
 */
public enum ExecutionStatus {

    /**
     * This enum represents the status of a suspended command.
     */
    SUSPENDED(-1),

    /**
     * The command completed with a full success.
     */
    SUCCESS(0),

    /**
     * The command has been cancelled without being completed.
     */
    COMMAND_ABORTED(1),

    /**
     * The last received file signature was invalid.
     */
    INVALID_SIGNATURE(19),

    /**
     * A fatal error occurred during the file transfer. Currently, this error will most likely occur when the bytes received when uploading a
     * file can not be correctly stored (for example in case of low space).
     */
    INCOMPLETE_FILE(2),

    /**
     * This status code can be returned by a file transfer command to indicate a read access to the file has been denied on the terminal side.
     */
    READ_ACCESS_DENIED(3),

    /**
     * This status code can be returned by a file transfer command to indicate a write access to the file has been denied on the terminal side.
     */
    WRITE_ACCESS_DENIED(4),

    /**
     * This status code can be returned by various commands to indicate that a referenced file or directory does not exist on the distant side.
     */
    UNKNOWN_FILE_OR_DIR(5),

    /**
     * This status code can be returned by a file transfer command to indicate the distant side does not support the demanded compression
     * algorithm. The file transfer can be retried with a simpler compression scheme, or with no file compression at all.
     */
    UNSUPPORTED_COMPRESSION_METHOD(6),

    /**
     * This status code can be returned by a file transfer command to indicate some error occurred during decompression.
     */
    DECOMPRESSION_ERROR(7),

    /**
     * This status code can be returned by various commands to indicate that the referenced file name is invalid.
     */
    INVALID_FILE_NAME(8),

    /**
     * This status code can be returned by a file transfer command to indicate the command failed because some local file would have to be
     * overwritten . Use can re-try with the forceOverwrite flag set to true for example.
     */
    NO_OVERWRITE(9),

    /**
     * This status code can be returned by a file transfer command to indicate the update of the referenced job is refused by the distant terminal.
     */
    JOB_UPDATE_REFUSED(10),

    /**
     * This status code can be returned by a file transfer command to indicate the referenced disk does not exist on the distant side. *
     */
    UNKOWN_DISK(12),

    /**
     * This status code can be returned by a file transfer command to indicate the referenced disk can not be reached on the distant side. *
     */
    UNREACHABLE_DISK(13),

    /**
     * This status code can be returned by a file transfer command to indicate the referenced package does not exist in the referenced job on
     * the distant side.
     */
    UNKNOWN_PACKAGE(14),

    /**
     * This status code can be returned by a file transfer command to indicate the deletion of the referenced package in the referenced job on
     * the distant side failed.
     */

    DELETION_REFUSED(15),

    /**
     * This status code can be returned by a file transfer command to indicate file display on the distant side failed.
     */
    DISPLAY_FAILED(16),

    /**
     * This status code can be returned by a file transfer command to indicate file printout on the distant side failed.
     */
    PRINT_FAILED(17),

    /**
     * On file reception, this status code can be returned by a file transfer command if the file signature is valid, but file activation is
     * delayed awaiting background operation completion. You can repeat the command later on to check activation operation status. On file
     * sending, this status code means that you must repeat the sending command later on, for example using the offset argument of the sending
     * command to transfer only remaining bytes.
     */
    PROCESSING_DELAYED(18),

    /**
     * This status code can be returned by a file transfer command to indicate a transfer is initiated using an unreachable offset in the
     * distant file. This may happen if you try to transfer the message following the distant agent reception. If the reception is finished (the
     * distant agent informed you the file is fully received) you can use a future offset to know the final size of the file.
     */
    UNREACHABLE_OFFSET(20),

    /**
     * This status code can be returned by a file transfer command to indicate you requested a reading past the end of file. The
     * transfer session for sending or receiving message files may not be available. Retry later on or check end of file using SendFile
     * offset/length arguments.
     */
    UNREACHABLE_LENGTH(21),

    /**
     * This status code can be returned to indicate the server requested information is not available. It should be a temporary information,
     * so that the server should try later on.
     */
    INFORMATION_NOT_AVAILABLE(31),

    /**
     * This status code can be returned to indicate the server requested command is not known by the client.
     */
    UNSUPPORTED_REQUEST_TYPE(32),

    /**
     * This status code can be returned when the server requested command is known by the client, but with client not able to handle these
     * arguments.
     */
    UNSUPPORTED_REQUEST_ARGUMENT(33),

    /**
     * This status code can be returned to indicate the command has been routed to another target object.
     *
     * @see InjectKeyCommandResult#getSourceAddress()
     * @see InjectKeyCommandResult#getDestinationAddress()
     * @see InjectKeyCommandResult#getPayload()
     */
    ROUTING(100),

    /**
     * This status code represents any problem not above referenced.
     */
    OTHER_FAILURE(99);

    /**
     * SUSPENDED is the only negative code, and SUCCESS is 0. Every other status has a positive
     * code, ROUTING (100) being the largest.
     */
    private int code = 0;

    /**
     * Codes must stay unique. getExecutionStatusByCode returns the first match in declaration
     * order, so a duplicate code would hide the later constant.
     */
    ExecutionStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Matching goes by code, not ordinal, because the declaration order differs from code order
     * (INVALID_SIGNATURE, 19, is declared before INCOMPLETE_FILE, 2). The defined codes are -1 to
     * 10, 12 to 21, 31 to 33, 99 and 100. Code 11, codes 22 to 30, codes 34 to 98 and anything
     * else are not defined.
     */
    public static ExecutionStatus getExecutionStatusByCode(int code) {
        for (ExecutionStatus val : ExecutionStatus.values()) {
            if (val.getCode() == code) {
                return val;
            }
        }

        // An undefined code gives null, not OTHER_FAILURE. Check for null before switching on the
        // result, since a switch on null throws NullPointerException.
        return null;
    }
}
