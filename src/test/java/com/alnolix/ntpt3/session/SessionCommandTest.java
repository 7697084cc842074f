/*
 * Runs NTPT3Session commands in one of two ways: through a TerminalHarness on a temporary folder
 * after identification, or through a session scripted with a fixed sequence of terminal messages.
 * Harness tests observe side effects through the harness console, the message types the terminal
 * received and the folder. Scripted tests check how the session handles replies that are out of
 * sequence, of the wrong type, or information messages of each severity. One test captures every
 * byte the session writes and compares it with the expected protocol frames. A FATAL information
 * message, sent or received, leaves the session closed, and later commands fail with
 * NTPT3ConnectionClosedException.
 */
package com.alnolix.ntpt3.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.ntpt3.exception.ErrorType;
import com.alnolix.ntpt3.exception.InterruptionType;
import com.alnolix.ntpt3.exception.NTPT3ConnectionClosedException;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InformationMessageException;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.protocol.message.MessageType;
import com.alnolix.ntpt3.protocol.sent.DeletePackageMessage;
import com.alnolix.ntpt3.protocol.sent.EchoReplySentMessage;
import com.alnolix.ntpt3.protocol.sent.GetTerminalInfoMessage;
import com.alnolix.ntpt3.protocol.sent.InformationSentMessage;
import com.alnolix.ntpt3.protocol.sent.InjectKeyMessage;
import com.alnolix.ntpt3.protocol.sent.JobStartMessage;
import com.alnolix.ntpt3.protocol.sent.JobUpdateProgressMessage;
import com.alnolix.ntpt3.protocol.sent.JobUpdateStatusMessage;
import com.alnolix.ntpt3.protocol.sent.RKIRoutingSentMessage;
import com.alnolix.ntpt3.protocol.sent.ServerIdentificationMessage;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Information, display, echo, package, application and key injection commands, against the
 * stand-in terminal or a scripted peer.
 */
class SessionCommandTest {

    /**
     * JUnit gives each test a fresh temporary folder, and the harness is built on it; the
     * assertions then read the disk space of its volume and the package files in it.
     */
    @TempDir
    Path folder;

    @Test
    void getsTheTerminalInformation() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            // POWER_INFO with no extra argument answers 'MAINS'; a null information type is
            // refused with invalid input.
            TerminalInformationCommandResult power = harness.session.getTerminalInformation(
                    TerminalInformationType.POWER_INFO, null);
            assertEquals(ExecutionStatus.SUCCESS, power.getExecutionStatus());
            assertEquals("MAINS", power.getInformation());
            assertThrows(NTPT3InvalidInputException.class, () -> harness.session.getTerminalInformation(null, null));

            // The total memory must equal the total disk space of the folder's volume, and the
            // free memory must stay between zero and that total.
            TIMemoryLevelCommandResult memory = harness.session.getMemoryLevel("RAM");
            assertEquals(ExecutionStatus.SUCCESS, memory.getExecutionStatus());
            assertEquals(folder.toFile().getTotalSpace(), memory.getTotalMemory());
            assertTrue(memory.getFreeMemory() >= 0 && memory.getFreeMemory() <= memory.getTotalMemory());

            // The lists come back in the terminal's order: two external memory devices and one key
            // injection service.
            assertEquals(List.of("USB1", "SDCARD"), harness.session.getExternalMemoryDevices().getList());
            assertEquals(List.of("RKI_SERVICE"), harness.session.getKeyInjectionServices().getList());
        }
    }

    @Test
    void displaysAndPrintsMessages() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            // The harness console keeps each displayed or printed text after a 'DISPLAY: ' or
            // 'PRINT: ' prefix, and the printed receipt text checks that non-ASCII characters pass
            // unchanged.
            assertEquals(ExecutionStatus.SUCCESS, harness.session.displayMessage("Hello").getExecutionStatus());
            assertEquals(ExecutionStatus.SUCCESS, harness.session.printMessage("Reçu n°1").getExecutionStatus());
            assertTrue(harness.console().contains("DISPLAY: Hello"));
            assertTrue(harness.console().contains("PRINT: Reçu n°1"));
            // A null display text is refused with exactly this message.
            assertEquals("The message to display must be provided.",
                    assertThrows(NTPT3Exception.class, () -> harness.session.displayMessage(null)).getMessage());
        }
    }

    @Test
    void sendsInformationMessagesAndAFatalOneClosesTheSession() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            // An INFO message with a text succeeds, but one with a null text is refused; the
            // console line is only checked after a later echo has completed.
            assertEquals(ExecutionStatus.SUCCESS,
                    session.sendInformationMessage(InterruptionType.INFO, ErrorType.MESSAGE, "Note").getExecutionStatus());
            assertEquals("A message must be provided for an INFO message.", assertThrows(NTPT3Exception.class,
                    () -> session.sendInformationMessage(InterruptionType.INFO, ErrorType.MESSAGE, null)).getMessage());
            assertEquals(ExecutionStatus.SUCCESS, session.sendEcho(5).getExecutionStatus());
            assertTrue(harness.console().contains("information from the server: INFO MESSAGE Note"));

            // Once a FATAL message has been sent the session is closed, so the next echo fails
            // with a closed-connection error; awaitTerminalEnd is called before the terminal's
            // console is read.
            session.sendInformationMessage(InterruptionType.FATAL, ErrorType.UNKNOWN, "Stop");
            assertThrows(NTPT3ConnectionClosedException.class, () -> session.sendEcho(6));
            harness.awaitTerminalEnd();
            assertTrue(harness.console().contains("information from the server: FATAL UNKNOWN Stop"));
        }
    }

    @Test
    void sendsAnEcho() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            assertEquals(ExecutionStatus.SUCCESS, harness.session.sendEcho(123456).getExecutionStatus());
        }
        // The scripted peer answers a request for echo 1 with a reply for echo 2, which the
        // session rejects as out of sequence.
        NTPT3Session session = TerminalHarness.scripted(null, new EchoReplySentMessage(2));
        assertTrue(assertThrows(NTPT3ProtocolException.class, () -> session.sendEcho(1)).getMessage()
                .contains("out-of-sequence"));
    }

    @Test
    void deletesAPackage() throws Exception {
        // The package file is created under 'packages' before the harness starts, and
        // deletePackage with false must remove it from disk.
        Files.createDirectory(folder.resolve("packages"));
        Files.write(folder.resolve("packages/app.pkg"), new byte[5]);
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            assertEquals(ExecutionStatus.SUCCESS, harness.session.deletePackage("app.pkg", false).getExecutionStatus());
            assertFalse(Files.exists(folder.resolve("packages/app.pkg")));
        }
    }

    @Test
    void getsTheRequestedApplicationsOrAnEmptyListOnAnInformationAnswer() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            RequestedApplicationsCommandResult result = harness.session.getRequestedApplications();
            assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus());
            assertEquals(List.of("PAYMENT01", "LOYALTY02"), result.getRequestedApplications());
        }
        // With the terminal's requested applications emptied, the test expects a successful empty
        // result instead of an error. It also expects the session to stay usable for an echo and a
        // COMMAND_ACK among the message types the terminal received.
        try (TerminalHarness harness = new TerminalHarness(folder,
                terminal -> terminal.requestedApplications.clear()).identify(0)) {
            RequestedApplicationsCommandResult result = harness.session.getRequestedApplications();
            assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus());
            assertTrue(result.getRequestedApplications().isEmpty());
            assertEquals(ExecutionStatus.SUCCESS, harness.session.sendEcho(1).getExecutionStatus());
            assertTrue(harness.terminal.received.contains(MessageType.COMMAND_ACK));
        }
    }

    @Test
    void injectsAKeyThroughRoutingMessagesAndRefusesOtherCommandsMeanwhile() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            // injectKey returns ROUTING together with the terminal's first routing message, from
            // TERMINAL_THUNDER to RKMS, whose payload is 'KEY REQUEST JOB42' in UTF-8.
            InjectKeyCommandResult routed = session.injectKey("RKI_SERVICE", InjectionTarget.TERMINAL, "JOB42");
            assertEquals(ExecutionStatus.ROUTING, routed.getExecutionStatus());
            assertEquals(RKIAddress.TERMINAL_THUNDER, routed.getSourceAddress());
            assertEquals(RKIAddress.RKMS, routed.getDestinationAddress());
            assertArrayEquals("KEY REQUEST JOB42".getBytes(StandardCharsets.UTF_8), routed.getPayload());

            // While the injection is under way, other commands such as an echo are refused with
            // this message.
            assertEquals("This operation is not possible while a key injection is in progress.",
                    assertThrows(NTPT3Exception.class, () -> session.sendEcho(1)).getMessage());
            // Sending a 16-byte routing message and receiving the terminal's answer ends the
            // injection with status 0 and a detail giving that byte count, after which echoes work
            // again.
            session.sendRKIRoutingMessage(RKIAddress.RKMS, RKIAddress.TERMINAL_THUNDER, new byte[16]);
            InjectKeyCommandResult status = session.receiveRKIRoutingMessage();
            assertEquals(ExecutionStatus.SUCCESS, status.getExecutionStatus());
            assertEquals(0, status.getInjectionStatus());
            assertEquals("Received 16 bytes.", status.getInjectionDetail());
            assertEquals(ExecutionStatus.SUCCESS, session.sendEcho(2).getExecutionStatus());

            // An unknown service yields UNSUPPORTED_REQUEST_ARGUMENT as a result rather than an
            // exception, and because no injection started, receiving a routing message is refused.
            assertEquals(ExecutionStatus.UNSUPPORTED_REQUEST_ARGUMENT,
                    session.injectKey("OTHER", InjectionTarget.PINPAD, "JOB43").getExecutionStatus());
            assertEquals("RKI messages can only be received when the injection has been successfully initiated.",
                    assertThrows(NTPT3Exception.class, () -> session.receiveRKIRoutingMessage()).getMessage());
        }
    }

    @Test
    void sendsTheCallersValuesInTheirProtocolFrames() throws Exception {
        // This harness is not identified beforehand. The test builds its own session, whose output
        // stream copies every bulk write into written, and identifies the terminal through it.
        try (TerminalHarness harness = new TerminalHarness(folder, terminal -> { })) {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            NTPT3Session session = NTPT3SessionFactory.createNTPT3Session(harness.socket.getInputStream(),
                    new FilterOutputStream(harness.socket.getOutputStream()) {
                        @Override
                        public void write(byte[] bytes, int offset, int length) throws IOException {
                            // Each range goes to the socket in one call, and the same range is
                            // copied into written for the comparison at the end.
                            out.write(bytes, offset, length);
                            written.write(bytes, offset, length);
                        }
                    });
            // A keep-alive far past the test's length, so that no echo comes between the commands.
            NTPT3Client client = TerminalHarness.client("SERVER01", 60000);
            harness.identify(session, client);
            // Each suspendJob and delayJob follows a startJob of J1, and the expected frames carry
            // them as job statuses '1' and '3'; the progress frame carries 37 for J1.
            session.startJob("J1", "Job one");
            session.updateJobProgress(37);
            session.suspendJob();
            session.startJob("J1", "Job one");
            session.delayJob();
            session.deletePackage("app.pkg", true);
            // 'BATTERY' is the extra argument, and it must appear in the GetTerminalInfoMessage
            // frame.
            session.getTerminalInformation(TerminalInformationType.POWER_INFO, "BATTERY");
            session.injectKey("RKI_SERVICE", InjectionTarget.TERMINAL, "JOB42");
            byte[] payload = { 1, 2, 3 };
            session.sendRKIRoutingMessage(RKIAddress.RKMS, RKIAddress.TERMINAL_THUNDER, payload);
            // The expected frames end with the routing message carrying the RKMS and
            // TERMINAL_THUNDER codes and the payload {1, 2, 3}, so receiveRKIRoutingMessage must
            // write nothing.
            session.receiveRKIRoutingMessage();

            // The whole captured byte stream must equal what frames builds from these messages in
            // this order, so any missing, extra or reordered frame fails the test.
            assertArrayEquals(TerminalHarness.frames(new ServerIdentificationMessage(client),
                    new JobStartMessage("J1", "Job one"), new JobUpdateProgressMessage("J1", 37),
                    new JobUpdateStatusMessage("J1", "1"), new JobStartMessage("J1", "Job one"),
                    new JobUpdateStatusMessage("J1", "3"), new DeletePackageMessage("app.pkg", true),
                    new GetTerminalInfoMessage(TerminalInformationType.POWER_INFO, "BATTERY"),
                    new InjectKeyMessage("RKI_SERVICE", InjectionTarget.TERMINAL, "JOB42"),
                    new RKIRoutingSentMessage(RKIAddress.RKMS.getCode(), RKIAddress.TERMINAL_THUNDER.getCode(), payload)),
                    written.toByteArray());
        }
    }

    @Test
    void handlesTheTerminalInformationMessagesBySeverity() throws Exception {
        TerminalHarness.RecordingLogger logger = new TerminalHarness.RecordingLogger();
        // An INFO message arriving before the echo reply is only logged, and the echo still
        // succeeds.
        NTPT3Session info = TerminalHarness.scripted(logger,
                new InformationSentMessage(InterruptionType.INFO, ErrorType.MESSAGE, "Warming up"),
                new EchoReplySentMessage(7));
        assertEquals(ExecutionStatus.SUCCESS, info.sendEcho(7).getExecutionStatus());
        assertTrue(logger.contains("Received information from terminal: Warming up"));

        // An ERROR message makes the command fail with NTPT3InformationMessageException carrying
        // its interruption type, error type and text. The following sendEcho with the same value 8
        // then succeeds on the scripted reply.
        NTPT3Session error = TerminalHarness.scripted(null,
                new InformationSentMessage(InterruptionType.ERROR, ErrorType.STORAGE_ERROR, "Disk full"),
                new EchoReplySentMessage(8));
        NTPT3InformationMessageException failure = assertThrows(NTPT3InformationMessageException.class,
                () -> error.sendEcho(8));
        assertEquals(InterruptionType.ERROR, failure.getInterruptionType());
        assertEquals(ErrorType.STORAGE_ERROR, failure.getErrorType());
        assertEquals("Disk full", failure.getMessage());
        assertEquals(ExecutionStatus.SUCCESS, error.sendEcho(8).getExecutionStatus());

        // A FATAL message makes the command fail as well, and it leaves the session closed for the
        // next call.
        NTPT3Session fatal = TerminalHarness.scripted(null,
                new InformationSentMessage(InterruptionType.FATAL, ErrorType.CANCELLED, "Bye"));
        assertEquals(InterruptionType.FATAL,
                assertThrows(NTPT3InformationMessageException.class, () -> fatal.sendEcho(9)).getInterruptionType());
        assertThrows(NTPT3ConnectionClosedException.class, () -> fatal.sendEcho(9));
    }

    @Test
    void aMessageOfAnUnexpectedTypeFailsTheCommand() throws Exception {
        // An echo reply where a GET_DIR_RESULT was awaited is a protocol error, and its message
        // names the expected type.
        NTPT3Session session = TerminalHarness.scripted(null, new EchoReplySentMessage(1));
        NTPT3ProtocolException failure = assertThrows(NTPT3ProtocolException.class,
                () -> session.getCurrentDirectory());
        assertTrue(failure.getMessage().contains("Expected a message of type GET_DIR_RESULT"));
    }
}
