package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.session.FileCompressionType;

/**
 * <p>
 * Terminal message requesting a file
 * </p>
 * 
 * 
 */
public class GetFileMessage extends SentMessage {
	/**
	 * File name
	 */
	private String fileName = null;
	/**
	 * File offset
	 */
	private int offset = 0;
	/**
	 * file length
	 */
	private int length = 0;
	/**
	 * Compression flag
	 */
	private FileCompressionType compressionFlag = null;

	/**
	 * Hidden constructor
	 */
	private GetFileMessage() {
		super();
		setMessageType(MessageType.GET_FILE);
	}

	/**
	 * @param fileName
	 *            File name
	 * @param offset
	 *            File offset
	 * @param length
	 *            file length
	 * @param compressionFlag
	 *            Compression type requested from the initiator, <code>null</code> for none.
	 */
	public GetFileMessage(String fileName, int offset, int length, FileCompressionType compressionFlag) {
		this();
		if (fileName != null) {
			// Backslashes are turned into forward slashes, so "dir\f.bin" is requested as
			// "dir/f.bin". A null name is stored unchanged.
			fileName = fileName.replaceAll("\\\\", "/");
		}
		this.fileName = fileName;
		this.offset = offset;
		this.length = length;
		this.compressionFlag = compressionFlag;
		// A null compression type falls back to NONE. This guarantees that getMessageContent can
		// always read a code from the field.
		if (compressionFlag == null) {
			this.compressionFlag = FileCompressionType.NONE;
		}
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Get file (31H)");
		// Wire order is the type (2), the file name, the offset (4), the length (4), then the
		// compression code (1). The peer parses in exactly this sequence.
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeVariableLengthString(this.fileName);
		helper.writeInt(this.offset, 4);
		helper.writeInt(this.length, 4);
		helper.writeInt(this.compressionFlag.getCode(), 1);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "GetFileMessage [fileName=" + this.fileName + ", compressionFlag=" + this.compressionFlag + ", offset="
				+ this.offset + ", length=" + this.length + "]";
	}
}
