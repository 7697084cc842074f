package com.alnolix.ntpt3.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.exception.NTPT3TerminalUnavailableException;
import com.alnolix.ntpt3.protocol.message.MessageType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads, uploads and their supervision against the stand-in terminal.
 */
class SessionFileTransferTest {

    /**
     * This folder is the terminal's root, so "/dl/file.bin" in the session is folder/dl/file.bin
     * on disk.
     */
    @TempDir
    Path folder;

    /**
     * Seeding with the size makes the content repeatable, so data(5000) always yields the same
     * bytes.
     */
    private static byte[] data(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        // Half of the bytes repeat, so that gzip has something to compress.
        Arrays.fill(data, size / 2, size, (byte) 'x');
        return data;
    }

    /** A date with no milliseconds, as the terminal lists it. */
    private static Calendar date(int daysAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -daysAgo);
        // With milliseconds cleared, a date written as a file time reads back equal, which the
        // exact comparison in the upload test needs.
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    /**
     * Creates the missing parent directories, such as "dl" for "dl/file.bin", writes the content
     * and sets its modification time. The upload test relies on these times to decide between
     * resuming, replacing and skipping a file.
     */
    private Path store(String name, byte[] content, Calendar date) throws Exception {
        Path file = folder.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        Files.setLastModifiedTime(file, FileTime.fromMillis(date.getTimeInMillis()));
        return file;
    }

    /** Records what a transfer notifies, and can hold the transfer at its first progress. */
    private static class Listener implements TransferProgressListener {
        private static final long serialVersionUID = 1L;
        /**
         * Callbacks run on the transfer thread while the test thread reads the list, so a
         * concurrent list is used.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        /**
         * Each of these latches is opened by the first call of its matching callback.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch firstProgress = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);
        /**
         * A count of 1 parks every progress callback until release is counted down or 5 seconds
         * pass, and a count of 0 lets each callback return at once.
         */
        final CountDownLatch release;
        /**
         * Volatile, because it is set on the transfer thread and read on the test thread.
         */
        volatile CommandResult result;

        Listener(boolean holdAtFirstProgress) {
            release = new CountDownLatch(holdAtFirstProgress ? 1 : 0);
        }

        @Override
        public void notifyStart() {
            started.countDown();
        }

        @Override
        public void notifyProgess(int transferProgress) {
            // The value is recorded before firstProgress opens, so a test woken by that latch
            // already sees it in the list.
            progress.add(transferProgress);
            firstProgress.countDown();
            try {
                // The timed-out result is ignored, so a transfer that is never released still
                // continues after 5 seconds.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the transfer thread can still
                // see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void notifyCompletion(CommandResult commandResult) {
            result = commandResult;
            completed.countDown();
        }

        /** Aborts the transfer held at its first progress. */
        CommandResult abort(FileTransferSupervision supervision) throws InterruptedException {
            // Waits until the transfer thread is parked in its first progress callback.
            assertTrue(firstProgress.await(5, TimeUnit.SECONDS));
            // The release comes from another thread after 300 ms, so the abort request is made
            // while the transfer is still parked. If abortCommand waits for the transfer thread, a
            // release made here after the call would leave that thread held until the 5 s timeout.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                release.countDown();
            }).start();
            // Returns the result of the abort request itself. The aborted transfer reports its own
            // result through notifyCompletion.
            return supervision.abortCommand("Stop");
        }
    }

    @Test
    void downloadsAWholeFileWithEachCompressionAndAPart() throws Exception {
        byte[] content = data(5000);
        store("dl/file.bin", content, date(1));
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            // Covers every compression type, including NONE. The content always comes back
            // decompressed and equal to the original.
            for (FileCompressionType compression : FileCompressionType.values()) {
                GetFileCommandResult result = harness.session.getFile("/dl/file.bin", compression);
                assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus(), compression.toString());
                assertArrayEquals(content, result.getFileContent(), compression.toString());
                assertEquals(compression, result.getCompressionUsed());
            }
            // Offset 1000 with length 500 yields an array of 1000 + 500 = 1500 bytes, with the
            // requested part at its own offsets. Bytes below the offset are not checked.
            GetFileCommandResult part = harness.session.getFile("/dl/file.bin", FileCompressionType.NONE, 1000, 500);
            assertEquals(ExecutionStatus.SUCCESS, part.getExecutionStatus());
            assertEquals(1500, part.getFileContent().length);
            assertArrayEquals(Arrays.copyOfRange(content, 1000, 1500),
                    Arrays.copyOfRange(part.getFileContent(), 1000, 1500));

            // A missing file is reported as a status, not as an exception.
            assertEquals(ExecutionStatus.UNKNOWN_FILE_OR_DIR,
                    harness.session.getFile("/dl/missing.bin", FileCompressionType.NONE).getExecutionStatus());
        }
        // A second terminal over the same folder refuses GZIP_FILE, so the download falls back to
        // NONE and still returns the original content.
        try (TerminalHarness harness = new TerminalHarness(folder,
                terminal -> terminal.acceptedCompressions.remove(FileCompressionType.GZIP_FILE)).identify(0)) {
            GetFileCommandResult result = harness.session.getFile("/dl/file.bin", FileCompressionType.GZIP_FILE);
            assertArrayEquals(content, result.getFileContent());
            assertEquals(FileCompressionType.NONE, result.getCompressionUsed());
        }
    }

    @Test
    void downloadsInTheBackgroundAndAbortsADownload() throws Exception {
        byte[] content = data(5000);
        store("file.bin", content, date(1));
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            Listener listener = new Listener(false);
            // Returns a supervision at once, and the result arrives later through the listener.
            FileTransferSupervision supervision = harness.session.getFile("file.bin", FileCompressionType.NONE, listener);
            assertTrue(listener.completed.await(10, TimeUnit.SECONDS));
            assertEquals(0, listener.started.getCount());
            // The last progress reported is 100, whatever steps came before it.
            assertEquals(100, listener.progress.get(listener.progress.size() - 1));
            assertEquals(100, supervision.getProgress());
            GetFileCommandResult result = (GetFileCommandResult) supervision.getCommandResult();
            assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus());
            assertArrayEquals(content, result.getFileContent());
            // The listener and the supervision hand out equal results.
            assertEquals(listener.result, result);

            Listener held = new Listener(true);
            supervision = harness.session.getFile("file.bin", FileCompressionType.NONE, held);
            // Aborting the parked download is accepted as a request.
            assertEquals(ExecutionStatus.SUCCESS, held.abort(supervision).getExecutionStatus());
            assertTrue(held.completed.await(10, TimeUnit.SECONDS));
            // The download itself ends as COMMAND_ABORTED.
            assertEquals(ExecutionStatus.COMMAND_ABORTED, supervision.getCommandResult().getExecutionStatus());
            // A succeeding echo shows that the session is free again after the abort.
            assertEquals(ExecutionStatus.SUCCESS, harness.session.sendEcho(3).getExecutionStatus());
        }
    }

    @Test
    void uploadsCreatingDirectoriesResumingReplacingAndSkippingFiles() throws Exception {
        // 1050 bytes, so that 100-byte segments leave a short last segment of 50.
        byte[] content = data(1050);
        Calendar date = date(2);
        // The first 400 bytes are stored with the same date, so the upload resumes from there.
        store("resume.bin", Arrays.copyOf(content, 400), date);
        // An older date with other content leads to the file being deleted and written again.
        store("old.bin", new byte[10], date(30));
        // Same size and date but all-zero content, so the upload is skipped. The skip shows that
        // the decision rests on size and date, not on content.
        Path done = store("done.bin", new byte[content.length], date);
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            session.setFileTransferSegmentSize(100);
            // The missing directories "new" and "deep" are created by the upload.
            PutFileCommandResult created = session.putFile("/new/deep/file.bin", content, date,
                    FileCompressionType.NONE, false);
            assertEquals(ExecutionStatus.SUCCESS, created.getExecutionStatus());
            assertArrayEquals(content, Files.readAllBytes(folder.resolve("new/deep/file.bin")));
            assertEquals(date.getTimeInMillis(),
                    Files.getLastModifiedTime(folder.resolve("new/deep/file.bin")).toMillis());
            // 1050 bytes in 100-byte segments need 11 DATA_TRANSFER messages: ten full segments
            // and one of 50 bytes. No data transfer came before in this test.
            assertEquals(11, Collections.frequency(harness.terminal.received, MessageType.DATA_TRANSFER));

            session.setFileTransferSegmentSize(1440);
            PutFileCommandResult resumed = session.putFile("/resume.bin", content, date, FileCompressionType.NONE, false);
            assertEquals(ExecutionStatus.SUCCESS, resumed.getExecutionStatus());
            // Only 1050 - 400 = 650 bytes are sent when resuming.
            assertEquals(content.length - 400, resumed.getBytesTransferred());
            assertArrayEquals(content, Files.readAllBytes(folder.resolve("resume.bin")));

            assertEquals(ExecutionStatus.SUCCESS,
                    session.putFile("old.bin", content, date, FileCompressionType.NONE, false).getExecutionStatus());
            assertArrayEquals(content, Files.readAllBytes(folder.resolve("old.bin")));
            assertTrue(harness.terminal.received.contains(MessageType.DELETE_FILE));

            // A snapshot of the PUT_FILE count, to prove that the skipped upload sends none.
            int puts = Collections.frequency(harness.terminal.received, MessageType.PUT_FILE);
            assertEquals(ExecutionStatus.SUCCESS,
                    session.putFile("done.bin", content, date, FileCompressionType.NONE, false).getExecutionStatus());
            assertArrayEquals(new byte[content.length], Files.readAllBytes(done));
            assertEquals(puts, Collections.frequency(harness.terminal.received, MessageType.PUT_FILE));

            // With GZIP_FILE, the terminal stores the compressed file under the name with ".gz"
            // appended, and decompressing it gives back the content.
            PutFileCommandResult gzipped = session.putFile("zipped.bin", content, date, FileCompressionType.GZIP_FILE,
                    false);
            assertEquals(FileCompressionType.GZIP_FILE, gzipped.getCompressionUsed());
            assertArrayEquals(content,
                    FileCompressionType.GZIP_FILE.decompress(Files.readAllBytes(folder.resolve("zipped.bin.gz"))));
        }
        // A subfolder serves as the root of a terminal that refuses GZIP_FILE, so the upload falls
        // back to NONE and is stored under its plain name.
        try (TerminalHarness harness = new TerminalHarness(folder.resolve("refusing"),
                terminal -> terminal.acceptedCompressions.remove(FileCompressionType.GZIP_FILE)).identify(0)) {
            PutFileCommandResult result = harness.session.putFile("file.bin", content, date,
                    FileCompressionType.GZIP_FILE, false);
            assertEquals(ExecutionStatus.SUCCESS, result.getExecutionStatus());
            assertEquals(FileCompressionType.NONE, result.getCompressionUsed());
            assertArrayEquals(content, Files.readAllBytes(folder.resolve("refusing/file.bin")));
        }
    }

    @Test
    void uploadsInTheBackgroundAndAbortsAnUpload() throws Exception {
        byte[] content = data(3000);
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            // 3000 bytes in 500-byte segments give six steps of progress.
            harness.session.setFileTransferSegmentSize(500);
            Listener listener = new Listener(false);
            FileTransferSupervision supervision = harness.session.putFile("up.bin", content, date(1),
                    FileCompressionType.GZIP_FRAME, false, listener);
            assertTrue(listener.completed.await(10, TimeUnit.SECONDS));
            assertEquals(0, listener.started.getCount());
            // Progress is cut to whole percent of the original bytes: 500 * 100 / 3000 = 16, and
            // 2000 * 100 / 3000 = 66.
            assertEquals(List.of(16, 33, 50, 66, 83, 100), new ArrayList<Integer>(listener.progress));
            assertEquals(ExecutionStatus.SUCCESS, supervision.getCommandResult().getExecutionStatus());
            // With GZIP_FRAME, the stored file keeps its plain name and its uncompressed content,
            // unlike GZIP_FILE.
            assertArrayEquals(content, Files.readAllBytes(folder.resolve("up.bin")));

            Listener held = new Listener(true);
            supervision = harness.session.putFile("aborted.bin", content, date(1), FileCompressionType.NONE, false, held);
            assertEquals(ExecutionStatus.SUCCESS, held.abort(supervision).getExecutionStatus());
            assertTrue(held.completed.await(10, TimeUnit.SECONDS));
            assertEquals(ExecutionStatus.COMMAND_ABORTED, supervision.getCommandResult().getExecutionStatus());
            // The abort also sends the terminal an INFORMATION message.
            assertTrue(harness.terminal.received.contains(MessageType.INFORMATION));
            // The aborted upload leaves a partial file behind.
            assertTrue(Files.size(folder.resolve("aborted.bin")) < content.length);
        }
    }

    @Test
    void callsTheSynchronizationStrategyBetweenUploadFrames() throws Exception {
        List<Integer> frameNumbers = new ArrayList<Integer>();
        // Records each frame number and then measures an echo, so every call of the strategy adds
        // one ECHO at the terminal.
        NTPT3SynchronizationStrategy strategy = new NTPT3SynchronizationStrategy() {
            @Override
            protected void handleSynchronization(int frameNumber) throws NTPT3Exception {
                frameNumbers.add(frameNumber);
                measureEchoResponse(frameNumber);
            }
        };
        byte[] content = data(1000);
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            harness.session.setSynchronizationStrategy(strategy);
            // 1000 bytes in 300-byte segments make four frames: 300, 300, 300 and 100 bytes.
            harness.session.setFileTransferSegmentSize(300);
            assertEquals(ExecutionStatus.SUCCESS, harness.session.putFile("sync.bin", content, date(1),
                    FileCompressionType.NONE, false).getExecutionStatus());
            // The strategy is called before frames 2 to 4, never before the first frame.
            assertEquals(List.of(2, 3, 4), frameNumbers);
            assertEquals(3, Collections.frequency(harness.terminal.received, MessageType.ECHO));
            assertArrayEquals(content, Files.readAllBytes(folder.resolve("sync.bin")));
        }
    }

    @Test
    void refusesBadTransfersAndCallsWhileBusy() throws Exception {
        store("small.bin", data(100), date(1));
        Files.createDirectory(folder.resolve("dir"));
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            // Asking for offset 200 in a 100-byte file throws before any transfer starts.
            NTPT3InvalidInputException offset = assertThrows(NTPT3InvalidInputException.class,
                    () -> session.getFile("small.bin", FileCompressionType.NONE, 200, 10));
            assertTrue(offset.getMessage().contains("smaller than the requested offset"));
            // A directory used as a file name yields an INVALID_FILE_NAME status, both for
            // downloads and for uploads.
            assertEquals(ExecutionStatus.INVALID_FILE_NAME,
                    session.getFile("dir", FileCompressionType.NONE).getExecutionStatus());
            assertEquals(ExecutionStatus.INVALID_FILE_NAME,
                    session.putFile("dir", new byte[1], null, FileCompressionType.NONE, false).getExecutionStatus());
            // A name ending in "/" is refused by throwing, not by a status.
            assertThrows(NTPT3InvalidInputException.class,
                    () -> session.putFile("dir/", new byte[1], null, FileCompressionType.NONE, false));
            // A background transfer refused on its arguments leaves the session free.
            assertThrows(NTPT3InvalidInputException.class,
                    () -> session.getFile("dir/", FileCompressionType.NONE, new Listener(false)));
            assertThrows(NTPT3InvalidInputException.class,
                    () -> session.putFile("up.bin", null, null, FileCompressionType.NONE, false, new Listener(false)));
            // The echo succeeds, proving that the refused background calls left the session free.
            assertEquals(ExecutionStatus.SUCCESS, session.sendEcho(1).getExecutionStatus());

            Listener held = new Listener(true);
            FileTransferSupervision supervision = session.getFile("small.bin", FileCompressionType.NONE, held);
            assertTrue(held.firstProgress.await(5, TimeUnit.SECONDS));
            // While a transfer is in progress, any other command throws
            // NTPT3TerminalUnavailableException.
            assertThrows(NTPT3TerminalUnavailableException.class, () -> session.sendEcho(1));
            // Releasing the parked callback lets the download finish, so the session becomes free
            // again.
            held.release.countDown();
            assertTrue(held.completed.await(10, TimeUnit.SECONDS));
            assertEquals(ExecutionStatus.SUCCESS, supervision.getCommandResult().getExecutionStatus());
            assertEquals(ExecutionStatus.SUCCESS, session.sendEcho(2).getExecutionStatus());
        }
    }
}
