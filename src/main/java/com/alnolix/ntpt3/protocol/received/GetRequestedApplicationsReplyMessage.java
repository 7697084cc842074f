package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.session.ExecutionStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the terminal carrying the ids of its requested applications.
 *
 */
public class GetRequestedApplicationsReplyMessage extends ReceivedMessage {
    private ExecutionStatus executionStatus = null;
    private List<String> requestedApplications = new ArrayList<String>();

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public GetRequestedApplicationsReplyMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Requested Applications reply (13H)");

        // Layout: 2-byte type, 1-byte status, 1-byte count, then that many ids.
        setMessageTypeValue(parser.readInt(2));
        executionStatus = ExecutionStatus.getExecutionStatusByCode(parser.readInt(1));
        int count = parser.readInt(1);
        for (int i = 0; i < count; i++) {
            requestedApplications.add(parser.readVariableString());
        }
    }

    /**
     * @return the execution status of the request.
     */
    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * @return the ids of the requested applications.
     */
    public List<String> getRequestedApplications() {
        return requestedApplications;
    }

    @Override
    public String toString() {
        return "GetRequestedApplicationsReply [executionStatus=" + executionStatus + ", requestedApplications="
                + requestedApplications + "]";
    }
}
