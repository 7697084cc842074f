package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3CommandTimeoutException;
import com.alnolix.ntpt3.exception.NTPT3ConnectionClosedException;
import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.exception.NTPT3ProtocolException;
import com.alnolix.ntpt3.protocol.util.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * MessageReceiver handles the reception of bytes from the connection input stream.
 * It can be used in blocking mode or asynchronously. The reading of received bytes is only done once.
 */
public class MessageReceiver {
    /** Maximum time to wait (in milliseconds) when blocking to read a message */
    private int responseTimeout = 30000;

    /** Buffered input stream */
    private BufferedInputStream inputStream = null;

    /** currently unprocessed message */
    private byte[] notConsumedMessage = null;

    /** NTP T3 Logger (for internal use) */
    private NTPT3Logger logger = null;

    /**
     * Polling interval for read(). A timeout is reached only after more than responseTimeout ms of
     * sleeping, so with 30000 ms and a step of 10 ms it takes 3001 sleeps (about 30010 ms) plus
     * scheduling delays.
     */
    private static int READ_SLEEP = 10; // time in ms to sleep before reading available input bytes

    /**
     * Constructor.
     * @param input the input stream
     * @param aLogger the logger to use
     * @throws NTPT3InvalidInputException if the input stream is null
     */
    MessageReceiver(InputStream input, NTPT3Logger aLogger) throws NTPT3InvalidInputException {
        if (input == null) {
            throw new NTPT3InvalidInputException("The input stream cannot be null.");
        }
        // An already buffered stream is used as is. Wrapping it again would add a second buffer,
        // and available() would count only the outer buffer's bytes.
        if (input instanceof BufferedInputStream) {
            inputStream = (BufferedInputStream) input;
        } else {
            inputStream = new BufferedInputStream(input);
        }
        // The logger is used later without null checks, so a null aLogger fails on the first
        // receive.
        logger = aLogger;
    }

    /**
     * Constructor with response timeout.
     * @param input the input stream
     * @param timeout the response timeout for message reception
     * @param aLogger the logger to use
     * @throws NTPT3InvalidInputException if the input stream is null
     */
    MessageReceiver(InputStream input, int timeout, NTPT3Logger aLogger) throws NTPT3InvalidInputException {
        this(input, aLogger);
        responseTimeout = timeout;
    }

    /**
     * Gets called to set the response timeout to use when receiving a message.
     * @param timeout the new timeout for response reception
     */
    void setResponseTimeout(int timeout) {
        this.responseTimeout = timeout;
    }

    /**
     * Receives a message.
     * @return the bytes of the message
     * @throws NTPT3Exception if reading the input stream generates IO errors
     */
    byte[] receiveMessage() throws NTPT3Exception {
        // A message pushed back by putMessageBack is returned before the stream is read again, and
        // the slot is cleared so it is delivered only once.
        if (notConsumedMessage != null) {
            byte[] msg = notConsumedMessage;
            notConsumedMessage = null;
            return msg;
        }
        // 4-byte little-endian length field
        byte[] lengthBytes = read(4);
        int messageLength = Utils.littleEndianValue(lengthBytes);
        // Caps the allocation made by read(messageLength), so a bad length field cannot make the
        // receiver allocate a huge buffer or a negative one. A declared length of 0 gives an empty
        // array without touching the stream.
        if (messageLength < 0 || messageLength > 1000000) {
            throw new NTPT3ProtocolException("Blocked the reception of a message of declared length = " + messageLength);
        }
        byte[] message = read(messageLength);
        if (logger.isLoggableFinest()) {
            logger.finest("Received:" + Utils.dumpHex(message));
        }
        return message;
    }

    /**
     * Checks if a message is waiting.
     * If one message is available, receives it.
     * @return a message if it was waiting in the input stream, or null
     * @throws NTPT3Exception if reading the input stream generates IO errors
     */
    byte[] nonBlockingReceiveMessage() throws NTPT3Exception {
        // check if there are bytes to read
        if (!isMessageWaiting()) {
            // Nothing is buffered and no byte is pending, so the call returns at once without
            // reading the stream.
            return null;
        }

        // there is at least one byte to read: we can assume that the read will be fast
        return receiveMessage();
    }

    /**
     * Checks whether there is any message waiting in the input stream.
     * @return true if there are bytes waiting to be read in the input stream
     * @throws NTPT3ConnectionClosedException if reading the input stream generates IO errors
     */
    boolean isMessageWaiting() throws NTPT3Exception {
        // check whether there is a pending message
        if (notConsumedMessage != null) {
            return true;
        }
        try {
            // This means at least one byte is pending, not a whole message. A following
            // receiveMessage() may still wait up to the timeout for each missing chunk.
            return inputStream.available () > 0;
        } catch (IOException e) {
            if (logger.isLoggableFiner()) {
                logger.finer("IO Error when reading input stream.", e);
            }
            throw new NTPT3ConnectionClosedException("Error while reading the input stream.", e);
        }
    }

    /**
     * Puts a read message that should not be consumed back in the (one-level) buffer.
     * @param message the read message that should not been consumed after all
     */
    void putMessageBack(byte[] message) {
        // the one-level buffer is supposed to be empty.
        notConsumedMessage = message;
    }

    /**
     * Reads the given number of bytes from the input stream, waiting for each chunk
     * at most the response timeout.
     * @param length the number of bytes to read
     * @return the set of bytes read
     * @throws NTPT3Exception if an exception occurs while reading
     */
    private byte[] read(final int length) throws NTPT3Exception {
        // Every declared byte must arrive before the array is returned. The loop continues until n
        // reaches length.
        byte[] buf = new byte[length];
        int n = 0;
        try {
            while (n < length) {
                // The wait counter is reset for each chunk, so a slow message can take longer than
                // responseTimeout in total, as long as each gap stays within it.
                long responseWaitTime = 0;
                // wait for available bytes, until timeout occurs
                while (inputStream.available() <= 0) {
                    // The check comes before sleeping, so the first poll happens without delay
                    // when bytes are already available.
                    if (responseWaitTime > responseTimeout) {
                        logger.info("Response timeout timer expired. Gave up reading from input stream.");
                        throw new NTPT3CommandTimeoutException("Timeout while reading a message. "
                              + "Waited for more than " + responseTimeout
                              + "ms for incoming bytes.");
                    }
                    responseWaitTime += READ_SLEEP;
                    Thread.sleep(READ_SLEEP);
                }
                // available() was positive, so the stream is not at end and read returns at least
                // one byte. This keeps n advancing without going past length.
                n += inputStream.read(buf, n, length - n);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by sleep, so callers higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new NTPT3Exception("Message reception interrupted.", e);
        } catch (SocketTimeoutException e) {
            logger.info("Timeout while reading a message: " + e.getMessage());
            if (logger.isLoggableFiner()) {
                logger.finer("Input stream Socket timeout", e);
                // Bytes after the ones already received are still zero in this dump, which shows
                // how far the read got.
                logger.finer("Expected " + length + " bytes. State of the reception byte array:" + Utils.dumpHex(buf));
            }
            throw new NTPT3CommandTimeoutException("Timeout while reading a message." , e);
        } catch (IOException e) {
            if (logger.isLoggableFiner()) {
                logger.finer("IO Error when reading input stream.", e);
                logger.finer("Expected " + length + " bytes. State of the reception byte array:" + Utils.dumpHex(buf));
            }
            throw new NTPT3ConnectionClosedException("Error while receiving a message.", e);
        }

        return buf;
    }

}
