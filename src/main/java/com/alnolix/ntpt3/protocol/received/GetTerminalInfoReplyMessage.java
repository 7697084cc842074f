package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.session.ExecutionStatus;

/**
 * Reply of the terminal to a terminal information request. The binary response is decoded by the
 * command result of the requested information type.
 *
 */
public class GetTerminalInfoReplyMessage extends ReceivedMessage {
    private ExecutionStatus executionStatus = null;
    private byte[] response = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public GetTerminalInfoReplyMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Terminal info reply (57H)");

        // Layout: 2-byte type, 1-byte status, then the response as a variable-length binary.
        setMessageTypeValue(parser.readInt(2));
        executionStatus = ExecutionStatus.getExecutionStatusByCode(parser.readInt(1));
        response = parser.readVariableBinary();
    }

    /**
     * @return the execution status of the request.
     */
    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * @return the binary response, null when empty.
     */
    public byte[] getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "GetTerminalInfoReply [executionStatus=" + executionStatus + ", response="
                + (response == null ? 0 : response.length) + " bytes]";
    }
}
