package com.alnolix.ntpt3.session;

import java.io.Serializable;
import java.util.Calendar;

/**
 *
 * A file or a directory listed in a directory of the terminal.<br>
 * Two entries are equal when they have the same name and are both files or both directories.
 *
 */
public class TerminalFile implements Serializable {

    private static final long serialVersionUID = -3404226150786839524L;

    private String name = null;
    private boolean isFile = false;
    private int size = 0;
    private boolean read = false;
    private boolean write = false;
    private boolean execute = false;
    private Calendar lastModificationDate = null;

    /**
     * @param name the name of the entry
     * @param isFile true for a file, false for a directory
     * @param size the size in bytes
     * @param read true if the entry can be read
     * @param write true if the entry can be written
     * @param execute true if the entry can be executed
     * @param lastModificationDate the date of the last modification, may be null
     */
    public TerminalFile(String name, boolean isFile, int size, boolean read, boolean write, boolean execute,
            Calendar lastModificationDate) {
        this.name = name;
        this.isFile = isFile;
        this.size = size;
        this.read = read;
        this.write = write;
        this.execute = execute;
        this.lastModificationDate = lastModificationDate;
    }

    /**
     * @return the name of the entry
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return true for a file
     */
    public boolean isFile() {
        return this.isFile;
    }

    /**
     * @return true for a directory
     */
    public boolean isDirectory() {
        return !this.isFile;
    }

    /**
     * @return the size in bytes
     */
    public int getSize() {
        return this.size;
    }

    /**
     * @return true if the entry can be read
     */
    public boolean isRead() {
        return this.read;
    }

    /**
     * @return true if the entry can be written
     */
    public boolean isWrite() {
        return this.write;
    }

    /**
     * @return true if the entry can be executed
     */
    public boolean isExecute() {
        return this.execute;
    }

    /**
     * @return the date of the last modification
     */
    public Calendar getLastModificationDate() {
        return this.lastModificationDate;
    }

    /**
     * Formats the entry as a line of a directory listing, for example
     * "-rw-  1234 2020-01-31 09:05:00 app.bin".
     * 
     * @param sizeWidth the width of the size column
     * @return the line of the entry
     */
    public String toString(int sizeWidth) {
        return (this.isFile ? "-" : "d") + (this.read ? "r" : "-") + (this.write ? "w" : "-")
                + (this.execute ? "x" : "-") + " " + String.format("%" + Math.max(sizeWidth, 1) + "d", this.size)
                + " " + String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", this.lastModificationDate) + " "
                + this.name;
    }

    @Override
    public int hashCode() {
        return (this.name == null ? 0 : this.name.hashCode()) * 31 + (this.isFile ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TerminalFile)) {
            return false;
        }
        TerminalFile other = (TerminalFile) obj;
        return this.isFile == other.isFile && (this.name == null ? other.name == null : this.name.equals(other.name));
    }
}
