package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message sent to update the progress of a secondary JOB
 * </p>
 * 
 *
 */
public class JobUpdateProgressMessage extends SentMessage {
	/**
	 * Target Job ID
	 */
	private String jobId = null;
	/**
	 * Progress as a percentage
	 */
	private int progress = 0;

	/**
	 * Hidden constructor
	 */
	private JobUpdateProgressMessage() {
		super();
		setMessageType(MessageType.UPDATE_JOB);
	}

	/**
	 * @param jobId
	 *            Target Job ID
	 * @param progress
	 *            Progress as a percentage
	 */
	public JobUpdateProgressMessage(String jobId, int progress) {
		this();
		this.jobId = jobId;
		this.progress = progress;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Update Job progress (22H)");
		helper.writeInt(getMessageTypeValue(), 2);
		helper.writeVariableLengthString(this.jobId);
		// A constant byte 0x01 always sits between the job ID and the progress value.
		helper.writeByte((byte) 0x01);
		// Progress is sent as decimal text rather than as a binary int. For example, 45 becomes
		// the two-character string "45" and 100 becomes "100".
		helper.writeVariableLengthString(String.valueOf(this.progress));
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "JobUpdateProgress [jobId=" + this.jobId + ", progress=" + this.progress + "]";
	}
}
