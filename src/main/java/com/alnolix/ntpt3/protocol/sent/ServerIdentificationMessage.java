/*
 * Builds the identification message the server sends during the identification phase. Either
 * constructor fills the fields, from explicit values or from an NTPT3Client, and then runs
 * validateValues. That method rejects a missing server id or server version and a negative
 * keep-alive, and it turns a zero keep-alive into the default. getMessageContent then writes the
 * fields as fixed-width entries in a set order, using the default manufacturing code if none was
 * given.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3ClientType;
import com.alnolix.ntpt3.identification.Version;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.protocol.util.NTPT3Constants;

/**
 * This class represents the Server identification message. 
 * The object corresponding to this message include the client type, manufacturing code,
 * server-id, server version, keep alive timer value  
 *     
 */

public class ServerIdentificationMessage extends SentMessage {

	private NTPT3ClientType clientType = null;
	private String manufacturingCode = NTPT3Constants.DEFAULT_MANUFACTURING_CODE;
	private Version serverVersion = null;
	private String serverId = null;
	private int keepAlive = NTPT3Constants.DEFAULT_KEEPALIVE;
	/**
	 * This protocol version is sent in every identification message and is written into a
	 * four-character field.
	 */
	private static String PROTOCOL_VERSION = "0300";
	
	private ServerIdentificationMessage() {
		setMessageType(MessageType.IDENTIFICATION);
	}
	
	public ServerIdentificationMessage(NTPT3ClientType clientType, String manufacturingCode, String serverId, Version serverVersion, int keepAlive) throws NTPT3InvalidInputException  {
		this();
		this.clientType = clientType;
		this.manufacturingCode = manufacturingCode;
		this.serverVersion = serverVersion;
		this.serverId = serverId;
		this.keepAlive = keepAlive;
		validateValues();
	}
	
	
	public ServerIdentificationMessage( NTPT3Client client) throws NTPT3InvalidInputException  {
		this();
		// The client's keep-alive is checked before any field is copied, so a negative value fails
		// before the rest of the client is read.
		if (client.getKeepAliveTime()<0) throw new NTPT3InvalidInputException("The keep alive time cannot be negative.");
		clientType			= client.getClientType();
		manufacturingCode	= client.getManufacturingCode();
		serverVersion		= client.getServerVersion();
		serverId			= client.getServerId();
		keepAlive			= client.getKeepAliveTime();
		validateValues();
	}

	/**
	 * validate the entries received within the creator
	 * @throws NTPT3InvalidInputException
	 */
	private void validateValues() throws NTPT3InvalidInputException {
		if (serverId == null) 	throw new NTPT3InvalidInputException("The server id must be provided for the idenfication phase.");
		if (serverVersion == null) throw new NTPT3InvalidInputException("The server version must be provided for the idenfication phase.");
		if (keepAlive < 0) 		throw new NTPT3InvalidInputException("The keep alive time cannot be negative.");
		// A zero keep-alive is treated as a request for NTPT3Constants.DEFAULT_KEEPALIVE; for
		// example, passing 0 to the explicit-values constructor sends the default value.
		if (keepAlive == 0) 	keepAlive = NTPT3Constants.DEFAULT_KEEPALIVE;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "Server Identification (10H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		builder.writeFixedLengthString(clientType.getCode(), 3);
		builder.writeFixedLengthString(PROTOCOL_VERSION, 4);
		// A null manufacturing code is replaced here, at build time, and the field itself is
		// updated, so toString called afterwards shows the default.
		if (manufacturingCode == null) manufacturingCode = NTPT3Constants.DEFAULT_MANUFACTURING_CODE;
		builder.writeFixedLengthString(manufacturingCode, 8);
		builder.writeFixedLengthString(serverVersion.toRawString(), 4);
		builder.writeFixedLengthString(serverId, 8);
		builder.writeInt(keepAlive, 4);
		// A zero value of width 2 closes the message after the keep-alive field.
		builder.writeInt(0, 2); 
		return builder.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "ServerIdentification [serverId=" + serverId
				+ ", serverVersion=" + serverVersion + ", clientType=" + clientType
				+ ", manufacturingCode=" + manufacturingCode
				+ ", keepAlive=" + keepAlive  + "]";
	}
	
}
