package com.alnolix.ntpt3.protocol.message;

import com.alnolix.ntpt3.exception.NTPT3Exception;

/**
 * Base of the messages sent to the other side. A message sets its type in its constructor and
 * builds its content, the 2-byte type first, in {@link #getMessageContent()}.
 */
public abstract class SentMessage {

    /** The type of the message. */
    private MessageType messageType = null;

    /**
     * Sets the type of the message.
     * 
     * @param messageType
     *            the type of the message.
     */
    protected void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    /**
     * @return the value on the wire of the type of the message.
     */
    public int getMessageTypeValue() {
        return this.messageType.getTypeValue();
    }

    /**
     * Builds the content of the message, without the 4-byte length that frames it.
     * 
     * @return the content of the message.
     * @throws NTPT3Exception
     *             if the message cannot be built.
     */
    public abstract byte[] getMessageContent() throws NTPT3Exception;
}
