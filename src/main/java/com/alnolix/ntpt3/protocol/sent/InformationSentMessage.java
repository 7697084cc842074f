/*
 * Reports an error or information event to the initiator. The constructor stores the interruption
 * type, error type and label after the private constructor sets the message type.
 * getMessageContent serializes them in order: the 2-byte message type, the interruption code in 1
 * byte, the error code in 2 bytes and the label as a variable-length string.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message sent to notify an error / information
 * </p>
 * 
 * 
 */
public class InformationSentMessage extends SentMessage {
	/**
	 * Interruption type
	 */
	private InterruptionType interruptionType = null;
	/**
	 * Error type
	 */
	private ErrorType errorType = null;
	/**
	 * Information in cleartext
	 */
	private String errorLabel = null;

	/**
	 * Hidden constructor
	 */
	private InformationSentMessage() {
		super();
		setMessageType(MessageType.INFORMATION);
	}

	/**
	 * @param interruptionType
	 *            Interruption type
	 * @param errorType
	 *            Error type
	 * @param errorLabel
	 *            Information in cleartext
	 */
	public InformationSentMessage(InterruptionType interruptionType, ErrorType errorType, String errorLabel) {
		this();
		this.interruptionType = interruptionType;
		this.errorType = errorType;
		this.errorLabel = errorLabel;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Information (99H)");
		helper.writeInt(getMessageTypeValue(), 2);
		// Both enum fields are dereferenced for their codes, so building the content requires both
		// to have been given; note the differing widths, 1 byte for the interruption code and 2
		// for the error code.
		helper.writeInt(this.interruptionType.getCode(), 1);
		helper.writeInt(this.errorType.getCode(), 2);
		helper.writeVariableLengthString(this.errorLabel);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		// toString also calls toString on both enum fields, so the same non-null requirement holds
		// when logging.
		return "InformationMessage [interruptionType=" + this.interruptionType.toString() + ", errorType="
				+ this.errorType.toString() + ", errorLabel=" + this.errorLabel + "]";
	}
}
