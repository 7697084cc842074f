package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.session.ExecutionStatus;

/**
 * <p>
 * Message sent by terminal to initiator as acknowledgement to a command
 * </p>
 * 
 * 
 */
public class CommandAckSentMessage extends SentMessage {
	/**
	 * Message to be confirmed
	 */
	private MessageType messageTypeToAck = null;
	/**
	 * Result of the command execution
	 */
	private ExecutionStatus status = null;
	/**
	 * Acknowledgment message
	 */
	private String message = null;

	/**
	 * Hidden constructor
	 */
	private CommandAckSentMessage() {
		super();
		setMessageType(MessageType.COMMAND_ACK);
	}

	/**
	 * @param messageTypeToAck
	 *            Message to be confirmed
	 * @param status
	 *            Result of the command execution
	 * @param message
	 *            Error or information message
	 */
	public CommandAckSentMessage(MessageType messageTypeToAck, ExecutionStatus status, String message) {
		this();
		this.messageTypeToAck = messageTypeToAck;
		this.status = status;
		this.message = message;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Command Ack (37H)");
		// Wire order is our type (2 bytes), the acknowledged type (2 bytes), the status code (4
		// bytes), then the message text. The peer reads fields in this order.
		helper.writeInt(getMessageTypeValue(), 2);
		// messageTypeToAck and status are dereferenced here. The constructor accepts null for
		// either, and a null one throws NullPointerException when the content is built.
		helper.writeInt(this.messageTypeToAck.getTypeValue(), 2);
		helper.writeInt(this.status.getCode(), 4);
		helper.writeVariableLengthString(this.message);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		// messageTypeToAck is dereferenced here too, so a null type also makes toString throw.
		return "CommandAckSent [status=" + this.status + ", messageTypeToAck=" + this.messageTypeToAck.toString()
				+ ", message=" + this.message + "]";
	}
}
