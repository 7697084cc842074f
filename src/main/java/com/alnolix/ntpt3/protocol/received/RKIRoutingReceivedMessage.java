package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * An RKI routing message received from the terminal.
 *
 */
public class RKIRoutingReceivedMessage extends ReceivedMessage {
    private int sourceAddress = 0;
    private int destinationAddress = 0;
    private byte[] payload = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public RKIRoutingReceivedMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "RKI routing (01H)");
        this.setMessageTypeValue(parser.readInt(2));

        // Source and destination are one byte each and follow the 2-byte type.
        sourceAddress = parser.readInt(1);
        destinationAddress = parser.readInt(1);
        // The remainder is a length-prefixed binary block, kept as read.
        payload = parser.readVariableBinary();
    }

    /**
     * Returns the source address read from the message.
     */
    public int getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Returns the destination address read from the message. 
     */
    public int getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Returns the wrapped payload of the message.
     */
    public byte[] getPayload() {
        // Null until parse has run.
        return this.payload;
    }

    @Override
    public String toString() {
        // Requires parse to have run first, since payload starts null.
        return "RKI Routing [source=" + sourceAddress +", dest=" + destinationAddress + ", payload="+ payload.length + " bytes]";
    }
}
