package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.session.StartJobInfo;

/**
 * Reply of the terminal to the start of a job.
 *
 */
public class JobConfirmMessage extends ReceivedMessage {
    private StartJobInfo status = null;
    private String message = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public JobConfirmMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Confirm job (21H)");

        // Layout: 2-byte type, 1-byte start job info, then the message.
        setMessageTypeValue(parser.readInt(2));
        status = StartJobInfo.getStartJobInfoByCode(parser.readInt(1));
        message = parser.readVariableString();
    }

    /**
     * @return whether the job is new, resumed or refused.
     */
    public StartJobInfo getStatus() {
        return status;
    }

    /**
     * @return the message of the terminal.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "JobConfirm [status=" + status + ", message=" + message + "]";
    }
}
