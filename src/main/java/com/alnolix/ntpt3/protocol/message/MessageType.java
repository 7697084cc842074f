package com.alnolix.ntpt3.protocol.message;

/**
 * Enumeration of the NTP/T3 message types. Each message starts with the 2-byte little-endian
 * value of its type.
 */
public enum MessageType {
    /** 00H : end of communication. */
    END_OF_COMM(0x00),
    /** 01H : RKI routing. */
    RKI_ROUTING(0x01),
    /** 10H : identification, sent by the terminal and answered by the server. */
    IDENTIFICATION(0x10),
    /** 11H : identification acknowledgment of the terminal. */
    IDENTIFICATION_ACK(0x11),
    /** 12H : requested applications request. */
    REQUESTED_APPS(0x12),
    /** 13H : requested applications reply. */
    REQUESTED_APPS_REPLY(0x13),
    /** 20H : start of a job. */
    START_JOB(0x20),
    /** 21H : confirmation of a job start. */
    CONFIRM_JOB(0x21),
    /** 22H : update of a job progress or status. */
    UPDATE_JOB(0x22),
    /** 24H : job list request. */
    LIST_JOB(0x24),
    /** 25H : job list reply. */
    LIST_JOB_REPLY(0x25),
    /** 31H : file download request. */
    GET_FILE(0x31),
    /** 32H : file upload request. */
    PUT_FILE(0x32),
    /** 33H : directory listing request. */
    LIST_FILES(0x33),
    /** 34H : file data. */
    DATA_TRANSFER(0x34),
    /** 35H : directory listing reply. */
    LIST_FILES_REPLY(0x35),
    /** 36H : end of the data of a file transfer. */
    COMMAND_END(0x36),
    /** 37H : command acknowledgment. */
    COMMAND_ACK(0x37),
    /** 41H : echo request. */
    ECHO(0x41),
    /** 42H : echo reply. */
    ECHO_REPLY(0x42),
    /** 43H : change of the current directory. */
    CHANGE_DIR(0x43),
    /** 44H : directory creation. */
    CREATE_DIR(0x44),
    /** 45H : current directory request. */
    GET_DIR(0x45),
    /** 46H : current directory reply. */
    GET_DIR_RESULT(0x46),
    /** 47H : directory removal. */
    REMOVE_DIR(0x47),
    /** 52H : disk mount. */
    MOUNT_DISK(0x52),
    /** 54H : message to display or print. */
    SHOW_MESSAGE(0x54),
    /** 55H : package deletion. */
    DELETE_PACKAGE(0x55),
    /** 56H : terminal information request. */
    TERMINAL_INFO(0x56),
    /** 57H : terminal information reply. */
    TERMINAL_INFO_REPLY(0x57),
    /** 58H : key injection request. */
    INJECT_KEY(0x58),
    /** 59H : key injection status. */
    INJECT_KEY_STATUS(0x59),
    /** 61H : file deletion. */
    DELETE_FILE(0x61),
    /** 99H : information message. */
    INFORMATION(0x99);

    /** The value of the type on the wire. */
    private int typeValue;

    /**
     * Constructor.
     * 
     * @param typeValue
     *            the value of the type on the wire.
     */
    private MessageType(int typeValue) {
        this.typeValue = typeValue;
    }

    /**
     * Getter.
     * 
     * @return the value of the type on the wire.
     */
    public int getTypeValue() {
        return this.typeValue;
    }

    /**
     * Provides the message type with the given wire value.
     * 
     * @param typeValue
     *            is the value of the type on the wire.
     * @return the message type whose value is provided in parameter, or null for an unknown value.
     */
    public static MessageType getMessageTypeByValue(int typeValue) {
        for (MessageType val : values()) {
            if (val.getTypeValue() == typeValue) {
                return val;
            }
        }
        return null;
    }
}
