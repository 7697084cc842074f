package com.alnolix.ntpt3.protocol.util;

import com.alnolix.ntpt3.exception.NTPT3ProtocolException;

import java.util.Arrays;

/**
 * This class allows to parse NTPT3 messsages.
 * 
 */
public class MessageParsingHelper {

	/** The byte array containing the NTPT3 datagram. */
	private byte[] content = null;

	/** The current NTPT3 datagram parsing position. */
	private int pos = 0;

	/** The name of the message analyzed by the MessageParsingHelper. */
	private String messageName = null;

	/**
	 * Constructor of a new parser.
	 * 
	 * @param content
	 *            is the content of the message any class inheriting an instance of this class will analyze.
	 * @param messageName
	 *            is the message analyzed by this class.
	 */
	public MessageParsingHelper(byte[] content, String messageName) {
		// The array is used as given, not copied. Reading a multi-byte length prefix clears its
		// marker bits in this same array.
		this.content = content;
		this.messageName = messageName;
	}

	/**
	 * Ensures that the datagram contains at least limit bytes.
	 * 
	 * @param limit
	 *            is the requested minimal datagram length.
	 * @throws NTPT3ProtocolException
	 *             if the datagram is too short.
	 */
	protected void checkAvailability(int limit) throws NTPT3ProtocolException {
		// The limit is an absolute end offset, not a count, so callers pass pos plus the number of
		// bytes they need.
		if (this.content.length < limit)
			throw new NTPT3ProtocolException("The received " + messageName + " is too short. Received " + this.content.length
					+ " bytes, at least " + limit + " bytes are expected.");
	}

	/**
	 * Read the next byte from the datagram.
	 * 
	 * @return the byte read from the datagram
	 * @throws NTPT3ProtocolException
	 *             if the byte cannot be read
	 */
	public byte readByte() throws NTPT3ProtocolException {
		// The check comes before any change, so pos is left unchanged when the read fails.
		checkAvailability(this.pos + 1);
		byte result = this.content[this.pos];
		this.pos++;
		return result;
	}

	/**
	 * Read the next fixed-length string from the datagram.
	 * 
	 * @param length
	 *            is the length of the string to read in the datagram.
	 * @return the string read from the datagram.
	 * @throws NTPT3ProtocolException
	 *             if the string cannot be read
	 */
	public String readString(int length) throws NTPT3ProtocolException {
		// A zero length gives null rather than an empty string. Bytes are decoded with the
		// platform default charset.
		if (length == 0)
			return null;
		checkAvailability(this.pos + length);
		String result = new String(Arrays.copyOfRange(this.content, this.pos, this.pos + length));
		this.pos += length;
		return result;
	}

	/**
	 * Read the next variable-length string from the datagram.
	 * 
	 * @return the string read from the datagram.
	 * @throws NTPT3ProtocolException
	 *             if the string cannot be read
	 */
	public String readVariableString() throws NTPT3ProtocolException {
		// A zero length prefix yields null, so an empty value and a null value written by
		// MessageBuildingHelper read back the same.
		int length = readVariableLength();
		return readString(length);
	}

	/**
	 * Read the next variable-length binary data from the datagram.
	 * 
	 * @return the binary data read from the datagram.
	 * @throws NTPT3ProtocolException
	 *             if the binary data cannot be read
	 */
	public byte[] readVariableBinary() throws NTPT3ProtocolException {
		int length = readVariableLength();
		if (length == 0)
			return null;
		checkAvailability(this.pos + length);
		byte[] result = Arrays.copyOfRange(this.content, this.pos, this.pos + length);
		this.pos += length;
		return result;
	}

	/**
	 * Read the next fixed-length little-endian integer from the datagram.
	 * 
	 * @param length
	 *            is the length in bytes of the integer to read from the datagram.
	 * @return the integer read from the datagram.
	 * @throws NTPT3ProtocolException
	 *             if the integer cannot be read
	 */
	public int readInt(int length) throws NTPT3ProtocolException {
		checkAvailability(this.pos + length);
		int result = 0;
		// Only the first 4 bytes contribute, but pos still advances by the full length. The bytes
		// 34 12 00 give 0x1234. A high bit set in the fourth byte gives a negative result.
		for (int i = 0; (i < length) && (i < 4); i++) {
			int temp = ((this.content[this.pos + i] & 0xFF) << (8 * i));
			result += temp;
		}
		this.pos += length;
		return result;
	}

	/**
	 * Read the next variable-length binary data from the datagram and parse it as a little-endian long integer.
	 * 
	 * @return the long integer read from the datagram.
	 * @throws NTPT3ProtocolException
	 *             if the long integer cannot be read
	 */
	public long readVariableLong() throws NTPT3ProtocolException {
		byte[] val = readVariableBinary();
		long result = 0;
		if (val != null) {
			for (int i = 0; (i < val.length) && (i < 8); i++) {
				// The cast to long comes before the shift, because an int shift count is taken
				// modulo 32. Without it, bytes 4 to 7 would land on the wrong bits.
				long temp = ((long) (val[i] & 0xFF) << (8 * i));
				result += temp;
			}
		}
		return result;
	}

	/**
	 * Read the variable length prefixing a variable-length string or binary data from the datagram.
	 * 
	 * @return the length.
	 * @throws NTPT3ProtocolException
	 *             if the length cannot be read or the string or binary data is too long
	 */
	private int readVariableLength() throws NTPT3ProtocolException {

		checkAvailability(this.pos + 1);

		// A clear top bit means a one-byte length from 0 to 127.
		if ((this.content[this.pos] & 0xFFFFFF80) == 0)
			return readBigEndianInt(1);

		if ((this.content[this.pos] & 0x00000040) == 0) {
			// This clears the 10 marker so that only length bits remain. For example, 81 2C
			// becomes 01 2C, which reads as 300.
			this.content[this.pos] ^= 0xFFFFFF80;
			return readBigEndianInt(2);
		}

		if ((this.content[this.pos] & 0x00000020) == 0) {
			// This clears the 110 marker, leaving a 21-bit length.
			this.content[this.pos] ^= 0xFFFFFFC0;
			return readBigEndianInt(3);
		}

		if ((this.content[this.pos] & 0x00000010) == 0) {
			// A 1110 marker means a four-byte prefix. MessageBuildingHelper never produces this
			// prefix.
			this.content[this.pos] ^= 0xFFFFFFE0;
			return readBigEndianInt(4);
		}

		// A first byte starting with 1111 has no defined prefix size.
		throw new NTPT3ProtocolException("Too long string in message " + messageName + ".");
	}

	/**
	 * Read the next fixed-length big-endian integer from the datagram.
	 * 
	 * @param length
	 *            is the length in bytes of the integer to read from the datagram.
	 * @return the integer read from the datagram.
	 * @throws NTPT3ProtocolException
	 *             if the integer cannot be read
	 */
	public int readBigEndianInt(int length) throws NTPT3ProtocolException {
		checkAvailability(this.pos + length);
		// pos is advanced first, and the bytes are read backwards from pos - 1, so the last byte
		// is the least significant. For example, 01 2C gives 300.
		pos += length;
		int result = 0;
		for (int i = 0; (i < length) && (i < 4); i++) {
			int temp = ((this.content[this.pos - 1 - i] & 0xFF) << (8 * i));
			result += temp;
		}
		return result;
	}
}
