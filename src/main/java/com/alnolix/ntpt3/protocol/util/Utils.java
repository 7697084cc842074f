package com.alnolix.ntpt3.protocol.util;

import com.alnolix.ntpt3.exception.NTPT3Exception;
import com.alnolix.ntpt3.exception.NTPT3InvalidInputException;
import com.alnolix.ntpt3.exception.NTPT3ProtocolException;

import java.io.StringWriter;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Calendar;

public class Utils {

    /**
     * This separator is used by dumpHex between lines and before the first line.
     */
    static String LINE_SEPARATOR =  System.getProperty("line.separator");

    /**
     * ISO 8601 date and time, with optional fractional seconds and a 'Z', +hh:mm, +hhmm or +hh
     * offset.
     */
    private static final DateTimeFormatter ISO_DATE_TIME = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).appendPattern("[XXX][X]").toFormatter();
    
	/**
	 * Parses a binary value as a little-endian number.
	 * 
	 * @param in
	 *            the binary value to convert to an integer.
	 * @return the converted integer.
	 */
	public static int littleEndianValue(byte[] in) {

		int result = 0;

		// Only the first 4 bytes are used, least significant first, and an empty array gives 0.
		// For example, {0x2C, 0x01} gives 300.
		for (int i = 0; (i < in.length) && (i < 4); i++) {
			int temp = ((in[i] & 0xFF) << (8 * i));
			result += temp;
		}

		return result;
	}
	
	/**
	 * Dumps a binary array as hexadecimal and ASCII.
	 * @param buffer is the binary array to dump
	 * @return the dump, 16 bytes per line, or null if the buffer is null.
	 */
	public static String dumpHex(byte[] buffer) {
		if (buffer == null)
			return null;
		StringWriter output = new StringWriter();
		int offset = 0;
		// The leading separator puts the dump on its own line when it is appended to a log
		// message.
		output.append(LINE_SEPARATOR);
		while (offset < buffer.length) {
			StringBuffer hex = new StringBuffer();
			StringBuffer chr = new StringBuffer();
			for (int i = 0; i < 16; i++) {
				if (offset < buffer.length) {
					byte b = buffer[offset++];
					// Formatter prints a negative byte as unsigned, so (byte) 0xAB shows as AB.
					hex.append(String.format("%02X", b));
					// Only codes 33 to 127 are shown as characters. Space, control codes and bytes
					// of 128 or more appear as '.'.
					if ((b&0xFF) > 32 && (b&0xFF) < 128)
						chr.append(String.format("%c", b&0xFF ));											
					else
						chr.append('.');
				} else
					hex.append("  ");
				// On a short last line, blank hex slots keep the character column aligned with the
				// full lines.
				hex.append(' ');
			}
			output.append(hex);
			output.append(chr);
			output.append(LINE_SEPARATOR);
		}
		final String result = output.toString();
		// This drops the trailing separator. An empty buffer gives an empty string.
		return result.substring(0,result.length()-LINE_SEPARATOR.length());
	}

	/**
	 * Parses a date string formatted according to ISO8601 and converts it to a Java Calendar instance.
	 * 
     * @param dateStr
     *            is the date string.
	 * @return a Java Calendar representing the date.
     * @throws NTPT3ProtocolException if the date cannot be parsed
	 */
	public static Calendar parseCalendarDate(String dateStr) throws NTPT3ProtocolException {
        // A string whose length is not 10, 19 or more than 19 is not parsed, and the current time
        // is returned.
        Calendar result = Calendar.getInstance();
        if (dateStr == null)
            return null;
        // The 10 and 19 character patterns are lenient and use the default time zone, so
        // out-of-range fields roll over, for example month 13 becomes January of the next year.
        // They are read as local time, as is a longer form without an offset.
        try {
            if (dateStr.length() == 10) {
                // ISO 8601 format for date only
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                java.util.Date date = formatter.parse(dateStr);
                result.setTime(date);
            }
            if (dateStr.length() == 19) {
                // ISO 8601 format for date and time without time zone information
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                java.util.Date date = formatter.parse(dateStr);
                result.setTime(date);
            }
            if (dateStr.length() > 19) {
                // ISO 8601 format for date and time with time zone information
                Instant date = Instant.from(ISO_DATE_TIME.withZone(ZoneId.systemDefault()).parse(dateStr));
                result.setTimeInMillis(date.toEpochMilli());
            }
        } catch (ParseException | DateTimeException e) {
            throw new NTPT3ProtocolException("Error when parsing the date " + dateStr + ": " + e.getMessage());
        }
        return result;
	}

	/**
	 * Formats a date in YYYY-MM-DDTHH:MM:SS format.
	 * @param date is the date to format
	 * @return the date in String format, or null if the date is null.
	 */
    public static String formatDateTime(Calendar date) {
        if (date == null)
            return null;
        // This prints the calendar's own fields with no time zone offset, for example
        // 2020-01-31T09:05:00.
        return String.format("%1$tY-%1$tm-%1$tdT%1$tH:%1$tM:%1$tS", date);
    }
	
	/**
	 * Split a directory path into parts
	 * 
	 * @param dir is the path to split
	 * @return the array of directory parts
	 */
	public static String[] splitDirectoryParts(String dir) {
		// Leading and trailing blanks are trimmed first. Null and "/" give an empty array, and an
		// empty string gives one empty part.
		if (dir == null)
			return new String[0];		
		dir = dir.trim();
		if ("/".equals(dir))
			return new String[0];
		if (dir.startsWith("/"))
			dir = dir.substring(1);
		// split drops trailing empty strings but keeps inner ones. "/a/b/" gives [a, b], while
		// "a//b" gives [a, "", b].
		return dir.split("/");
	}
	
	/**
     * Resolves a directory name against the current directory using URI resolution.
     * @throws NTPT3Exception if the directory specification is invalid
     */
	public static String getAbsoluteDir(String newDir, String currentDirectory) throws NTPT3Exception {
        if (newDir == null)
            return "/";
	    try {
    	    if (currentDirectory == null)
    	        currentDirectory = "/";
    	    // Without the trailing slash, URI resolution replaces the last segment. "/a" resolved
    	    // with "b" gives "/b", while "/a/" gives "/a/b".
    	    if (!currentDirectory.endsWith("/"))
    	        currentDirectory = currentDirectory + "/";
            URI uri = new URI(currentDirectory);
            // resolve handles ".." and absolute paths. "/a/b/" with "../c" gives "/a/c". The
            // result ends with "/" only if newDir does.
            uri = uri.resolve(newDir);
            return uri.toString();
	    } catch (Exception e) {
	        throw new NTPT3InvalidInputException(newDir+" is an invalid directory specification "+e.getMessage()+".");
	    }
	}

    /**
     * Tells if fileName, resolved as a URI against currentDirectory, lies directly in currentDirectory.
	 * @throws NTPT3Exception if the file name is invalid
     */
	public static boolean isInCurrentDirectory(String fileName, String currentDirectory) throws NTPT3Exception {
	    if (fileName == null)
	        return false;
        try {
            if (currentDirectory == null)
                currentDirectory = "/";
            if (!currentDirectory.endsWith("/"))
                currentDirectory = currentDirectory + "/";
            URI uri = new URI(currentDirectory);
            uri = uri.resolve(fileName);
            String fullFileName = uri.toString();
            // This keeps everything up to the last slash to get the parent, which is compared with
            // currentDirectory. For example, "/a/" with "x" is true, while "/a/" with "sub/x" or
            // "../x" is false.
            int pos = fullFileName.lastIndexOf("/");
            if (pos >= 0)
                fullFileName = fullFileName.substring(0,pos+1);
            return fullFileName.equals(currentDirectory);
        } catch (Exception e) {
            throw new NTPT3InvalidInputException(fileName+" is an invalid file name: "+e.getMessage()+".");
        }
    }
    
	/**
	 * Extract the file name from a path
	 * 
	 * @param fileName is the path to split
	 * @return the file name
	 */
	public static String getFileName(String fileName) {
		if (fileName == null)
			return null;
		fileName = fileName.trim();
		// A path ending in "/" gives an empty name, and a path with no slash is returned trimmed.
		int pos = fileName.lastIndexOf("/");
        if (pos >= 0)
            return fileName.substring(pos+1);
		return fileName;
	}
}
