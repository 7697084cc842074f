package com.alnolix.ntpt3.session;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.identification.CallMedium;
import com.alnolix.ntpt3.protocol.util.NTPT3Constants;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A NTPT3SynchronizationStrategyFactory used to instantiate the synchronization strategy 
 * to use, according to the definition in a configuration properties file.
 */
class NTPT3SynchronizationStrategyFactory {
    /** The name of the properties file from which to read the definitions (do not include the .properties extension) */
    private static final String SYNCHRO_PROPERTIES_FILE = "NTPT3Synchro";
    /** The name of the property containing the name of the class to use for synchronization */
    private static final String CLASS_PROPERTY = "ntpt3.synchro.strategy.class";

    /** The name of the class to use, read from the properties file */
    private static String strategyClassName = null;
    /** The Class object of the synchronization strategy class */
    private static Class<? extends NTPT3SynchronizationStrategy> strategyClass = null;
    /** Flag that is set after the properties file has been read or absence detected */
    private static boolean initialized = false;

    /**
     * Creates and initializes the synchronization strategy as read in the configuration properties file.
     * If the file does not exist, or no strategy class is defined, null is returned.
     * @param handler the PutFileHandler to send the test transactions through
     * @param callMedium the type of medium used
     * @param logger the logger to use
     * @return the synchronization strategy, in an initialized state
     * @throws NTPT3Exception if it is not possible to instantiate the strategy
     */
    static NTPT3SynchronizationStrategy createSynchronizationStrategy(final NTPT3SessionImpl.PutFileHandler handler,
            final CallMedium callMedium, final NTPT3Logger logger) throws NTPT3Exception {
        // The result is null when no properties file or no class property exists. Callers must
        // handle that case as "no synchronization".
        NTPT3SynchronizationStrategy synchroStrategy = instantiateStrategy();
        if (synchroStrategy != null) {
            synchroStrategy.initialize(handler, callMedium, logger);
        }
        return synchroStrategy;
    }

    /**
     * Instantiates the synchronization strategy class as defined in the properties file.
     * @throws NTPT3Exception if it is not possible to instantiate the strategy
     * @return the NTPT3SynchronizationStrategy instance or null
     */
    private static synchronized NTPT3SynchronizationStrategy instantiateStrategy() throws NTPT3Exception {
        if (!initialized) {
            // The flag is set before anything is read, so the lookup happens only once. After a
            // missing file, a missing property or a failed class load, later calls find
            // strategyClass null and return null instead of retrying or throwing again.
            initialized = true;

            NTPT3Logger logger = NTPT3Constants.getLogger();
            ResourceBundle implBundle = null;
            try {
                // Looked up through the default ResourceBundle search on the class path using the
                // base name, for example NTPT3Synchro.properties.
                implBundle = ResourceBundle.getBundle(SYNCHRO_PROPERTIES_FILE);
            } catch (MissingResourceException mre) {
                if (logger.isLoggableFine()) {
                    logger.fine("No synchronization properties file "
                            + SYNCHRO_PROPERTIES_FILE + ".properties located.");
                }
                // return null: no synchronization properties file present
                return null;
            }

            try {
                strategyClassName = implBundle.getString(CLASS_PROPERTY);
            } catch (MissingResourceException mre) {
                if (logger.isLoggableFine()) {
                    logger.fine("No synchronization class name specified. No synchronization will be used.");
                }
                // no class name defined: assume no synchronization (return null)
                return null;
            }

            try {
                // a class is given: try to load the given class
                strategyClass = Class.forName(strategyClassName).asSubclass(NTPT3SynchronizationStrategy.class);
            } catch (ClassNotFoundException e) {
                throw new NTPT3Exception("Could not get the concrete synchronization class " + strategyClassName
                        + ". No synchronization is used.", e);
            }

            if (logger.isLoggableFine()) {
                logger.fine("Synchronization class " + strategyClassName + " will be used.");
            }
        }

        // Reached on later calls when the first lookup found no usable class.
        if (strategyClass == null) {
            return null;
        }

        try {
            // Each call creates a new instance, which needs an accessible no-argument constructor.
            // Any failure, including one thrown by the constructor, ends in the catch below.
            NTPT3SynchronizationStrategy synchroStrategy = strategyClass.newInstance();
            return synchroStrategy;
        } catch (Exception e) {
            NTPT3Logger logger = NTPT3Constants.getLogger();
            if (logger.isLoggableFine()) {
                logger.finer("Error while instantiating the synchronization strategy.", e);
            }
            throw new NTPT3Exception("Could not instantiate the synchronization strategy class: "
                    + strategyClass + ". No synchronization is used.", e);
        }
    }
}
