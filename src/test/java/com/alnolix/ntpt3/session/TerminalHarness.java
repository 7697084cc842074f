package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.NTPT3Client;
import com.alnolix.ntpt3.identification.NTPT3ClientType;
import com.alnolix.ntpt3.identification.NTPT3SessionInformation;
import com.alnolix.ntpt3.identification.Version;
import com.alnolix.ntpt3.protocol.message.SentMessage;
import com.alnolix.ntpt3.protocol.util.NullLogger;
import com.alnolix.ntpt3.standin.StandInTerminal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Test helper: listens on a loopback port, lets the stand-in terminal call it from a thread with
 * its own folder, and opens the session as a caller does.
 */
class TerminalHarness implements AutoCloseable {

    final StandInTerminal terminal;
    final Socket socket;
    final Thread thread;
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    NTPT3Session session;
    NTPT3SessionInformation information;

    /** The response timeout of the tests' sessions, far below the 60 s default. */
    static final int RESPONSE_TIMEOUT = 5000;

    /** Starts the stand-in terminal, set up first, and accepts its call. */
    TerminalHarness(Path folder, Consumer<StandInTerminal> setup) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            terminal = new StandInTerminal(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(),
                    folder.toFile());
            terminal.console = new PrintStream(console, true, StandardCharsets.UTF_8);
            setup.accept(terminal);
            thread = new Thread(terminal, "stand-in terminal");
            thread.start();
            socket = server.accept();
        }
    }

    /** A stand-in terminal with its defaults, and an identified session over the socket. */
    static TerminalHarness identified(Path folder) throws Exception {
        return new TerminalHarness(folder, terminal -> { }).identify(0);
    }

    /** Opens the session over the socket and identifies the terminal with the given keep-alive. */
    TerminalHarness identify(int keepAlive) throws Exception {
        return identify(NTPT3SessionFactory.createNTPT3Session(socket), client("SERVER01", keepAlive));
    }

    /** Takes the session opened by the caller, sets the tests' response timeout and identifies the terminal. */
    TerminalHarness identify(NTPT3Session opened, NTPT3Client client) throws Exception {
        session = opened;
        session.setResponseTimeout(RESPONSE_TIMEOUT);
        information = session.identify(client);
        return this;
    }

    static NTPT3Client client(String serverId, int keepAlive) {
        return new NTPT3Client(serverId, new Version("0100"), NTPT3ClientType.TMS, null, keepAlive);
    }

    /** The text the stand-in terminal printed. */
    String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /** Waits for the stand-in terminal to hang up. */
    void awaitTerminalEnd() throws InterruptedException {
        thread.join(10000);
    }

    @Override
    public void close() throws Exception {
        if (session != null) {
            try {
                session.close(false);
            } catch (NTPT3Exception e) {
                // The terminal hung up first.
            }
        }
        awaitTerminalEnd();
        socket.close();
    }

    /** Frames messages as a terminal sends them: a 4-byte little-endian length, then the body. */
    static byte[] frames(SentMessage... messages) throws NTPT3Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageSender sender = new MessageSender(out, new NullLogger());
        for (SentMessage message : messages) {
            sender.sendMessage(message.getMessageContent());
        }
        return out.toByteArray();
    }

    /** A session over a scripted peer that sends the given messages and reads nothing back. */
    static NTPT3Session scripted(NTPT3Logger logger, SentMessage... messages) throws Exception {
        NTPT3Session session = NTPT3SessionFactory.createNTPT3Session(
                new ByteArrayInputStream(frames(messages)), new ByteArrayOutputStream(), logger);
        session.setResponseTimeout(500);
        return session;
    }

    /** A logger that keeps the FINE, FINER and INFO lines instead of printing them. */
    static class RecordingLogger extends NTPT3DefaultLogger {
        private static final long serialVersionUID = 1L;
        final List<String> lines = new CopyOnWriteArrayList<String>();

        @Override
        public boolean isLoggableFinest() {
            return false;
        }

        @Override
        public void fine(String message) {
            lines.add(message);
        }

        @Override
        public void finer(String message) {
            lines.add(message);
        }

        @Override
        public void info(String message) {
            lines.add(message);
        }

        boolean contains(String text) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }
}
