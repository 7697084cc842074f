package com.alnolix.ntpt3.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.protocol.message.MessageType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Directory, listing, disk and file deletion commands against the stand-in terminal.
 */
class SessionDirectoryTest {

    /**
     * JUnit gives each test a fresh empty folder, which the harness hands to the terminal as its
     * root, so tests never see each other's files.
     */
    @TempDir
    Path folder;

    @Test
    void makesChangesAndRemovesDirectories() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            NTPT3Session session = harness.session;
            // A newly identified session starts at the root.
            assertEquals("/", session.getCurrentDirectory());
            assertEquals(ExecutionStatus.SUCCESS, session.makeDirectory("apps").getExecutionStatus());
            assertTrue(Files.isDirectory(folder.resolve("apps")));

            // A relative name is resolved against the current directory, here "/", so the session
            // moves to "/apps".
            assertEquals(ExecutionStatus.SUCCESS, session.changeDirectory("apps").getExecutionStatus());
            assertEquals("/apps", session.getCurrentDirectory());
            session.makeDirectory("sub");
            // An absolute path works whatever the current directory is.
            assertEquals(ExecutionStatus.SUCCESS, session.changeDirectory("/apps/sub").getExecutionStatus());
            assertEquals("/apps/sub", session.getCurrentDirectory());
            // Going back up to "/apps" is needed so that the relative "sub" in the next call names
            // "/apps/sub" and not "/apps/sub/sub".
            session.changeDirectory("..");
            assertEquals(ExecutionStatus.SUCCESS, session.removeDirectory("sub").getExecutionStatus());
            assertFalse(Files.exists(folder.resolve("apps/sub")));

            assertEquals("/apps", session.getCurrentDirectory());
            // A null path is refused by throwing, not by returning a failure status.
            assertThrows(NTPT3InvalidInputException.class, () -> session.changeDirectory(null));
        }
    }

    @Test
    void listsFilesDirectoriesOrBoth() throws Exception {
        // Three bytes, so the listed size can be checked against 3.
        Files.write(folder.resolve("a.txt"), new byte[] { 1, 2, 3 });
        Files.write(folder.resolve("b.bin"), new byte[300]);
        Files.createDirectory(folder.resolve("dir"));
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            // The first flag asks for files and the second for directories, so "dir" is absent
            // here and the files come back in name order.
            List<TerminalFile> files = harness.session.list(true, false).getFiles();
            assertEquals(List.of("a.txt", "b.bin"), names(files));
            assertEquals(3, files.get(0).getSize());
            assertTrue(files.get(0).isFile() && files.get(0).isRead() && files.get(0).isWrite());
            // Both times are cut to whole seconds because the terminal lists dates without
            // milliseconds, so 12345 ms and 12000 ms both give 12.
            assertEquals(Files.getLastModifiedTime(folder.resolve("a.txt")).toMillis() / 1000,
                    files.get(0).getLastModificationDate().getTimeInMillis() / 1000);

            List<TerminalFile> directories = harness.session.list(false, true).getFiles();
            assertEquals(List.of("dir"), names(directories));
            assertTrue(directories.get(0).isDirectory());

            ListCommandResult both = harness.session.list(true, true);
            assertEquals(ExecutionStatus.SUCCESS, both.getExecutionStatus());
            // With both flags set, the files come first and the directory follows.
            assertEquals(List.of("a.txt", "b.bin", "dir"), names(both.getFiles()));
        }
    }

    private static List<String> names(List<TerminalFile> files) {
        return files.stream().map(TerminalFile::getName).collect(Collectors.toList());
    }

    @Test
    void mountsADiskOnlyOnce() throws Exception {
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            assertEquals(ExecutionStatus.SUCCESS, harness.session.mountDisk("USB1").getExecutionStatus());
            assertTrue(Files.isDirectory(folder.resolve("USB1")));

            // A second mount of the same disk still reports success, with a message saying it is
            // already mounted.
            CommandResult again = harness.session.mountDisk("USB1");
            assertEquals(ExecutionStatus.SUCCESS, again.getExecutionStatus());
            assertEquals("Disk USB1 already mounted.", again.getMessage());
            // The terminal received exactly one MOUNT_DISK, so the repeated call was answered
            // without contacting it again.
            assertEquals(1, Collections.frequency(harness.terminal.received, MessageType.MOUNT_DISK));
        }
    }

    @Test
    void deletesAFile() throws Exception {
        Files.createDirectory(folder.resolve("logs"));
        Files.write(folder.resolve("logs/old.log"), new byte[10]);
        try (TerminalHarness harness = TerminalHarness.identified(folder)) {
            // The file sits in a subdirectory, so the path carries a directory part relative to
            // the root.
            assertEquals(ExecutionStatus.SUCCESS, harness.session.deleteFile("logs/old.log").getExecutionStatus());
            assertFalse(Files.exists(folder.resolve("logs/old.log")));
        }
    }
}
