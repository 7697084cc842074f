package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * Reply of the terminal carrying its current directory.
 *
 */
public class GetDirectoryReplyMessage extends ReceivedMessage {
    private String currentDirectory = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public GetDirectoryReplyMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Get Dir result (46H)");

        // Layout: 2-byte type, then the path.
        setMessageTypeValue(parser.readInt(2));
        currentDirectory = parser.readVariableString();
    }

    /**
     * @return the current directory of the terminal.
     */
    public String getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public String toString() {
        return "GetDirectoryReply [currentDirectory=" + currentDirectory + "]";
    }
}
