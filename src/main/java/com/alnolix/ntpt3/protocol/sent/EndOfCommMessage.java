package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Message sent by NTPT3 server to notify the end of a communication.
 * </p>
 * 
 * 
 */
public class EndOfCommMessage extends SentMessage {
	/**
	 * Return code
	 */
	private int returnCode = 0;
	/**
	 * Error message or user instructions
	 */
	private String message = null;

	/**
	 * Hidden constructor
	 */
	private EndOfCommMessage() {
		super();
		setMessageType(MessageType.END_OF_COMM);
	}

	/**
	 * @param returnCode
	 *            Return code
	 * @param message
	 *            Error message or user instructions
	 * @throws NTPT3InvalidInputException
	 *             In case of invalid input error
	 */
	public EndOfCommMessage(int returnCode, String message) throws NTPT3InvalidInputException {
		this();
		this.returnCode = returnCode;
		this.message = message;
	}

	/**
	 * @param recall
	 *            <code>true</code> to set return code to 0x02 (re-call), <code> false </code> to set return code to 0
	 *            (OK).
	 * @throws NTPT3InvalidInputException
	 *             In case of invalid input error
	 */
	public EndOfCommMessage(boolean recall) throws NTPT3InvalidInputException {
		// This shorthand covers the two common endings. recall gives return code 2 and anything
		// else gives 0, with no message text in either case.
		this();
		if (recall) {
			this.returnCode = 2;
		} else {
			this.returnCode = 0;
		}
		this.message = null;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("End of comm (00H)");
		// Wire order is the 2-byte type, the return code, then the message.
		helper.writeInt(getMessageTypeValue(), 2);
		// The return code gets a 1-byte field, whereas the int constructor accepts any int.
		// Callers should pass codes that fit one byte, such as 0 or 2.
		helper.writeInt(this.returnCode, 1);
		helper.writeVariableLengthString(this.message);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "EndOfCommMessage [returnCode=" + this.returnCode + ", message=" + this.message + "]";
	}

}
