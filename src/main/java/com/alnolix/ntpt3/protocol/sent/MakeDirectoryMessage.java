package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * This class represents the Make Directory message. 
 * It is used when the server want to create a new folder on the iSMP. 
 *     
 */
public class MakeDirectoryMessage extends SentMessage {

	private String targetDir = null;

	private MakeDirectoryMessage() {
		setMessageType(MessageType.CREATE_DIR);
	}

	public MakeDirectoryMessage(String targetDir) {
		this();
		if (targetDir != null){
			// Backslashes become forward slashes, so "tmp\new" is sent as "tmp/new"; a null path
			// stays null.
			targetDir = targetDir.replaceAll("\\\\", "/");
		} 

		this.targetDir = targetDir;
	}


	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "Make Dir (41H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		// The body is only the two-byte message type followed by the variable-length target path.
		builder.writeInt(getMessageTypeValue(), 2);
		builder.writeVariableLengthString(targetDir);
		return builder.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "MakeDirectory [targetDir=" + targetDir + "]";
	}
	
	
}
