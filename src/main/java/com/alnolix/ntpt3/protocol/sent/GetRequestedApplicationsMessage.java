/*
 * Asks for the supported applications with a message that has no parameters. The public
 * constructor only sets the message type, so getMessageContent builds a payload made of nothing
 * but the 2-byte type value, written through the helper.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message requesting supported applications
 * </p>
 * 
 * 
 */
public class GetRequestedApplicationsMessage extends SentMessage {
	public GetRequestedApplicationsMessage() {
		super();
		setMessageType(MessageType.REQUESTED_APPS);
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Requested Applications (12H)");
		helper.writeInt(getMessageTypeValue(), 2);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "GetRequestedApplications []";
	}
}
