package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.Version;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;

/**
 * The terminal identification message.
 * This message is used by a client application to get some general information about the terminal and the
 * corresponding protocol version.
 * 
 */
public class TerminalIdentificationMessage extends ReceivedMessage {

    private String productCode = null;

    private Version protocolVersion = null;

    private String manufacturingCode = null;

    private String contractNumber = null;

    private String locationAndVersion = null;

    private String storedProductNumber = null;

    private String serialNumber = null;

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public TerminalIdentificationMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * The payload is fully accessible after this method is called. It gives access to many information
     * about the terminal. 
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Terminal Identification (10H)");

        // Fixed layout: 2-byte type, 4-character product code, 4-character protocol version,
        // 8-character manufacturing code, 1-character contract flag, 16-character contract number
        // and three 8-character fields, 59 bytes in all.
        setMessageTypeValue(parser.readInt(2));

        productCode = parser.readString(4).trim();

        // The version is trimmed before buildVersion, so spaces in the 4-character field do not
        // reach the version builder.
        String version = parser.readString(4).trim();

        protocolVersion = buildVersion(version);

        manufacturingCode = parser.readString(8).trim();

        // A "0" flag means no contract number is present
        String flag = parser.readString(1);
        // These 16 characters are read even when the flag is "0", so the later fields keep their
        // offsets; only the stored value is dropped.
        contractNumber = parser.readString(16).trim();
        // Any flag other than "0" keeps the trimmed contract number.
        if ("0".equals(flag)) contractNumber = null; //$NON-NLS-1$

        // The remaining three fields are each 8 characters and trimmed the same way.
        locationAndVersion = parser.readString(8).trim();

        storedProductNumber = parser.readString(8).trim();

        serialNumber = parser.readString(8).trim();
    }

    /**
     * @return the terminal's product code
     */
    public String getProductCode() {
        return productCode;
    }

    /**
     * @return the NTPT3 protocol used by the terminal
     */
    public Version getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @return the terminal's manufacturing code
     */
    public String getManufacturingCode() {
        return manufacturingCode;
    }

    /**
     * @return the terminal's contract number
     */
    public String getContractNumber() {
        return contractNumber;
    }

    /**
     * @return the location and version of the terminal
     */
    public String getLocationAndVersion() {
        return locationAndVersion;
    }

    /**
     * @return the stored product number
     */
    public String getStoredProductNumber() {
        return storedProductNumber;
    }

    /**
     * @return the terminal's serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "TerminalIdentification [productCode=" + productCode + ", protocolVersion=" + protocolVersion
                + ", manufacturingCode=" + manufacturingCode + ", contractNumber=" + contractNumber
                + ", locationAndVersion=" + locationAndVersion + ", storedProductNumber=" + storedProductNumber
                + ", serialNumber=" + serialNumber + "]";
    }
}
