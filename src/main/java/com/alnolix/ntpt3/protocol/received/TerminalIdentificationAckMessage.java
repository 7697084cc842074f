package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.CallMedium;
import com.alnolix.ntpt3.identification.IdentificationResult;
import com.alnolix.ntpt3.identification.Version;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * The acknowledge of the terminal identification handshake.<br>
 * It carries information related to the calling application (application ID and version),
 * its authorized activities and the call medium.<br>
 * For interpreting the content, read the field {@link TerminalIdentificationAckMessage#identificationResult}.
 * 
 */
public class TerminalIdentificationAckMessage extends ReceivedMessage {

    private IdentificationResult identificationResult = null;
    private String callingApplicationId = null;
    private Version callingApplicationVersion = null;
    private int authorizedActivities = 0;
    private CallMedium callMedium = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public TerminalIdentificationAckMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * The payload is fully accessible after this method is called. It gives access to a few information
     * about the terminal, but the main result is the identification result. 
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Terminal Identification Ack (11H)");

        // Fixed layout: 2-byte type, 2-byte result code, 10-character application id, 6-character
        // version, 4-byte activities and 1-byte call medium, 25 bytes in all.
        setMessageTypeValue(parser.readInt(2));
        int code = parser.readInt(2);
        identificationResult = IdentificationResult.getIdentificationResultByCode(code);

        // trim drops surrounding spaces from the fixed-width field; the full 10 characters are
        // still consumed.
        callingApplicationId = parser.readString(10).trim();

        String version  = parser.readString(6).trim();
        // The version text is trimmed before buildVersion, so spaces from the 6-character field do
        // not reach it.
        callingApplicationVersion = buildVersion(version);

        // Kept as the raw integer; no individual bits are decoded here.
        authorizedActivities = parser.readInt(4);

        code = parser.readInt(1);
        callMedium = CallMedium.getMediumByCode(code);
    }

    /**
     * This field gives an information about the auto-identification process: either it succeeded or
     * not.
     */
    public IdentificationResult getIdentificationResult() {
        return identificationResult;
    }

    /**
     * @return the application's identifier
     */
    public String getCallingApplicationId() {
        return callingApplicationId;
    }

    /**
     * @return the application's version
     */ 
    public Version getCallingApplicationVersion() {
        return callingApplicationVersion;
    }

    /**
     * @return the application's authorized activities
     */ 
    public int getAuthorizedActivities() {
        return authorizedActivities;
    }

    /**
     * @return the application's call medium
     */ 
    public CallMedium getCallMedium() {
        return callMedium;
    }

    @Override
    public String toString() {
        // Requires parse to have run: callMedium and identificationResult start null and are
        // dereferenced here.
        return "TerminalIdentificationAck [callingApplicationId=" + callingApplicationId
                + ", callingApplicationVersion=" + callingApplicationVersion
                + ", authorizedActivities=" + authorizedActivities
                + ", callMedium=" + callMedium.toString()
                + ", identificationResult=" + identificationResult.toString()
                + "]";
    }
    
}
