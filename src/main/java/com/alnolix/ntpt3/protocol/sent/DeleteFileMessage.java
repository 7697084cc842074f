/*
 * Requests deletion of one file. The constructor sets the message type through the private
 * constructor and stores the file name with its separators normalized. getMessageContent emits the
 * 2-byte type followed by the name as a variable-length string.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message requesting file deletion
 * </p>
 * 
 * 
 */
public class DeleteFileMessage extends SentMessage {
	/**
	 * File name
	 */
	private String fileName = null;

	/**
	 * Hidden constructor
	 */
	private DeleteFileMessage() {
		super();
		setMessageType(MessageType.DELETE_FILE);
	}

	/**
	 * @param fileName
	 *            File name
	 */
	public DeleteFileMessage(String fileName) {
		this();
		if (fileName != null) {
			// Each backslash becomes a forward slash, so a\b.txt is sent as a/b.txt; a null name
			// skips this and is stored as null.
			fileName = fileName.replaceAll("\\\\", "/");
		}
		this.fileName = fileName;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Delete file (61H)");
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeVariableLengthString(this.fileName);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "DeleteFile [fileName=" + this.fileName + "]";
	}
}
