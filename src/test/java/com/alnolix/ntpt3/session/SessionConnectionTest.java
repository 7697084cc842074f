/*
 * Checks session creation through each NTPT3SessionFactory overload, identification, reading the
 * terminal's identity before identifying, the automatic keep-alive, the response timeout and the
 * three ways of closing. Most tests run against a TerminalHarness on a temporary folder. The
 * timeout test instead reads from an empty stream, so no answer can ever come. Keep-alive and
 * closing are observed from the terminal side, through the message types it received and the
 * end-of-communication code and message it stored.
 */
package com.alnolix.ntpt3.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.ntpt3.exception.NTPT3CommandTimeoutException;
import com.alnolix.ntpt3.exception.NTPT3ConnectionClosedException;
import com.alnolix.ntpt3.exception.NTPT3IdentificationFailedException;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.identification.CallMedium;
import com.alnolix.ntpt3.identification.IdentificationResult;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.protocol.message.MessageType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening, identifying, keeping alive and closing a session with the stand-in terminal.
 */
class SessionConnectionTest {

    /**
     * JUnit gives each test its own temporary folder; the closing test uses three subfolders of it
     * so that three harnesses can run side by side.
     */
    @TempDir
    Path folder;

    /** Opens a session with the given factory call and identifies the terminal through it. */
    private void openAndIdentify(SessionOpener opener) throws Exception {
        // A new harness per call means each factory overload identifies over its own socket, and
        // try-with-resources closes the harness afterwards.
        try (TerminalHarness harness = new TerminalHarness(folder, terminal -> { })) {
            // identify receives the session built by the opener, and the checks then read the
            // session and information that the harness kept.
            harness.identify(opener.open(harness.socket), TerminalHarness.client("SERVER01", 0));
            assertTrue(harness.session instanceof NTPT3SessionImpl);
            assertEquals(IdentificationResult.ACCEPTED, harness.information.getIdentificationResult());
        }
    }

    /**
     * A custom interface rather than java.util.function.Function, because the lambdas call factory
     * methods and socket getters that may throw checked exceptions.
     */
    private interface SessionOpener {
        NTPT3Session open(Socket socket) throws Exception;
    }

    @Test
    void opensSessionsOverSocketsAndStreamsWithOrWithoutLogger() throws Exception {
        // Covers the socket and the stream-pair overloads, each with and without a logger; the
        // logged lines show that a given logger receives descriptions of the received messages.
        openAndIdentify(socket -> NTPT3SessionFactory.createNTPT3Session(socket));
        openAndIdentify(socket -> NTPT3SessionFactory.createNTPT3Session(socket.getInputStream(), socket.getOutputStream()));
        TerminalHarness.RecordingLogger socketLogger = new TerminalHarness.RecordingLogger();
        openAndIdentify(socket -> NTPT3SessionFactory.createNTPT3Session(socket, socketLogger));
        assertTrue(socketLogger.contains("Received TerminalIdentification [productCode=T300"));
        TerminalHarness.RecordingLogger streamLogger = new TerminalHarness.RecordingLogger();
        openAndIdentify(socket -> NTPT3SessionFactory.createNTPT3Session(socket.getInputStream(),
                socket.getOutputStream(), streamLogger));
        assertTrue(streamLogger.contains("Received TerminalIdentificationAck [callingApplicationId=PAYMENT01"));

        // The cast selects the Socket overload, and a null socket is refused as invalid input.
        assertThrows(NTPT3InvalidInputException.class, () -> NTPT3SessionFactory.createNTPT3Session((Socket) null));
    }

    @Test
    void peeksAtTheTerminalThenIdentifiesItOnTheSameStream() throws Exception {
        try (TerminalHarness harness = new TerminalHarness(folder, terminal -> { })) {
            // Information is read from this BufferedInputStream, and the same stream is then given
            // to the session; identification must still succeed on it, with the same serial
            // number.
            BufferedInputStream input = new BufferedInputStream(harness.socket.getInputStream());
            NTPT3SessionInformation peeked = NTPT3SessionImpl.peekTerminalInformation(input);
            assertEquals("SN123456", peeked.getSerialNumberCounter());

            NTPT3SessionInformation identified = harness.identify(NTPT3SessionFactory.createNTPT3Session(input,
                    harness.socket.getOutputStream()), TerminalHarness.client("SERVER01", 0)).information;
            assertEquals(IdentificationResult.ACCEPTED, identified.getIdentificationResult());
            assertEquals("SN123456", identified.getSerialNumberCounter());
        }
    }

    @Test
    void identifyGivesTheTerminalInformationAndRefusesASecondIdentification() throws Exception {
        // identified returns a harness whose session is already identified, and each field checked
        // is what the harness terminal reported.
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3SessionInformation info = harness.information;
            assertEquals("T300", info.getProductCode());
            assertEquals("0300", info.getProtocolVersion().toRawString());
            assertEquals("STANDIN", info.getManufacturingCode());
            assertEquals("CONTRACT-0001", info.getContractNumber());
            assertEquals("LOC00100", info.getLocationAndVersion());
            assertEquals("PN000042", info.getProductNumber());
            assertEquals("SN123456", info.getSerialNumberCounter());
            assertEquals("PAYMENT01", info.getCallingApplicationId());
            assertEquals("010203", info.getCallingApplicationVersion().toRawString());
            assertTrue(info.isDownloadAuthorized() && info.isDiagnosticAuthorized() && info.isParameterAuthorized()
                    && info.isRemoteKeyInjectionAuthorized());
            assertFalse(info.isBackgroundDownload());
            assertEquals(CallMedium.ETHERNET_NATIVE, info.getCallMedium());

            // A second identification on an already identified session fails with
            // NTPT3IdentificationFailedException.
            assertThrows(NTPT3IdentificationFailedException.class,
                    () -> harness.session.identify(TerminalHarness.client("SERVER01", 0)));
        }
    }

    @Test
    void keepAliveEchoesReachTheListenerExceptWhileSuspended() throws Exception {
        try (TerminalHarness harness = new TerminalHarness(folder, terminal -> { }).identify(200)) {
            // Each successful keep-alive counts both latches down, so firstEcho opens on the first
            // echo and echoAfterResume on the second.
            CountDownLatch firstEcho = new CountDownLatch(1);
            CountDownLatch echoAfterResume = new CountDownLatch(2);
            harness.session.addKeepAliveListener(new KeepAliveListener() {
                private static final long serialVersionUID = 1L;

                @Override
                public void onKeepAliveSuccessful() {
                    firstEcho.countDown();
                    echoAfterResume.countDown();
                }

                @Override
                public void onKeepAliveFail(String reason) {
                }
            });
            assertTrue(firstEcho.await(5, TimeUnit.SECONDS));

            // After suspending, a 300 ms wait lets an echo already under way finish, and the ECHO
            // count taken then must not grow over the next 800 ms.
            harness.session.suspendAutomaticKeepalive();
            Thread.sleep(300);
            int echoes = Collections.frequency(harness.terminal.received, MessageType.ECHO);
            Thread.sleep(800);
            assertEquals(echoes, Collections.frequency(harness.terminal.received, MessageType.ECHO));

            // Resuming must bring successful echoes back within five seconds.
            harness.session.resumeAutomaticKeepalive();
            assertTrue(echoAfterResume.await(5, TimeUnit.SECONDS));
            // Lets the last echo end before the session closes.
            harness.session.suspendAutomaticKeepalive();
            Thread.sleep(300);
        }
    }

    @Test
    void aTerminalSilentPastTheResponseTimeoutClosesTheSession() throws Exception {
        // The input is an empty stream, so no answer ever arrives, and with a 200 ms response
        // timeout sendEcho must fail with NTPT3CommandTimeoutException.
        NTPT3Session session = NTPT3SessionFactory.createNTPT3Session(new ByteArrayInputStream(new byte[0]),
                new ByteArrayOutputStream());
        session.setResponseTimeout(200);
        // The bound lies far above the 200 ms timeout, for a loaded machine, and far below the 60 s default.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(NTPT3CommandTimeoutException.class, () -> session.sendEcho(1)));
        // The timeout leaves the session closed, so a further command fails as a closed
        // connection.
        assertThrows(NTPT3ConnectionClosedException.class, () -> session.sendEcho(2));
    }

    @Test
    void closingSendsEndOfCommunicationAndEndsTheSession() throws Exception {
        // Three harnesses, each identified in its own subfolder, are closed plainly, with the
        // recall flag, and in error with a code and a message.
        TerminalHarness plain = TerminalHarness.identified(folder.resolve("plain"));
        plain.session.close(false);
        TerminalHarness recall = TerminalHarness.identified(folder.resolve("recall"));
        recall.session.close(true);
        TerminalHarness error = TerminalHarness.identified(folder.resolve("error"));
        error.session.closeInError(7, "Bad terminal");

        // Each terminal must have received END_OF_COMM as its last message, and each session must
        // refuse commands afterwards; the harnesses are closed by hand because no
        // try-with-resources covers them.
        for (TerminalHarness harness : new TerminalHarness[] { plain, recall, error }) {
            harness.awaitTerminalEnd();
            assertEquals(MessageType.END_OF_COMM, harness.terminal.received.get(harness.terminal.received.size() - 1));
            assertThrows(NTPT3ConnectionClosedException.class, () -> harness.session.sendEcho(1));
            harness.close();
        }
        // The codes the terminals stored: 0 for a plain close, 2 for close(true), and the caller's
        // 7 with its message for closeInError.
        assertEquals(0, plain.terminal.endOfCommCode);
        assertEquals(2, recall.terminal.endOfCommCode);
        assertEquals(7, error.terminal.endOfCommCode);
        assertEquals("Bad terminal", error.terminal.endOfCommMessage);
    }
}
