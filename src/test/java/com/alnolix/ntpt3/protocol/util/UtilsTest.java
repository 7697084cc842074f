/*
 * Checks the directory helpers and calendar parsing and formatting of Utils through fixed input
 * and output pairs, and the compression of FileCompressionType, with no state shared between the
 * tests. Directory resolution is tried with relative, parent, absolute and null targets. Date
 * parsing is tried with local, offset, UTC and fractional-second forms. Compression is tried for a
 * size gain and for refusing bytes that are not a compressed frame.
 */
package com.alnolix.ntpt3.protocol.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.session.FileCompressionType;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The path and date rules of Utils, and the compression of FileCompressionType.
 */
class UtilsTest {

    @Test
    void resolvesDirectoriesAgainstTheCurrentOne() throws Exception {
        // '..' drops the last part of the current directory '/a/b', leaving '/a', and 'c' is then
        // appended to it.
        assertEquals("/a/c", Utils.getAbsoluteDir("../c", "/a/b"));
        assertEquals("/a/b/c", Utils.getAbsoluteDir("c", "/a/b"));
        assertEquals("/x", Utils.getAbsoluteDir("/x", "/a"));
        // A null target resolves to the root whatever the current directory is, and a name
        // containing a space is refused as invalid input.
        assertEquals("/", Utils.getAbsoluteDir(null, "/a"));
        assertThrows(NTPT3InvalidInputException.class, () -> Utils.getAbsoluteDir("a b", "/"));

        // A bare name counts as being in the current directory, while a nested path or a path
        // going up does not; an absolute path counts when its parent is the current directory,
        // here '/a'.
        assertTrue(Utils.isInCurrentDirectory("x", "/a"));
        assertFalse(Utils.isInCurrentDirectory("sub/x", "/a"));
        assertFalse(Utils.isInCurrentDirectory("../x", "/a/"));
        assertTrue(Utils.isInCurrentDirectory("/a/x", "/a"));

        // Surrounding spaces and leading or trailing slashes produce no empty parts, so the root
        // alone splits into an empty array.
        assertArrayEquals(new String[] { "a", "b" }, Utils.splitDirectoryParts(" /a/b/ "));
        assertArrayEquals(new String[0], Utils.splitDirectoryParts("/"));
    }

    @Test
    void parsesAndFormatsDates() throws Exception {
        // A date-time without an offset comes back unchanged through formatDateTime, and a date
        // alone is taken as midnight.
        Calendar local = Utils.parseCalendarDate("2020-01-31T09:05:07");
        assertEquals("2020-01-31T09:05:07", Utils.formatDateTime(local));
        assertEquals("2020-01-31T00:00:00", Utils.formatDateTime(Utils.parseCalendarDate("2020-01-31")));

        // The expected instant is 09:05:07 at GMT+2, which is 07:05:07 UTC, so the '+0200' form
        // and the 'Z' form at 07:05:07 must give the same milliseconds; clear() first zeroes the
        // milliseconds so that only the set fields count.
        Calendar zoned = Utils.parseCalendarDate("2020-01-31T09:05:07+0200");
        Calendar expected = new GregorianCalendar(TimeZone.getTimeZone("GMT+2"));
        expected.clear();
        expected.set(2020, Calendar.JANUARY, 31, 9, 5, 7);
        assertEquals(expected.getTimeInMillis(), zoned.getTimeInMillis());
        assertEquals(expected.getTimeInMillis(), Utils.parseCalendarDate("2020-01-31T07:05:07Z").getTimeInMillis());
        // The '.25' fraction adds 250 ms to that same instant, and the offset may also be written
        // with a colon.
        assertEquals(expected.getTimeInMillis() + 250,
                Utils.parseCalendarDate("2020-01-31T09:05:07.25+02:00").getTimeInMillis());

        // A non-numeric hour is reported as a protocol error, not as invalid input.
        assertThrows(NTPT3ProtocolException.class, () -> Utils.parseCalendarDate("2020-01-31Tnn:05:07"));
    }

    @Test
    void compressesAndRefusesCorruptInput() throws Exception {
        // Sixty-four identical bytes compress well, so the GZIP_FILE output must be shorter; the
        // same raw bytes are not a GZIP frame, so decompressing them must fail.
        byte[] data = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();
        assertTrue(FileCompressionType.GZIP_FILE.compress(data).length < data.length);
        assertThrows(NTPT3Exception.class, () -> FileCompressionType.GZIP_FRAME.decompress(data));
    }
}
