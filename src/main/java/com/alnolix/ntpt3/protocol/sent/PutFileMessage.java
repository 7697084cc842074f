/*
 * Builds the announcement that comes before a file transfer. The constructor normalizes the path
 * and defaults the compression type, and getMessageContent writes the name, the formatted date,
 * the size and the compression code in that order.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.protocol.util.Utils;
import com.alnolix.ntpt3.session.FileCompressionType;

import java.util.Calendar;

/**
 * This class represents the message to sent a file to the iSMP. 
 * The object corresponding to this message include the file name, file date
 * file size and the file compression type (NONE when not given).   
 *     
 */
public class PutFileMessage extends SentMessage {

	private String fileName = null;
	private Calendar fileDate = null;
	private int size = 0;
	/**
	 * This stays NONE when the constructor receives a null compression type, so getMessageContent
	 * and toString can call methods on it without checking for null.
	 */
	private FileCompressionType compressionFlag = FileCompressionType.NONE;

	private PutFileMessage() {
		setMessageType(MessageType.PUT_FILE);
	}

	public PutFileMessage(String fileName, Calendar fileDate, int size, FileCompressionType compressionFlag) {
		this();
		if (fileName != null){
			// Each backslash becomes a forward slash, so "dir\file.bin" becomes "dir/file.bin"; a
			// null name stays null.
			fileName = fileName.replaceAll("\\\\", "/");
		} 
		this.fileName = fileName;
		this.fileDate = fileDate;
		this.size = size;
		if (compressionFlag != null) this.compressionFlag = compressionFlag;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "Put file (32H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		builder.writeVariableLengthString(fileName);
		// The date string from Utils.formatDateTime is written into a fixed 19-character field.
		String dateStr = Utils.formatDateTime(fileDate);
		builder.writeFixedLengthString(dateStr, 19);
		builder.writeInt(size, 4);
		builder.writeInt(compressionFlag.getCode(), 1);
		return builder.getBuiltMessage();
	}


	@Override
	public String toString() {
		// For log output, fileDate is rendered as year-month-day hour:minute:second.
		return "PutFile [file= " + fileName
				+ ", fileDate=" + String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", fileDate)
				+ ", size=" + size + ", compressionFlag="
				+ compressionFlag.toString() + "]";
	}
}
