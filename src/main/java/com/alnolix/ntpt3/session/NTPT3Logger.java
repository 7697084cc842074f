package com.alnolix.ntpt3.session;

import java.io.Serializable;

/**
 * Interface describing the logging mechanism of the NTP/T3 library.<br>
 * This mechanism is meant to be wrappers of external logging solutions.<br>
 * Using this mechanism, the application linking the NTP/T3 API library can provide the
 * NTP/T3 library with its current logging solution.
 * <p>
 * Concrete implementations will have to be written to bind the NTP/T3 library to existing logging solutions<br>
 * (log4j, Java Logging Framework, etc.).<br>
 * The NTPT3DefaultLogger class provides a default and basic implementation of the logging mechanism, this
 * implementation just prints the messages to the standard output and error streams.
 * </p>
 */
public interface NTPT3Logger extends Serializable {

    /**
     * Logs a <code>SEVERE</code> level message.
     * 
     * @param message
     *            The message to log.
     */
    public void severe(String message);

    /**
     * Logs a <code>SEVERE</code> level exception associated to a message.
     * 
     * @param message
     *            The message to log.
     * @param cause
     *            The exception to log.
     */
    public void severe(String message, Throwable cause);

    /**
     * Logs a <code>WARNING</code> level message.
     * 
     * @param message
     *            The message to log.
     */
    public void warning(String message);

    /**
     * Logs a <code>WARNING</code> level exception associated to a message.
     * 
     * @param message
     *            The message to log.
     * @param cause
     *            The exception to log.
     */
    public void warning(String message, Throwable cause);

    /**
     * Logs a <code>INFO</code> level message.
     * 
     * @param message
     *            The message to log.
     */
    public void info(String message);

    /**
     * Logs a <code>INFO</code> level exception associated to a message.
     * 
     * @param message
     *            The message to log.
     * @param cause
     *            The exception to log.
     */
    public void info(String message, Throwable cause);

    /**
     * Logs a <code>FINE</code> level message.
     * 
     * @param message
     *            The message to log.
     */
    public void fine(String message);

    /**
     * Logs a <code>FINE</code> level exception associated to a message.
     * 
     * @param message
     *            The message to log.
     * @param cause
     *            The exception to log.
     */
    public void fine(String message, Throwable cause);

    /**
     * Logs a <code>FINER</code> level message.
     * 
     * @param message
     *            The message to log.
     */
    public void finer(String message);

    /**
     * Logs a <code>FINER</code> level exception associated to a message.
     * 
     * @param message
     *            The message to log.
     * @param cause
     *            The exception to log.
     */
    public void finer(String message, Throwable cause);

    /**
     * Logs a <code>FINEST</code> level message.
     * 
     * @param message
     *            The message to log.
     */
    public void finest(String message);

    /**
     * Logs a <code>FINEST</code> level exception associated to a message.
     * 
     * @param message
     *            The message to log.
     * @param cause
     *            The exception to log.
     */
    public void finest(String message, Throwable cause);

    /**
     * Checks whether a <code>SEVERE</code> level log will be performed.
     * 
     * @return true if the log will be done.
     */
    public boolean isLoggableSevere();

    /**
     * Checks whether a <code>WARNING</code> level log will be performed.
     * 
     * @return true if the log will be done.
     */
    public boolean isLoggableWarning();

    /**
     * Checks whether a <code>INFO</code> level log will be performed.
     * 
     * @return true if the log will be done.
     */
    public boolean isLoggableInfo();

    /**
     * Checks whether a <code>FINE</code> level log will be performed.
     * 
     * @return true if the log will be done.
     */
    public boolean isLoggableFine();

    /**
     * Checks whether a <code>FINER</code> level log will be performed.
     * 
     * @return true if the log will be done.
     */
    public boolean isLoggableFiner();

    /**
     * Checks whether a <code>FINEST</code> level log will be performed.
     * 
     * @return true if the log will be done.
     */
    public boolean isLoggableFinest();

}
