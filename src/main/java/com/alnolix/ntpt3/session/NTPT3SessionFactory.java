package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3Exception;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class allowing to create <code>NTPT3Session</code> concrete object instances,
 * allowing to bind the NTP/T3 API library to desired backend technology.
 * 
 * @see NTPT3Session
 */
public class NTPT3SessionFactory {

    /** Implementation parameters properties file. */
    private static final String IMPL_PROPERTIES_FILE = "NTPT3APIImpl";
    /** Key to get NTPT3Session concrete class name from the implementation parameters properties file */
    private static final String CLASS_PROPERTY = "ntpt3.api.session.class";

    /**
     * Cached across all calls once set. It is assigned before the class is resolved, so it can
     * still hold a name whose class failed to load.
     */
    private static String sessionClassName = null;
    /**
     * While this is null, each call reads the properties file again. A failed lookup leaves it
     * null, so the next call retries from the start.
     */
    private static Class<? extends NTPT3Session> sessionClass = null;

    /**
     * Creates an NTPT3Session reference initialized over the given TCP connected socket.
     * 
     * @param connectionSocket
     *            is the TCP socket over which the NTP/T3 terminal will be contacted.
     * @return the instantiated reference.
     * @throws NTPT3Exception
     *             if the creation of the NTPT3Session failed.
     */
    public static NTPT3Session createNTPT3Session(Socket connectionSocket) throws NTPT3Exception {
        // instantiateSession either returns a new instance or throws, so every session returned
        // here has been initialized. If initialize throws, the session is not returned.
        NTPT3Session session = instantiateSession();
        if (session != null) {
            session.initialize(connectionSocket);
        }
        return session;
    }

    /**
     * Creates an NTPT3Session reference initialized over the given input and output streams.
     * 
     * @param inputStream
     *            is the input channel over which the NTP/T3 terminal will be contacted.
     * @param outputStream
     *            is the output channel over which the NTP/T3 terminal will be contacted.
     * @return the instantiated reference.
     * @throws NTPT3Exception
     *             if the creation of the NTPT3Session failed.
     */
    public static NTPT3Session createNTPT3Session(InputStream inputStream, OutputStream outputStream) throws NTPT3Exception {
        NTPT3Session session = instantiateSession();
        if (session != null) {
            session.initialize(inputStream, outputStream);
        }
        return session;
    }

    /**
     * Creates an NTPT3Session reference initialized over the given TCP connected socket. An additional user defined
     * logger is given.
     * 
     * @param connectionSocket
     *            is the TCP socket over which the NTP/T3 terminal will be contacted.
     * @param logger
     *            is the customized <code>NTPT3Logger</code>.
     * @return the instantiated reference.
     * @throws NTPT3Exception
     *             if the creation of the NTPT3Session failed.
     */
    public static NTPT3Session createNTPT3Session(Socket connectionSocket, NTPT3Logger logger) throws NTPT3Exception {
        NTPT3Session session = instantiateSession();
        if (session != null) {
            session.initialize(connectionSocket, logger);
        }
        return session;
    }

    /**
     * Creates an NTPT3Session reference initialized over the given input and output streams. An additional user
     * defined logger is given.
     * 
     * @param inputStream
     *            is the input channel over which the NTP/T3 terminal will be contacted.
     * @param outputStream
     *            is the output channel over which the NTP/T3 terminal will be contacted.
     * @param logger
     *            is the customized <code>NTPT3Logger</code>.
     * @return the instantiated reference.
     * @throws NTPT3Exception
     *             if the creation of the NTPT3Session failed.
     */
    public static NTPT3Session createNTPT3Session(InputStream inputStream, OutputStream outputStream, NTPT3Logger logger) throws NTPT3Exception {
        NTPT3Session session = instantiateSession();
        if (session != null) {
            session.initialize(inputStream, outputStream, logger);
        }
        return session;
    }

    /**
     * Instantiates a concrete session according to the <code>ntpt3.api.session.class</code> key of the
     * <code>NTPT3APIImpl.properties</code> resource file.
     * 
     * @return a new instance of concrete <code>NTPT3Session</code> implementation.
     * @throws NTPT3Exception
     *             if a <code>NTPT3Session</code> instance could not be created: concrete class not found or
     *             instantiation failure.
     */
    private static NTPT3Session instantiateSession() throws NTPT3Exception {
        // cache the class from properties
        if (sessionClass == null) {
            // get NTPT3Session concrete class name
            ResourceBundle bundle = null;
            try {
                // The base name is resolved on the classpath, so a root-level
                // NTPT3APIImpl.properties supplies the key. Locale-specific variants are checked
                // first.
                bundle = ResourceBundle.getBundle(IMPL_PROPERTIES_FILE);
            } catch (MissingResourceException mre) {
                throw new NTPT3Exception("Could not find the implementation resource file: NTPT3APIImpl.properties.", mre);
            }
            try {
                sessionClassName = bundle.getString(CLASS_PROPERTY);
            } catch (MissingResourceException mre) {
                throw new NTPT3Exception("Could not find the concrete class name in NTPT3APIImpl.properties.", mre);
            }
            // get concrete class
            try {
                // asSubclass throws ClassCastException, which is not caught here, when the named
                // class does not extend NTPT3Session.
                sessionClass = Class.forName(sessionClassName).asSubclass(NTPT3Session.class);
            } catch (ClassNotFoundException cnfe) {
                throw new NTPT3Exception("Could not get the concrete session class " + sessionClassName + ".", cnfe);
            }
        }
        // instantiate NTPT3Session concrete class
        try {
            // A new instance is created on every call, even when the class is cached. Any failure,
            // including one thrown by the constructor itself, is wrapped in NTPT3Exception.
            NTPT3Session session = sessionClass.newInstance();
            return session;
        } catch (Exception e) {
            throw new NTPT3Exception("Could not instantiate NTPT3Session.", e);
        }
    }
}
