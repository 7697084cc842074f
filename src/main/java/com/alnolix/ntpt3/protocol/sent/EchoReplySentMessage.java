package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message used as an echo reply to test connection
 * </p>
 * 
 * 
 */
public class EchoReplySentMessage extends SentMessage {
	/**
	 * Echo sequence ID
	 */
	private int sequenceId = 0;

	/**
	 * Hidden constructor
	 */
	private EchoReplySentMessage() {
		super();
		setMessageType(MessageType.ECHO_REPLY);
	}

	/**
	 * @param sequenceId
	 *            Echo sequence ID
	 * @throws NTPT3InvalidInputException
	 *             In case of invalid argument.
	 */
	public EchoReplySentMessage(int sequenceId) throws NTPT3InvalidInputException {
		this();
		this.sequenceId = sequenceId;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Echo reply (42H)");
		// The layout matches EchoMessage: the 2-byte type and a 4-byte sequence ID. A reply built
		// with the received ID therefore carries that value back exactly.
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeInt(this.sequenceId, 4);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "EchoReply [sequenceId=" + this.sequenceId + "]";
	}
}
