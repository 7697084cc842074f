/*
 * Asks for the list of jobs running on the initiator. The constructor sets only the message type,
 * and getMessageContent writes that 2-byte type followed by a fixed 4-byte zero, whatever the
 * state of the object.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message requesting list of jobs running on initiator
 * </p>
 * 
 * 
 */
public class JobListMessage extends SentMessage {
	public JobListMessage() {
		super();
		setMessageType(MessageType.LIST_JOB);
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Job List (24H)");
		helper.writeInt(getMessageTypeValue(), 2);
		// no specific parameter
		helper.writeInt(0, 4);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "JobList []";
	}
}
