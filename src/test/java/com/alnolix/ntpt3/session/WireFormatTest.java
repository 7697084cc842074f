/*
 * Checks the wire format helpers. MessageBuildingHelper writes little-endian integers and
 * length-prefixed fields, and MessageParsingHelper reads them back. MessageSender frames a body
 * with a 4-byte little-endian length, and MessageReceiver unwraps it. ReceivedMessageFactory and
 * the terminal-information result classes refuse malformed input. Each test either round-trips
 * built bytes through the matching reader or feeds bad bytes and expects a protocol exception or a
 * failure status.
 */
package com.alnolix.ntpt3.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.protocol.message.ReceivedMessageFactory;
import com.alnolix.ntpt3.protocol.received.TIMemoryLevelCommandResultImpl;
import com.alnolix.ntpt3.protocol.received.TIStringListCommandResultImpl;
import com.alnolix.ntpt3.protocol.util.MessageBuildingHelper;
import com.alnolix.ntpt3.protocol.util.MessageParsingHelper;
import com.alnolix.ntpt3.protocol.util.NullLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The wire format: field encoding, framing, and the building of received messages.
 */
class WireFormatTest {

    @Test
    void variableLengthPrefixesTakeOneTwoOrThreeBytesAndReadBack() throws Exception {
        // These lengths need a one, two and three byte prefix, matched by index with the expected
        // prefixes below.
        int[] lengths = { 5, 300, 20000 };
        byte[][] prefixes = { { 5 }, { (byte) 0x81, 0x2C }, { (byte) 0xC0, 0x4E, 0x20 } };
        for (int i = 0; i < lengths.length; i++) {
            byte[] data = new byte[lengths[i]];
            // A nonzero last byte, so a truncated read fails the comparison.
            data[lengths[i] - 1] = 9;
            MessageBuildingHelper builder = new MessageBuildingHelper("test");
            builder.writeVariableLengthBinary(data);
            byte[] built = builder.getBuiltMessage();
            // Only the prefix bytes are compared; the rest is checked by reading back.
            assertArrayEquals(prefixes[i], Arrays.copyOf(built, prefixes[i].length));
            assertArrayEquals(data, new MessageParsingHelper(built, "test").readVariableBinary());
        }
    }

    @Test
    void integersAreLittleEndianAndAShortFrameIsRefused() throws Exception {
        MessageBuildingHelper builder = new MessageBuildingHelper("test");
        // Writes 0x1234 in 3 bytes, little-endian, giving 0x34, 0x12, 0. The string then follows
        // as its length 3 and its bytes.
        builder.writeInt(0x1234, 3);
        builder.writeVariableLengthString("abc");
        byte[] built = builder.getBuiltMessage();
        assertArrayEquals(new byte[] { 0x34, 0x12, 0, 3, 'a', 'b', 'c' }, built);
        MessageParsingHelper parser = new MessageParsingHelper(built, "test");
        assertEquals(0x1234, parser.readInt(3));
        assertEquals("abc", parser.readVariableString());
        // All 7 bytes are consumed, so a further read of even one byte throws.
        assertThrows(NTPT3ProtocolException.class, () -> parser.readInt(1));
        // Two bytes cannot supply a 4-byte integer.
        assertThrows(NTPT3ProtocolException.class, () -> new MessageParsingHelper(new byte[] { 1, 2 }, "test").readInt(4));
    }

    @Test
    void framesCarryTheirLittleEndianLengthAndOversizedFramesAreRefused() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MessageSender(out, new NullLogger()).sendMessage(new byte[300]);
        byte[] frame = out.toByteArray();
        // 300 is 0x012C, written little-endian as 0x2C, 0x01, 0, 0.
        assertArrayEquals(new byte[] { 0x2C, 0x01, 0, 0 }, Arrays.copyOf(frame, 4));
        // The frame is the 4-byte header plus the 300-byte body.
        assertEquals(304, frame.length);
        assertEquals(300, new MessageReceiver(new ByteArrayInputStream(frame), new NullLogger()).receiveMessage().length);

        // Only a header is given, and the length it holds is refused as too large.
        byte[] oversized = { 0x41, 0x42, 0x0F, 0x00 };
        assertThrows(NTPT3ProtocolException.class,
                () -> new MessageReceiver(new ByteArrayInputStream(oversized), new NullLogger()).receiveMessage());
    }

    @Test
    void refusesFramesOfAnUnknownTypeOrTooShort() throws Exception {
        // Two bytes naming no known message type are refused.
        assertThrows(NTPT3ProtocolException.class,
                () -> ReceivedMessageFactory.createReceivedMessage(new byte[] { 0x77, 0x77 }));
        // A single byte cannot hold the 2-byte type.
        assertThrows(NTPT3ProtocolException.class, () -> ReceivedMessageFactory.createReceivedMessage(new byte[] { 0x42 }));
        // A type followed by one body byte is too short and is refused.
        assertThrows(NTPT3ProtocolException.class,
                () -> ReceivedMessageFactory.createReceivedMessage(new byte[] { 0x42, 0, 1 }));
    }

    @Test
    void terminalInformationThatCannotBeDecodedIsAFailure() {
        // One byte cannot be decoded as memory levels, so the given SUCCESS turns into
        // OTHER_FAILURE and the total reads Long.MIN_VALUE.
        TIMemoryLevelCommandResultImpl memory = new TIMemoryLevelCommandResultImpl(ExecutionStatus.SUCCESS, "", new byte[] { 5 });
        assertEquals(ExecutionStatus.OTHER_FAILURE, memory.getExecutionStatus());
        assertEquals(Long.MIN_VALUE, memory.getTotalMemory());
        // A string list that cannot be decoded is also downgraded, with a message saying the data
        // is too short.
        TIStringListCommandResultImpl list = new TIStringListCommandResultImpl(ExecutionStatus.SUCCESS, "", new byte[] { 2, 1 });
        assertEquals(ExecutionStatus.OTHER_FAILURE, list.getExecutionStatus());
        assertTrue(list.getMessage().contains("too short"));
    }
}
