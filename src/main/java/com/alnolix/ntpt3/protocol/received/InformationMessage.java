package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * Information or error notified by the terminal.
 *
 */
public class InformationMessage extends ReceivedMessage {
    private InterruptionType interruptionType = null;
    private ErrorType errorNumber = null;
    private String errorLabel = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public InformationMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Information (99H)");

        // Layout: 2-byte type, 1-byte interruption code, 2-byte error code, then the label.
        setMessageTypeValue(parser.readInt(2));
        interruptionType = InterruptionType.getInterruptionTypeByCode(parser.readInt(1));
        errorNumber = ErrorType.getErrorTypeByCode(parser.readInt(2));
        errorLabel = parser.readVariableString();
    }

    /**
     * @return the severity of the information, null for an unknown code.
     */
    public InterruptionType getInterruptionType() {
        return interruptionType;
    }

    /**
     * @return the type of the error.
     */
    public ErrorType getErrorNumber() {
        return errorNumber;
    }

    /**
     * @return the information in cleartext.
     */
    public String getErrorLabel() {
        return errorLabel;
    }

    @Override
    public String toString() {
        return "Information [interruptionType=" + interruptionType + ", errorNumber=" + errorNumber
                + ", errorLabel=" + errorLabel + "]";
    }
}
