package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * End of the data of a file sent by the terminal.
 *
 */
public class CommandEndMessage extends ReceivedMessage {
    private boolean isCommandAborted = false;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public CommandEndMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Command End (36H)");

        // Layout: 2-byte type, then a 4-byte flag, 1 when the command was aborted.
        setMessageTypeValue(parser.readInt(2));
        isCommandAborted = parser.readInt(4) == 1;
    }

    @Override
    public String toString() {
        return "CommandEnd [isCommandAborted=" + isCommandAborted + "]";
    }
}
