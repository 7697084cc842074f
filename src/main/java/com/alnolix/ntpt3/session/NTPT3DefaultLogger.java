package com.alnolix.ntpt3.session;

/**
 * Default backend-independent implementation of the logging mechanism.<br>
 * The default implementation prints logs on the standard output and error stream.
 */
public class NTPT3DefaultLogger implements NTPT3Logger {

    private static final long serialVersionUID = 1376226791659137864L;

    /**
     * Default constructor
     */
    public NTPT3DefaultLogger() {
        super();
    }

    /** {@inheritDoc} */
    public void fine(String message) {
        write("FINE", message, null);
    }

    /** {@inheritDoc} */
    public void fine(String message, Throwable cause) {
        write("FINE", message, cause);
    }

    /** {@inheritDoc} */
    public void finer(String message) {
        write("FINER", message, null);
    }

    /** {@inheritDoc} */
    public void finer(String message, Throwable cause) {
        write("FINER", message, cause);
    }

    /** {@inheritDoc} */
    public void finest(String message) {
        write("FINEST", message, null);
    }

    /** {@inheritDoc} */
    public void finest(String message, Throwable cause) {
        write("FINEST", message, cause);
    }

    /** {@inheritDoc} */
    public void info(String message) {
        write("INFO", message, null);
    }

    /** {@inheritDoc} */
    public void info(String message, Throwable cause) {
        write("INFO", message, cause);
    }

    /** {@inheritDoc} */
    public void severe(String message) {
        write("SEVERE", message, null);
    }

    /** {@inheritDoc} */
    public void severe(String message, Throwable cause) {
        write("SEVERE", message, cause);
    }

    /** {@inheritDoc} */
    public void warning(String message) {
        write("WARNING", message, null);
    }

    /** {@inheritDoc} */
    public void warning(String message, Throwable cause) {
        write("WARNING", message, cause);
    }

    /** {@inheritDoc} */
    public boolean isLoggableFine() {
        // Every level reports loggable. Callers that guard costly message building with these
        // checks will always build the message.
        return true;
    }

    /** {@inheritDoc} */
    public boolean isLoggableFiner() {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isLoggableFinest() {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isLoggableInfo() {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isLoggableSevere() {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isLoggableWarning() {
        return true;
    }

    /**
     * Writes the log message on the standard output stream and the exception stack trace on the standard error stream.
     * 
     * @param level
     *            is the level of the log
     * @param message
     *            is the log message
     * @param cause
     *            is the exception to log
     */
    private void write(String level, String message, Throwable cause) {
        // Messages go to System.out, but printStackTrace writes the trace to System.err, so in a
        // shared console the two can appear out of order. A null message prints as "(INFO) -
        // null", and a null cause prints no trace.
        System.out.println("(" + level + ") - " + message);
        if (cause != null) {
            cause.printStackTrace();
        }
    }
}
