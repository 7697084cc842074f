/*
 * Builds the outgoing job status update. The constructor stores a job id and its status text, and
 * getMessageContent serializes them after the message type value through a MessageBuildingHelper;
 * toString gives a readable form for logs.
 */
package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

/**
 * This class represents the job Update status message.
 * It carries the job id and the status text of the job.
 *     
 */
public class JobUpdateStatusMessage extends SentMessage {

	private String jobId = null;
	private String status = null;

	private JobUpdateStatusMessage() {
		setMessageType(MessageType.UPDATE_JOB);
	}

	public JobUpdateStatusMessage(String jobId, String status) {
		this();
		this.jobId = jobId;
		this.status = status;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		String tag = "Update Job status (22H)";
		MessageBuildingHelper builder = new MessageBuildingHelper(tag);
		builder.writeInt(getMessageTypeValue(), 2);
		builder.writeVariableLengthString(jobId);
		// A single zero byte sits between the two variable-length strings, so the id and the
		// status are always written in that order around it.
		builder.writeByte((byte) 0);
		builder.writeVariableLengthString(status);
		return builder.getBuiltMessage();
	}

	@Override
	public String toString() {
		return "JobUpdateStatus [jobId=" + jobId + ", status=" + status + "]";
	}
	
	

}
