/*
 * Builds a request that sends text either to the screen or to the printer. The flag chosen in the
 * constructor becomes a one-character destination code, and the text follows it as UTF-8 bytes.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

import java.io.UnsupportedEncodingException;

/**
 * This class represents the message to print or display.
 * The object corresponding to this message includes 
 * the content to print  and the destination (printer/display)
 *     
 */
public class PrintDisplayMessage extends SentMessage {

	private boolean display = true;
	private String text = "";
	
	private PrintDisplayMessage(){
		setMessageType(MessageType.SHOW_MESSAGE);
	}
	
	public PrintDisplayMessage(boolean display, String text){
		this();
		this.display = display;
		this.text = text;
	}
	
	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "Print/Display (54H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		// The destination code is "1" when display is true and "2" otherwise, written as a
		// one-character fixed-length field.
		if (display){
			builder.writeFixedLengthString("1", 1);
		}else {
			builder.writeFixedLengthString("2", 1);
		}
		
		try {
			// The text goes out as raw UTF-8 bytes rather than as a string field; a missing
			// charset is rethrown as NTPT3ProtocolException, so callers only have to handle the
			// library's exception type.
			builder.writeVariableLengthBinary(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new NTPT3ProtocolException("UTF-8 is not supported:" + e.getMessage());
		}
		
		return builder.getBuiltMessage();
	}
	
	@Override
	public String toString() {
		return (display?"Display":"Print") +  " [text=" + text + "]";
	}
}
