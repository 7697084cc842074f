package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.session.ExecutionStatus;

/**
 * Final status of a key injection sent by the terminal.
 *
 */
public class InjectKeyReplyMessage extends ReceivedMessage {
    private ExecutionStatus executionStatus = null;
    private int injectionStatus = 0;
    private String injectionDetails = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public InjectKeyReplyMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Inject Key status (59H)");

        // Layout: 2-byte type, 1-byte status, 4-byte injection status, then the details.
        setMessageTypeValue(parser.readInt(2));
        executionStatus = ExecutionStatus.getExecutionStatusByCode(parser.readInt(1));
        injectionStatus = parser.readInt(4);
        injectionDetails = parser.readVariableString();
    }

    /**
     * @return the execution status of the injection.
     */
    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * @return the status code of the injection.
     */
    public int getInjectionStatus() {
        return injectionStatus;
    }

    /**
     * @return the details of the injection.
     */
    public String getInjectionDetails() {
        return injectionDetails;
    }

    @Override
    public String toString() {
        return "InjectKeyStatus [executionStatus=" + executionStatus + ", injectionStatus=" + injectionStatus
                + ", injectionDetails=" + injectionDetails + "]";
    }
}
