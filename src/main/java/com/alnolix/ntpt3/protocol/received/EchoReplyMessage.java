package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * Reply of the terminal to an echo.
 *
 */
public class EchoReplyMessage extends ReceivedMessage {
    private int sequenceId = 0;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public EchoReplyMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Echo reply (42H)");

        // Layout: 2-byte type, then the 4-byte sequence ID of the echo.
        setMessageTypeValue(parser.readInt(2));
        sequenceId = parser.readInt(4);
    }

    /**
     * @return the sequence ID of the answered echo.
     */
    public int getSequenceId() {
        return sequenceId;
    }

    @Override
    public String toString() {
        return "EchoReply [sequenceId=" + sequenceId + "]";
    }
}
