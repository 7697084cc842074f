package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * A frame of file data sent by the terminal.
 *
 */
public class DataTransferMessage extends ReceivedMessage {
    private int offset = 0;
    private byte[] data = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public DataTransferMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Data transfer (34H)");

        // Layout: 2-byte type, 4-byte offset, then the data as a variable-length binary.
        setMessageTypeValue(parser.readInt(2));
        offset = parser.readInt(4);
        data = parser.readVariableBinary();
        // An empty frame reads as null and is kept as an empty array.
        if (data == null) data = new byte[0];
    }

    /**
     * @return the offset of the data in the file.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return the data of the frame.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "DataTransfer [offset=" + offset + ", data=" + (data == null ? 0 : data.length) + " bytes]";
    }
}
