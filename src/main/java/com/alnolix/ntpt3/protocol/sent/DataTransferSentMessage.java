/*
 * Carries a chunk of file data and its offset to the initiator. The constructor runs the private
 * one to set the message type and stores both values unchanged. getMessageContent writes the
 * 2-byte type, the offset as 4 bytes and the data as variable-length binary, in that fixed order.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message sending file data to initiator
 * </p>
 * 
 *
 */
public class DataTransferSentMessage extends SentMessage {
	/**
	 * Data offset
	 */
	private int offset = 0;
	/**
	 * File data
	 */
	private byte[] data = null;

	/**
	 * Hidden constructor
	 */
	private DataTransferSentMessage() {
		super();
		setMessageType(MessageType.DATA_TRANSFER);
	}

	/**
	 * @param offset
	 *            Data offset
	 * @param data
	 *            File data
	 */
	public DataTransferSentMessage(int offset, byte[] data) {
		this();
		this.offset = offset;
		this.data = data;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Data transfer (34H)");
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeInt(this.offset, 4);
		helper.writeVariableLengthBinary(this.data);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		// Only the length of the data is shown, not its bytes, and data.length is read, so this
		// needs a non-null array.
		return "DataTransfer [offset=" + this.offset + ", data=" + this.data.length + " bytes]";
	}
}
