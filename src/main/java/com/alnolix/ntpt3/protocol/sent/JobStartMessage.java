package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * <p>
 * Terminal message sent to declare the start of a secondary JOB
 * </p>
 * 
 *
 */
public class JobStartMessage extends SentMessage {
	/**
	 * Job ID
	 */
	private String jobId = null;
	/**
	 * Job name
	 */
	private String jobName = null;

	/**
	 * Hidden constructor
	 */
	private JobStartMessage() {
		super();
		setMessageType(MessageType.START_JOB);
	}

	/**
	 * @param jobId
	 *            Job ID
	 * @param jobName
	 *            Job name
	 */
	public JobStartMessage(String jobId, String jobName) {
		this();
		this.jobId = jobId;
		this.jobName = jobName;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Start Job (20H)");
		helper.writeInt(getMessageTypeValue(), 2);
		// The job ID goes before the job name. Both are variable-length strings, so swapping them
		// still builds a frame but with the fields reversed.
		helper.writeVariableLengthString(this.jobId);
		helper.writeVariableLengthString(this.jobName);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "JobStart [jobId=" + this.jobId + ", jobName=" + this.jobName + "]";
	}
}
