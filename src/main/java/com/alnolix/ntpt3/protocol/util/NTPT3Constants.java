package com.alnolix.ntpt3.protocol.util;

import com.alnolix.ntpt3.session.NTPT3Logger;

public class NTPT3Constants {

	/** Default keep-alive value. */
	public static int DEFAULT_KEEPALIVE = 30000;

    /** Default manufacturing code. */
	public static String DEFAULT_MANUFACTURING_CODE = "INGENICO";

    /** The logger. */
	private static NTPT3Logger logger = null;
	
	/** Default frame size. */
	public static int DEFAULT_FRAME_SIZE = 1440;

	/**
	 * Gets the logger used to trace the NTPT3 messages.
	 * 
	 * @return the logger, a logger discarding everything if none was set.
	 */
	public static NTPT3Logger getLogger() {
	    // A NullLogger is installed on first use, so callers never get null. After
	    // setLogger(null), the next call installs a new one.
	    if (logger==null)
	        logger = new NullLogger();
		return logger;
	}

	/**
	 * Sets the logger used to trace the NTPT3 messages.
	 * 
	 * @param logger the logger to use.
	 */
	public static void setLogger(NTPT3Logger logger) {
	    NTPT3Constants.logger = logger;
    }

}
