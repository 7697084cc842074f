package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Message sent by terminal to notify its end of reception of a command.
 * </p>
 * 
 * 
 */
public class CommandEndSentMessage extends SentMessage {
	/**
	 * <code>true</code> in case of abort.
	 */
	private boolean isCommandAborted = false;

	/**
	 * Hidden constructor
	 */
	private CommandEndSentMessage() {
		super();
		setMessageType(MessageType.COMMAND_END);
	}

	/**
	 * @param isAborted
	 *            <code>true</code> in case of abort.
	 * @throws NTPT3InvalidInputException
	 *             In case of invalid input error
	 */
	public CommandEndSentMessage(boolean isAborted) throws NTPT3InvalidInputException {
		this();
		this.isCommandAborted = isAborted;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Command End (36H)");
		// The body is the 2-byte type followed by one 4-byte field.
		helper.writeInt(getMessageTypeValue(), 2);
		// The abort flag is sent as a 4-byte integer: 1 when the command was aborted and 0 when it
		// ended normally.
		if (this.isCommandAborted) {
			helper.writeInt(1, 4);
		} else {
			helper.writeInt(0, 4);
		}
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "CommandEndSent [isCommandAborted=" + this.isCommandAborted + "]";
	}
}
