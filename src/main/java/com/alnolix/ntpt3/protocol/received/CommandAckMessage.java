package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.session.ExecutionStatus;

/**
 * Acknowledgment of a command by the terminal, carrying the execution status of the command.
 *
 */
public class CommandAckMessage extends ReceivedMessage {
    private MessageType messageTypeToAck = null;
    private ExecutionStatus status = null;
    private String message = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public CommandAckMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Command Ack (37H)");

        // Layout: 2-byte type, 2-byte acknowledged type, 4-byte status code, then the message.
        setMessageTypeValue(parser.readInt(2));
        messageTypeToAck = MessageType.getMessageTypeByValue(parser.readInt(2));
        status = ExecutionStatus.getExecutionStatusByCode(parser.readInt(4));
        message = parser.readVariableString();
    }

    /**
     * @return the execution status of the acknowledged command.
     */
    public ExecutionStatus getStatus() {
        return status;
    }

    /**
     * @return the error or information message of the terminal.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CommandAck [status=" + status + ", messageTypeToAck=" + messageTypeToAck + ", message=" + message + "]";
    }
}
