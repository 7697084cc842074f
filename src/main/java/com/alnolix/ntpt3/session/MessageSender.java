package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3ConnectionClosedException;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.protocol.util.Utils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * MessageSender handles the sending of bytes to the connection output stream.
 */
public class MessageSender {
    /** Buffered output stream */
    private BufferedOutputStream outputStream = null;

    /** NTP T3 Logger (for internal use) */
    private NTPT3Logger logger = null;

    /**
     * Constructor.
     * @param output the output stream
     * @param aLogger the logger to use
     * @throws NTPT3InvalidInputException if the output stream is null
     */
    public MessageSender(OutputStream output, NTPT3Logger aLogger) throws NTPT3InvalidInputException {
        if (output == null) {
            throw new NTPT3InvalidInputException("The output stream cannot be null.");
        }
        // An already buffered stream is reused, so the flush in sendMessage reaches the caller's
        // buffer directly.
        if (output instanceof BufferedOutputStream) {
            outputStream = (BufferedOutputStream) output;
        } else {
            outputStream = new BufferedOutputStream(output);
        }
        // The logger is used without null checks in sendMessage.
        logger = aLogger;
    }

    /**
     * Sends a message to the output stream.
     * @param message the message to send
     * @throws NTPT3Exception if any invalid input is detected or an I/O error occurs
     */
    void sendMessage(byte[] message) throws NTPT3Exception {
        // Rejected before any byte is written, so the stream never receives a header without a
        // body.
        if (message == null) {
            throw new NTPT3InvalidInputException("Cannot send a null message.");
        }

        // generate header
        byte[] header = generateHeader(message);

        // print length and message in low level log
        if (logger.isLoggableFinest()) {
            logger.finest("Sending: " + Utils.dumpHex(header) + Utils.dumpHex(message));
        }

        // Header and body collect in the buffer and go out together on flush. Without the flush
        // they could stay buffered and never reach the peer.
        try {
            // send the length of the message
            outputStream.write(header);
            // send the request
            outputStream.write(message);
            // flush the stream
            outputStream.flush();
        } catch (IOException e) {
            // Any write or flush failure is treated as a lost connection. Part of the message may
            // already have been sent.
            throw new NTPT3ConnectionClosedException("Error while sending a message: " + e.getMessage(), e);
        }
    }

    /**
     * Generates the header of a message, i.e. the size field.
     * @param message the message to write
     * @return the bytes of the header to send
     */
    private byte[] generateHeader(byte[] message) {
        // generate the Longueur field (4 bytes, little-endian)
        int length = message.length;
        // The length is split low byte first. For example, 300 (0x0000012C) gives 2C 01 00 00,
        // which matches the 4-byte little-endian field read by MessageReceiver.
        byte[] header = new byte[4];
        header[0] = (byte) (length & 0x000000FF);
        header[1] = (byte) ((length >> 8) & 0x000000FF);
        header[2] = (byte) ((length >> 16) & 0x000000FF);
        header[3] = (byte) ((length >> 24) & 0x000000FF);
        return header;
    }
}
