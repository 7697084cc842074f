package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * This class represents the Remove Directory message. 
 * It is used when the server want to delete an existing folder on the iSMP. 
 *     
 */
public class RemoveDirectoryMessage extends SentMessage {

	private String targetDir = null;

	private RemoveDirectoryMessage() {
		setMessageType(MessageType.REMOVE_DIR);
	}

	public RemoveDirectoryMessage(String targetDir) {
		this();
		if (targetDir != null){
			// Backslashes become forward slashes, so "tmp\old" is sent as "tmp/old"; a null path
			// stays null.
			targetDir = targetDir.replaceAll("\\\\", "/");
		} 

		this.targetDir = targetDir;
	}


	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		// The body is only the two-byte message type followed by the variable-length target path.
		String tag = "Remove Dir (41H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		builder.writeVariableLengthString(targetDir);
		return builder.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "RemoveDirectory [targetDir=" + targetDir + "]";
	}
	
	
}
