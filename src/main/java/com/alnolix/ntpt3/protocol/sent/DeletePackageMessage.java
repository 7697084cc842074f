/*
 * Requests deletion of a named package, with a force flag. After the private constructor sets the
 * message type, the name and flag are stored unchanged. getMessageContent writes the 2-byte type,
 * then the package name as a variable-length string, then the flag.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message sent to delete a package
 * </p>
 * 
 */
public class DeletePackageMessage extends SentMessage {
	/**
	 * Package name
	 */
	private String packageName = null;
	/**
	 * Force flag
	 */
	private boolean force = false;

	/**
	 * Hidden constructor
	 */
	private DeletePackageMessage() {
		super();
		setMessageType(MessageType.DELETE_PACKAGE);
	}

	/**
	 * @param packageName
	 *            Package name
	 * @param force
	 *            Force flag
	 */
	public DeletePackageMessage(String packageName, boolean force) {
		this();
		this.packageName = packageName;
		this.force = force;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Delete package (55H)");
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeVariableLengthString(this.packageName);
		// The flag is sent as a single byte: 1 when force is true, 0 otherwise. A request with
		// force set therefore ends in one byte of value 1 after the name.
		if (this.force) {
			helper.writeInt(1, 1);
		} else {
			helper.writeInt(0, 1);
		}
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "DeletePackage [packageName=" + this.packageName + ", force=" + this.force + "]";
	}
}
