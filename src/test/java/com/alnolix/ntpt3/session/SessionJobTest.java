package com.alnolix.ntpt3.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;

import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job commands against the stand-in terminal or a scripted peer.
 */
class SessionJobTest {

    /**
     * A fresh folder per test serves as the terminal's root.
     */
    @TempDir
    Path folder;

    @Test
    void runsAJobThroughProgressSuspensionDelayCommitAndCancellation() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            // Starting an id the terminal has not seen reports NEW_JOB.
            StartJobCommandResult started = session.startJob("J1", "Job one");
            assertEquals(ExecutionStatus.SUCCESS, started.getExecutionStatus());
            assertEquals(StartJobInfo.NEW_JOB, started.getInfo());
            assertTrue(session.isJobStarted());
            assertEquals("J1", session.getCurrentJobId());

            assertEquals(ExecutionStatus.SUCCESS, session.updateJobProgress(50).getExecutionStatus());
            // A progress of 101 is refused by throwing, while 50 is accepted.
            assertThrows(NTPT3InvalidInputException.class, () -> session.updateJobProgress(101));
            // A second job cannot start while J1 runs; it gets a refusal status with ERROR info.
            StartJobCommandResult second = session.startJob("J2", "Job two");
            assertEquals(ExecutionStatus.JOB_UPDATE_REFUSED, second.getExecutionStatus());
            assertEquals(StartJobInfo.ERROR, second.getInfo());

            // Suspending clears the session's started flag and leaves J1 resumable, so the next
            // start reports RESUME_JOB.
            assertEquals(ExecutionStatus.SUCCESS, session.suspendJob().getExecutionStatus());
            assertFalse(session.isJobStarted());
            assertEquals(StartJobInfo.RESUME_JOB, session.startJob("J1", "Job one").getInfo());
            // Delaying also leaves the job resumable.
            assertEquals(ExecutionStatus.SUCCESS, session.delayJob().getExecutionStatus());
            assertEquals(StartJobInfo.RESUME_JOB, session.startJob("J1", "Job one").getInfo());
            // Commit ends the job for good, so starting J1 again reports NEW_JOB.
            assertEquals(ExecutionStatus.SUCCESS, session.commitJob().getExecutionStatus());
            assertFalse(session.isJobStarted());
            assertEquals(StartJobInfo.NEW_JOB, session.startJob("J1", "Job one").getInfo());
            session.commitJob();

            // Cancelling by id succeeds after the job was committed.
            assertEquals(ExecutionStatus.SUCCESS, session.cancelJob("J1").getExecutionStatus());
        }
    }

    @Test
    void aJobThatTheTerminalRefusesIsNotStarted() throws Exception {
        // The scripted session has a 500 ms timeout and no identify step, and reads only the
        // prepared reply.
        NTPT3Session session = TerminalHarness.scripted(null, new SentMessage() {
            @Override
            public byte[] getMessageContent() throws NTPT3Exception {
                // The reply holds a 2-byte message type, a 1-byte info code and a length-prefixed
                // text.
                MessageBuildingHelper builder = new MessageBuildingHelper("Confirm job");
                builder.writeInt(MessageType.CONFIRM_JOB.getTypeValue(), 2);
                builder.writeInt(StartJobInfo.ERROR.getCode(), 1);
                builder.writeVariableLengthString("Job J0 is loading.");
                return builder.getBuiltMessage();
            }
        });
        // The terminal's text becomes the result message, and the refusal leaves isJobStarted
        // false.
        StartJobCommandResult refused = session.startJob("J1", "Job one");
        assertEquals(ExecutionStatus.JOB_UPDATE_REFUSED, refused.getExecutionStatus());
        assertEquals("Job J0 is loading.", refused.getMessage());
        assertFalse(session.isJobStarted());
    }

    @Test
    void listsTheTerminalJobs() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            Calendar before = Calendar.getInstance();
            // Two seconds back, so the last-activity check tolerates coarse time stamps.
            before.add(Calendar.SECOND, -2);
            harness.session.startJob("J1", "Job one");
            harness.session.commitJob();
            harness.session.startJob("J2", "Job two");

            JobListCommandResult result = harness.session.listJobs();
            assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus());
            List<JobDescription> jobs = result.getJobList();
            assertEquals(2, jobs.size());
            assertEquals("J1", jobs.get(0).getId());
            assertEquals("Job one", jobs.get(0).getName());
            // The committed J1 is listed as UNLOADED and the running J2 as LOADING.
            assertEquals(JobStatus.UNLOADED, jobs.get(0).getStatus());
            assertEquals(JobStatus.LOADING, jobs.get(1).getStatus());
            assertTrue(jobs.get(1).getLastActivity().after(before));
        }
    }
}
