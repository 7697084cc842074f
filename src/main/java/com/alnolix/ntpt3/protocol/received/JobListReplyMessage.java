package com.alnolix.ntpt3.protocol.received;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.protocol.message.ReceivedMessage;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.protocol.util.Utils;
import com.alnolix.ntpt3.session.ExecutionStatus;
import com.alnolix.ntpt3.session.JobDescription;
import com.alnolix.ntpt3.session.JobStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reply of the terminal carrying its execution status and the list of its jobs.
 * 
 */
public class JobListReplyMessage extends ReceivedMessage {
    private ExecutionStatus executionStatus = null;
    private List<JobDescription> jobs = new ArrayList<JobDescription>();

    /**
     * Creates a message from the frame received on the wire
     * @param receivedFrame the binary content of the frame
     */
    public JobListReplyMessage(byte[] receivedFrame) {
        super(receivedFrame);
    }

    /**
     * Interprets the binary content of the message stored in {@link ReceivedMessage#content}.
     * It retrieves the job list sent by the terminal. The list is available with
     * {@link JobListReplyMessage#getJobList()}
     * @throws NTPT3Exception when the message is incorrect 
     */
    @Override
    public void parse() throws NTPT3Exception {
        if (content == null) throw new NTPT3Exception("Cannot parse an empty message.");
        MessageParsingHelper parser = new MessageParsingHelper(content, "Job list reply (25H)");

        // Wire layout, read strictly in order: 2-byte type, 1-byte execution status, 1-byte job
        // count, then per job two length-prefixed strings, a 1-byte status and a 24-character
        // date.
        setMessageTypeValue(parser.readInt(2));
        int code = parser.readInt(1); 
        executionStatus = ExecutionStatus.getExecutionStatusByCode(code);
        int nbJobs = parser.readInt(1);
        // Each job must consume exactly its own bytes. Reading one field too few or too many
        // shifts every later job.
        for (int i = 0; i < nbJobs; i++) {
            String jobID = parser.readVariableString();
            String jobName = parser.readVariableString();
            code = parser.readInt(1); 
            JobStatus status = JobStatus.getJobStatusByCode(code);
            String dateStr = parser.readString(24);
            Calendar date = Utils.parseCalendarDate(dateStr);
            JobDescription desc = new JobDescription(jobID, jobName, date, status);
            // Each call to parse appends to this list and never clears it first.
            jobs.add(desc);
        }
    }

    /**
     * Execution status sent by the terminal.
     * @return the execution status of the job list.
     */
    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }

    /**
     * This list contains the jobs read from the reply.
     * @return The list of jobs sent by the terminal. 
     */
    public List<JobDescription> getJobList() {
        // This is the message's own list, not a copy, so a caller's changes also show in toString.
        return jobs;
    }

    @Override
    public String toString() {
        String jobStrings = "";
        for (JobDescription desc : jobs) {
            jobStrings+= "\n" + desc.toString();
        }
        return "JobListReply [executionStatus=" + executionStatus + ", jobs="
                + jobStrings + "]";
    }

}
