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
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.sent.EchoReplySentMessage;
import com.alnolix.ntpt3.protocol.sent.InformationSentMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

    @TempDir
    Path folder;

    @Test
    void getsTheTerminalInformation() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            TerminalInformationCommandResult power = harness.session.getTerminalInformation(
                    TerminalInformationType.POWER_INFO, null);
            assertEquals(ExecutionStatus.SUCCESS, power.getExecutionStatus());
            assertEquals("MAINS", power.getInformation());
            assertEquals(ExecutionStatus.UNSUPPORTED_REQUEST_TYPE, harness.session.getTerminalInformation(
                    TerminalInformationType.PACKAGES_REQUIRED, null).getExecutionStatus());
            assertThrows(NTPT3InvalidInputException.class, () -> harness.session.getTerminalInformation(null, null));

            TIMemoryLevelCommandResult memory = harness.session.getMemoryLevel("RAM");
            assertEquals(ExecutionStatus.SUCCESS, memory.getExecutionStatus());
            assertEquals(folder.toFile().getTotalSpace(), memory.getTotalMemory());
            assertTrue(memory.getFreeMemory() >= 0 && memory.getFreeMemory() <= memory.getTotalMemory());

            assertEquals(List.of("USB1", "SDCARD"), harness.session.getExternalMemoryDevices().getList());
            assertEquals(List.of("RKI_SERVICE"), harness.session.getKeyInjectionServices().getList());
        }
    }

    @Test
    void displaysAndPrintsMessages() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            assertEquals(ExecutionStatus.SUCCESS, harness.session.displayMessage("Hello").getExecutionStatus());
            assertEquals(ExecutionStatus.SUCCESS, harness.session.printMessage("Reçu n°1").getExecutionStatus());
            assertTrue(harness.console().contains("DISPLAY: Hello"));
            assertTrue(harness.console().contains("PRINT: Reçu n°1"));
            assertThrows(NTPT3Exception.class, () -> harness.session.displayMessage(null));
        }
    }

    @Test
    void sendsInformationMessagesAndAFatalOneClosesTheSession() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            assertEquals(ExecutionStatus.SUCCESS,
                    session.sendInformationMessage(InterruptionType.INFO, ErrorType.MESSAGE, "Note").getExecutionStatus());
            assertThrows(NTPT3Exception.class,
                    () -> session.sendInformationMessage(InterruptionType.INFO, ErrorType.MESSAGE, null));
            assertEquals(ExecutionStatus.SUCCESS, session.sendEcho(5).getExecutionStatus());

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
    }

    @Test
    void deletesAPackage() throws Exception {
        Files.createDirectory(folder.resolve("packages"));
        Files.write(folder.resolve("packages/app.pkg"), new byte[5]);
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            assertEquals(ExecutionStatus.SUCCESS, harness.session.deletePackage("app.pkg", false).getExecutionStatus());
            assertFalse(Files.exists(folder.resolve("packages/app.pkg")));
            assertEquals(ExecutionStatus.UNKNOWN_PACKAGE,
                    harness.session.deletePackage("app.pkg", true).getExecutionStatus());
        }
    }

    @Test
    void getsTheRequestedApplicationsOrAnEmptyListOnAnInformationAnswer() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            RequestedApplicationsCommandResult result = harness.session.getRequestedApplications();
            assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus());
            assertEquals(List.of("PAYMENT01", "LOYALTY02"), result.getRequestedApplications());
        }
        try (TerminalHarness harness = new TerminalHarness(folder,
                terminal -> terminal.requestedApplications.clear()).identify(0)) {
            RequestedApplicationsCommandResult result = harness.session.getRequestedApplications();
            assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus());
            assertTrue(result.getRequestedApplications().isEmpty());
            assertEquals(ExecutionStatus.SUCCESS, harness.session.sendEcho(1).getExecutionStatus());
        }
    }

    @Test
    void injectsAKeyThroughRoutingMessagesAndRefusesOtherCommandsMeanwhile() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            InjectKeyCommandResult routed = session.injectKey("RKI_SERVICE", InjectionTarget.TERMINAL, "JOB42");
            assertEquals(ExecutionStatus.ROUTING, routed.getExecutionStatus());
            assertEquals(RKIAddress.TERMINAL_THUNDER, routed.getSourceAddress());
            assertEquals(RKIAddress.RKMS, routed.getDestinationAddress());
            assertArrayEquals("KEY REQUEST JOB42".getBytes(StandardCharsets.UTF_8), routed.getPayload());

            assertThrows(NTPT3Exception.class, () -> session.sendEcho(1));
            session.sendRKIRoutingMessage(RKIAddress.RKMS, RKIAddress.TERMINAL_THUNDER, new byte[16]);
            InjectKeyCommandResult status = session.receiveRKIRoutingMessage();
            assertEquals(ExecutionStatus.SUCCESS, status.getExecutionStatus());
            assertEquals(0, status.getInjectionStatus());
            assertEquals("Received 16 bytes.", status.getInjectionDetail());
            assertEquals(ExecutionStatus.SUCCESS, session.sendEcho(2).getExecutionStatus());

            assertEquals(ExecutionStatus.UNSUPPORTED_REQUEST_ARGUMENT,
                    session.injectKey("OTHER", InjectionTarget.PINPAD, "JOB43").getExecutionStatus());
            assertThrows(NTPT3Exception.class, () -> session.receiveRKIRoutingMessage());
        }
    }

    /** A session over a scripted peer that sends the given messages and reads nothing back. */
    private static NTPT3Session scripted(NTPT3Logger logger, SentMessage... messages) throws Exception {
        NTPT3Session session = NTPT3SessionFactory.createNTPT3Session(
                new ByteArrayInputStream(TerminalHarness.frames(messages)), new ByteArrayOutputStream(), logger);
        session.setResponseTimeout(500);
        return session;
    }

    @Test
    void handlesTheTerminalInformationMessagesBySeverity() throws Exception {
        TerminalHarness.RecordingLogger logger = new TerminalHarness.RecordingLogger();
        NTPT3Session info = scripted(logger,
                new InformationSentMessage(InterruptionType.INFO, ErrorType.MESSAGE, "Warming up"),
                new EchoReplySentMessage(7));
        assertEquals(ExecutionStatus.SUCCESS, info.sendEcho(7).getExecutionStatus());
        assertTrue(logger.contains("Received information from terminal: Warming up"));

        NTPT3Session error = scripted(null,
                new InformationSentMessage(InterruptionType.ERROR, ErrorType.STORAGE_ERROR, "Disk full"),
                new EchoReplySentMessage(8));
        NTPT3InformationMessageException failure = assertThrows(NTPT3InformationMessageException.class,
                () -> error.sendEcho(8));
        assertEquals(InterruptionType.ERROR, failure.getInterruptionType());
        assertEquals(ErrorType.STORAGE_ERROR, failure.getErrorType());
        assertEquals("Disk full", failure.getMessage());
        assertEquals(ExecutionStatus.SUCCESS, error.sendEcho(8).getExecutionStatus());

        NTPT3Session fatal = scripted(null,
                new InformationSentMessage(InterruptionType.FATAL, ErrorType.CANCELLED, "Bye"));
        assertEquals(InterruptionType.FATAL,
                assertThrows(NTPT3InformationMessageException.class, () -> fatal.sendEcho(9)).getInterruptionType());
        assertThrows(NTPT3ConnectionClosedException.class, () -> fatal.sendEcho(9));
    }

    @Test
    void aMessageOfAnUnexpectedTypeFailsTheCommand() throws Exception {
        NTPT3Session session = scripted(null, new EchoReplySentMessage(1));
        NTPT3ProtocolException failure = assertThrows(NTPT3ProtocolException.class,
                () -> session.getCurrentDirectory());
        assertTrue(failure.getMessage().contains("Expected a message of type GET_DIR_RESULT"));
    }
}
