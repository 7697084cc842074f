/*
 * Turns a raw frame from the terminal into a typed, parsed message. The first two bytes give the
 * type value, which is mapped to a MessageType and then to the matching ReceivedMessage subclass.
 * That object is built from the whole frame and parsed before it is returned, so callers only ever
 * get messages whose fields are filled. Unknown type values, and known types that only the server
 * sends, are rejected with a protocol exception before any parsing happens.
 */
package com.alnolix.ntpt3.protocol.message;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.protocol.received.CommandAckMessage;
import com.alnolix.ntpt3.protocol.received.CommandEndMessage;
import com.alnolix.ntpt3.protocol.received.DataTransferMessage;
import com.alnolix.ntpt3.protocol.received.EchoReplyMessage;
import com.alnolix.ntpt3.protocol.received.GetDirectoryReplyMessage;
import com.alnolix.ntpt3.protocol.received.GetRequestedApplicationsReplyMessage;
import com.alnolix.ntpt3.protocol.received.GetTerminalInfoReplyMessage;
import com.alnolix.ntpt3.protocol.received.InformationMessage;
import com.alnolix.ntpt3.protocol.received.InjectKeyReplyMessage;
import com.alnolix.ntpt3.protocol.received.JobConfirmMessage;
import com.alnolix.ntpt3.protocol.received.JobListReplyMessage;
import com.alnolix.ntpt3.protocol.received.ListFilesReplyMessage;
import com.alnolix.ntpt3.protocol.received.RKIRoutingReceivedMessage;
import com.alnolix.ntpt3.protocol.received.TerminalIdentificationAckMessage;
import com.alnolix.ntpt3.protocol.received.TerminalIdentificationMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * Builds the received message matching the type of a received frame.
 */
public class ReceivedMessageFactory {

    /**
     * Reads the type of a received frame, builds the received message of that type and parses it.
     * 
     * @param receivedFrame
     *            the binary content of the frame, the 2-byte type first.
     * @return the parsed message.
     * @throws NTPT3Exception
     *             if the type is unknown or not expected from the terminal, or if the frame cannot
     *             be parsed.
     */
    public static ReceivedMessage createReceivedMessage(byte[] receivedFrame) throws NTPT3Exception {
        // This parser only peeks at the type; the subclass parse reads the type again from the
        // start of the same frame, so the whole frame, type included, is passed on below.
        int typeValue = new MessageParsingHelper(receivedFrame, "frame").readInt(2);
        MessageType type = MessageType.getMessageTypeByValue(typeValue);
        // getMessageTypeByValue returns null for a value with no enum constant. For example, 0x60
        // matches none and is reported as "60H"; letters come out in lower case, so 0xAB gives
        // "abH".
        if (type == null) {
            throw new NTPT3ProtocolException("Received a message of unknown type " + Integer.toHexString(typeValue) + "H.");
        }

        ReceivedMessage message;
        // Only the types a terminal sends get a class here. 0x99 maps to INFORMATION and builds an
        // InformationMessage, while server-sent types such as START_JOB or GET_FILE fall through
        // to the default and are refused.
        switch (type) {
        case IDENTIFICATION:
            message = new TerminalIdentificationMessage(receivedFrame);
            break;
        case IDENTIFICATION_ACK:
            message = new TerminalIdentificationAckMessage(receivedFrame);
            break;
        case RKI_ROUTING:
            message = new RKIRoutingReceivedMessage(receivedFrame);
            break;
        case REQUESTED_APPS_REPLY:
            message = new GetRequestedApplicationsReplyMessage(receivedFrame);
            break;
        case CONFIRM_JOB:
            message = new JobConfirmMessage(receivedFrame);
            break;
        case LIST_JOB_REPLY:
            message = new JobListReplyMessage(receivedFrame);
            break;
        case DATA_TRANSFER:
            message = new DataTransferMessage(receivedFrame);
            break;
        case LIST_FILES_REPLY:
            message = new ListFilesReplyMessage(receivedFrame);
            break;
        case COMMAND_END:
            message = new CommandEndMessage(receivedFrame);
            break;
        case COMMAND_ACK:
            message = new CommandAckMessage(receivedFrame);
            break;
        case ECHO_REPLY:
            message = new EchoReplyMessage(receivedFrame);
            break;
        case GET_DIR_RESULT:
            message = new GetDirectoryReplyMessage(receivedFrame);
            break;
        case TERMINAL_INFO_REPLY:
            message = new GetTerminalInfoReplyMessage(receivedFrame);
            break;
        case INJECT_KEY_STATUS:
            message = new InjectKeyReplyMessage(receivedFrame);
            break;
        case INFORMATION:
            message = new InformationMessage(receivedFrame);
            break;
        default:
            throw new NTPT3ProtocolException("Received a message of type " + type + ", which a terminal does not send.");
        }
        // The constructors only store the frame and their fields stay empty until parse runs. A
        // parse failure propagates as NTPT3Exception, and no message is returned.
        message.parse();
        return message;
    }
}
