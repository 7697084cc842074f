package com.alnolix.ntpt3.identification;

import java.io.Serializable;

/**
 *
 * The Version class holds a version as the text exchanged during identification, such as the
 * protocol version "0300" or an application version.
 *
 */
public class Version implements Serializable {

    private static final long serialVersionUID = 2741695832214480961L;

    private String rawVersion = null;

    /**
     * @param rawVersion the text of the version, as written in the identification messages
     */
    public Version(String rawVersion) {
        this.rawVersion = rawVersion;
    }

    /**
     * @return the text of the version, as written in the identification messages
     */
    public String toRawString() {
        return this.rawVersion;
    }

    @Override
    public String toString() {
        return this.rawVersion;
    }
}
