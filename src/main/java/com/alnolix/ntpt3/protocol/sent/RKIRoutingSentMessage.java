/*
 * Wraps an opaque payload for routing between two numbered endpoints. getMessageContent writes the
 * message type value, then the source and destination addresses as one-wide integers, then the
 * payload as variable-length binary.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * This class represents the RKI Routing Message. 
 * The object corresponding to this message include the
 * msg payload (in byte[]) the sender and the receiver.
 *     
 */

public class RKIRoutingSentMessage extends SentMessage {

	private int sourceAddress = 0;
	private int destinationAddress = 0;
	private byte[] payload = null;

	private RKIRoutingSentMessage() {
		setMessageType(MessageType.RKI_ROUTING);
	}

	public RKIRoutingSentMessage(int sourceAddress, int destinationAddress, byte[] payload) {
		this();
		this.sourceAddress = sourceAddress;
		this.destinationAddress = destinationAddress;
		this.payload = payload;
		// A null payload is replaced by an empty array, so both getMessageContent and toString,
		// which reads payload.length, work without a null check.
		if (payload == null) this.payload = new byte[0]; 
	}
	
	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "RKI Routing (01H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		builder.writeInt(sourceAddress, 1);
		builder.writeInt(destinationAddress, 1);
		builder.writeVariableLengthBinary(payload);
		return builder.getBuiltMessage();
	}

	@Override
	public String toString() {
		// Only the payload length is printed, for example "payload=0 bytes" for a null or empty
		// payload.
		return "RKIRouting [source=" + sourceAddress + ", dest=" + destinationAddress + ", payload=" + payload.length + " bytes]";
	}
	
}
