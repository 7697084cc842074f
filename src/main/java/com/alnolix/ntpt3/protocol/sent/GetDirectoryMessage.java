/*
 * Asks the initiator for the current directory with a message that carries no fields of its own.
 * The constructor only sets the message type, so getMessageContent produces nothing but that
 * 2-byte type through the helper.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message requesting current directory
 * </p>
 * 
 * 
 */
public class GetDirectoryMessage extends SentMessage {

	public GetDirectoryMessage() {
		super();
		setMessageType(MessageType.GET_DIR);
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Get Dir (45H)");
		helper.writeInt(getMessageTypeValue(), 2);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "GetDirectory []";
	}
}
