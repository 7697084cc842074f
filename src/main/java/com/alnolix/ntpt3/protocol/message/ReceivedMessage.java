package com.alnolix.ntpt3.protocol.message;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.Version;

/**
 * Base of the messages received from the other side. The received frame is kept in
 * {@link #content} and interpreted by {@link #parse()}.
 */
public abstract class ReceivedMessage {

    /** The binary content of the received frame, the 2-byte type first. */
    protected byte[] content = null;

    /** The type of the message, read by parse. */
    private MessageType messageType = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public ReceivedMessage(byte[] receivedFrame) {
        this.content = receivedFrame;
    }

    /**
     * Interprets the binary content of the message stored in {@link #content}.
     * @throws NTPT3Exception when the message is incorrect
     */
    public abstract void parse() throws NTPT3Exception;

    /**
     * Sets the type of the message from its value on the wire.
     * @param typeValue the value of the type on the wire
     */
    protected void setMessageTypeValue(int typeValue) {
        this.messageType = MessageType.getMessageTypeByValue(typeValue);
    }

    /**
     * @return the type of the message, null before parse or for an unknown value.
     */
    public MessageType getMessageType() {
        return this.messageType;
    }

    /**
     * Builds a version from its text in the message.
     * @param rawVersion the text of the version
     * @return the version
     */
    protected Version buildVersion(String rawVersion) {
        return new Version(rawVersion);
    }
}
