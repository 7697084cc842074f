package com.alnolix.ntpt3.protocol.util;

import com.alnolix.ntpt3.exception.NTPT3ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class allows to format NTPT3 messages.
 */
public class MessageBuildingHelper {

	/** The byte array containing the NTPT3 datagram. */
	private ByteArrayOutputStream content = null;

	/** The name of the message built by an instance of this class. */
	private String messageName = null;

	/**
	 * Constructor of a new builder.
	 * 
	 * @param messageName
	 *            is the message built by this class.
	 */
	public MessageBuildingHelper(String messageName) {
		// The 100 bytes are only the initial capacity; the stream grows as fields are appended.
		this.content = new ByteArrayOutputStream(100);
		this.messageName = messageName;
	}

	/**
	 * Retrieves the built NTPT3 datagram representing a message.
	 * 
	 * @return the byte array.
	 */
	public byte[] getBuiltMessage() {
		return this.content.toByteArray();
	}

	/**
	 * Write a byte in the datagram.
	 * 
	 * @param theByte
	 *            is the byte to put at the end of the datagram.
	 */
	public void writeByte(byte theByte) {
		// This write overload keeps only the low 8 bits and declares no IOException, so it needs
		// no try block.
		this.content.write(theByte);
	}

	/**
	 * Writes an array of bytes in the datagram.
	 * 
	 * @param theBytes
	 *            is the array to put at the end of the datagram.
	 */
	public void writeBytes(byte[] theBytes) {
		try {
			this.content.write(theBytes);
		} catch (IOException e) {
			// This cannot happen
		}
	}

	/**
	 * Write a fixed-length string in the datagram.
	 * 
	 * @param field
	 *            is the string to normalize and put at the end of the datagram.
	 * @param length
	 *            is the length of the string. 0 stands for no field.
	 */
	public void writeFixedLengthString(String field, int length) {
		try {
			// Padding or truncation is done in characters. The field takes exactly length bytes
			// only when every character encodes to one byte in the platform default charset. A
			// null field becomes length spaces, and a length of 0 writes nothing.
			field = normalize(field, length);
			this.content.write(field.getBytes());
		} catch (IOException e) {
			if (NTPT3Constants.getLogger().isLoggableFine())
				NTPT3Constants
						.getLogger()
						.fine("Strange error when writing a fixed-length string in a byte array output stream when building a "
								+ this.messageName + " message.", e);
		}
	}

	/**
	 * Write a variable-length string in the datagram.
	 * 
	 * @param field
	 *            is the string to put at the end of the datagram, with a prefix of its length.
	 */
	public void writeVariableLengthString(String field) {

		// Null is written as a single zero length byte, the same as an empty value.
		// MessageParsingHelper reads a zero length back as null.
		if (field == null) {
			this.content.write(0);
			return;
		}

		try {
			this.content.write(prependVariableFieldLength(field.getBytes()));
		} catch (IOException e) {
			if (NTPT3Constants.getLogger().isLoggableFine())
				NTPT3Constants
						.getLogger()
						.fine("Strange error when writing a variable-length string in a byte array output stream when building a "
								+ this.messageName + " message.", e);
		}
	};

	/**
	 * Write a variable-length binary data in the datagram.
	 * 
	 * @param data
	 *            is the binary data to put at the end of the datagram, with a prefix of its length.
	 */
	public void writeVariableLengthBinary(byte[] data) {

		if (data == null) {
			this.content.write(0);
			return;
		}

		try {
			this.content.write(prependVariableFieldLength(data));
		} catch (IOException e) {
			if (NTPT3Constants.getLogger().isLoggableFine())
				NTPT3Constants
						.getLogger()
						.fine("Strange error when writing a variable-length binary in a byte array output stream when building a "
								+ this.messageName + " message.", e);
		}
	}

	/**
	 * Write a fixed-length little-endian integer in the datagram.
	 * 
	 * @param value
	 *            is the value to put at the end of the datagram.
	 * @param length
	 *            is the length in bytes of the integer defining the value to put in the datagram. Bytes beyond the fourth
	 *            are written as 0.
	 */
	public void writeInt(int value, int length) throws NTPT3ProtocolException {
		// The least significant byte comes first. For example, 0x1234 with length 3 gives 34 12
		// 00. A length of 0 or less writes nothing.
		for (int i = 0; i < length; i++) {
			if (i < 4)
				this.content.write((value >> (8 * i)) & 0xFF);
			else
				this.content.write(0);
		}
	}

	/**
	 * Normalize a string to a specific length, either by truncating it or by adding spaces to the right.
	 * 
	 * @param original
	 *            is the string to normalize.
	 * @param targetLength
	 *            is the new length of the string.
	 * @return the normalized string.
	 */
	protected String normalize(String original, int targetLength) {
		// Null is treated as empty, so it comes back as targetLength spaces.
		if (original == null)
			original = "";
		StringBuilder result = new StringBuilder(original);
		if (result.length() > targetLength)
			return result.substring(0, targetLength);
		while (result.length() < targetLength)
			result.append(' ');
		return result.toString();
	}

	/**
	 * Prefix a message with its length.
	 * 
	 * @param msg
	 *            is the message to prefix.
	 * @return the prefixed message, or null if the message is too long.
	 */
	protected byte[] prependVariableFieldLength(byte[] msg) {
		final byte[] result;
		final int length = msg.length;
		// The top bits of the first byte give the prefix size: 0xxxxxxx is one byte, 10xxxxxx is
		// two bytes and 110xxxxx is three bytes. The remaining bits hold the length in big-endian
		// order. For example, a length of 300 (0x012C) gives the prefix 81 2C.
		if (length < 127) {
			result = new byte[length + 1];
			result[0] = (byte) length;
			System.arraycopy(msg, 0, result, 1, length);
		} else if (length < 16383) {
			result = new byte[length + 2];
			result[0] = (byte) ((length >> 8) & 0x00FF);
			result[0] |= 0x80;
			result[1] = (byte) (length & 0x00FF);
			System.arraycopy(msg, 0, result, 2, length);
		} else if (length < 2097151) {
			result = new byte[length + 3];
			result[0] = (byte) ((length >> 16) & 0x00FF);
			// For example, a length of 20000 (0x004E20) gives the prefix C0 4E 20.
			result[0] |= 0xC0;
			result[1] = (byte) ((length >> 8) & 0x00FF);
			result[2] = (byte) (length & 0x00FF);
			System.arraycopy(msg, 0, result, 3, length);
		} else
			result = null;
		return result;
	}
}
