/*
 * Builds a request to list a folder's contents. The constructor normalizes the folder path and
 * records which entry kinds to include, and getMessageContent encodes those choices into one scope
 * byte followed by the path.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * This class represents the Message allowing to perform a file
 * listing on the iSMP. The object corresponding to this message includes 
 * the folder name and scope.  
 *     
 */
public class ListFilesMessage extends SentMessage {

	private String dir = "";
	private boolean includeDir = true;
	private boolean includeFile = true;

	private ListFilesMessage() {
		setMessageType(MessageType.LIST_FILES);
	}

	public ListFilesMessage(String dir, boolean includeFile, boolean includeDir) {
		this();
		if (dir != null){
			// The regex "\\\\" matches one backslash, so "a\b\c" becomes "a/b/c"; a null path is
			// kept as null.
			dir = dir.replaceAll("\\\\", "/");
		} 
		this.dir = dir;
		this.includeDir = includeDir;
		this.includeFile = includeFile;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "List Files (41H)";

		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		// The scope byte starts at 4, adds 2 for folders and adds 1 for files: both flags give 7,
		// files only gives 5, folders only gives 6, and neither gives 4.
		int type = 4;
		if (includeDir){
			type+=2;
		}
		if (includeFile){
			type+=1;
		}
		builder.writeByte((byte) type);
		builder.writeVariableLengthString(dir);
		return builder.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "ListFiles [dir=" + dir + ", includeDir=" + includeDir + ", includeFile=" + includeFile + "]";
	}
	
	
}
