/*
 * Requests one kind of terminal information, with an optional argument. The private constructor
 * sets the message type, and the public one stores both values unchanged. getMessageContent writes
 * the 2-byte type, the information type code as one byte, then the argument as a variable-length
 * string.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.session.TerminalInformationType;

/**
 * <p>
 * Terminal message requesting terminal information
 * </p>
 * 
 * 
 */
public class GetTerminalInfoMessage extends SentMessage {
	/**
	 * Information type
	 */
	private TerminalInformationType type = null;
	/**
	 * Optional argument
	 */
	private String argument = null;

	/**
	 * Hidden constructor
	 */
	private GetTerminalInfoMessage() {
		super();
		setMessageType(MessageType.TERMINAL_INFO);
	}

	/**
	 * @param type
	 *            Information type
	 * @param argument
	 *            Optional argument
	 */
	public GetTerminalInfoMessage(TerminalInformationType type, String argument) {
		this();
		this.type = type;
		this.argument = argument;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Terminal info (56H)");
		helper.writeInt(getMessageTypeValue(), 2);
		// getCode() is called on type here, so content can only be built when a type was supplied,
		// and its code is written into a single byte.
		helper.writeInt(this.type.getCode(), 1);
		helper.writeVariableLengthString(this.argument);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "GetTerminalInfoMessage [type=" + this.type + ", argument=" + this.argument + "]";
	}
}
