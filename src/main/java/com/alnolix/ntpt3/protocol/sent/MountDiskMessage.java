/*
 * Builds the request to mount a disk by name: the constructor records the name, and
 * getMessageContent writes the message type value followed by that name as a variable-length
 * string.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * This class represents the message to mount disk. 
 * The object corresponding to this message include the disk name.
 *     
 */
public class MountDiskMessage extends SentMessage {

	private String diskName = null;
	
	/**
	 * This private constructor fixes the message type, and the public constructor chains to it
	 * through this() before storing the name.
	 */
	private MountDiskMessage(){
		setMessageType(MessageType.MOUNT_DISK);
	}
	
	public MountDiskMessage(String diskName){
		this();
		this.diskName = diskName;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "Mount disk (52H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		builder.writeVariableLengthString(diskName);
		return builder.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "MountDisk [diskName=" + diskName + "]";
	}

}
