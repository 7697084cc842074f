package com.alnolix.ntpt3.protocol.sent;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.session.InjectionTarget;

/**
 * <p>
 * Terminal message used to request a cryptographic key injection
 * </p>
 * 
 *
 */
public class InjectKeyMessage extends SentMessage {
	/**
	 * JOB ID
	 */
	private String jobId = null;
	/**
	 * Key injection target
	 */
	private InjectionTarget target = InjectionTarget.TERMINAL;
	/**
	 * Service that performs the SRED data encoding
	 */
	private String serviceName = null;

	/**
	 * Hidden constructor
	 */
	private InjectKeyMessage() {
		super();
		setMessageType(MessageType.INJECT_KEY);
	}

	/**
	 * @param target
	 *            Key injection target
	 * @param jobId
	 *            JOB ID
	 * 
	 * @param serviceName
	 *            Name of the service that performs the SRED data encoding
	 */
	public InjectKeyMessage(String serviceName, InjectionTarget target, String jobId) {
		this();
		this.jobId = jobId;
		// A null target keeps the field's default of TERMINAL. This way target.getCode() always
		// has a value to read.
		if (target != null) {
			this.target = target;
		}
		this.serviceName = serviceName;
	}

	@Override
	public byte[] getMessageContent() throws NTPT3Exception {
		final MessageBuildingHelper helper = new MessageBuildingHelper("Inject Key (58H)");
		helper.writeInt(getMessageTypeValue(), 2);
		// Wire order is the service name, the 1-byte target code, then the job ID. This follows
		// the constructor's argument order, not the order of its parameter docs.
		helper.writeVariableLengthString(this.serviceName);
		helper.writeInt(this.target.getCode(), 1);
		helper.writeVariableLengthString(this.jobId);
		return helper.getBuiltMessage();
	}

	@Override
	public String toString() {
		// The service name is left out of this text.
		return "InjectKey [target=" + this.target.name() + ", jobId= " + this.jobId + "]";
	}
}
