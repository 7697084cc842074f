package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Initiator message used to test a NTPT3 connection
 * </p>
 * 
 * 
 */
public class EchoMessage extends SentMessage {
	/**
	 * Echo sequence ID
	 */
	private int sequenceId = 0;

	/**
	 * Hidden constructor
	 */
	private EchoMessage() {
		super();
		setMessageType(MessageType.ECHO);
	}

	/**
	 * @param sequenceId
	 *            Echo sequence ID
	 * @throws NTPT3InvalidInputException
	 *             In case of invalid argument
	 */
	public EchoMessage(int sequenceId) throws NTPT3InvalidInputException {
		this();
		this.sequenceId = sequenceId;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Echo (41H)");
		// The layout is the 2-byte type followed by the sequence ID in 4 bytes.
		// EchoReplySentMessage writes the same layout, so an ID round-trips unchanged between the
		// two.
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeInt(this.sequenceId, 4);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "Echo [sequenceId=" + this.sequenceId + "]";
	}
}
