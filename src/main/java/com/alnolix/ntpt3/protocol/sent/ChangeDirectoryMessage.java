/*
 * Holds a target directory and serializes it as a change-directory message. The constructor chains
 * to the private one, which sets the message type, then stores the path with backslashes turned
 * into forward slashes. getMessageContent writes the 2-byte type and then the path as a
 * variable-length string.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Termial change dir message sent from terminal to initator
 * </p>
 * 
 * 
 */
public class ChangeDirectoryMessage extends SentMessage {
	/**
	 * New working dir
	 */
	private String newDir = null;

	/**
	 * Hidden constructor
	 */
	private ChangeDirectoryMessage() {
		super();
		setMessageType(MessageType.CHANGE_DIR);
	}

	/**
	 * @param newDir
	 *            New working dir
	 */
	public ChangeDirectoryMessage(String newDir) {
		this();
		if (newDir != null) {
			// The regex \\\\ matches one literal backslash, so dir\sub becomes dir/sub; a null
			// directory skips this step and is stored as null.
			newDir = newDir.replaceAll("\\\\", "/");
		}
		this.newDir = newDir;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Change Dir (41H)");
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeVariableLengthString(this.newDir);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "ChangeDirectory [newDir=" + this.newDir + "]";
	}
}
