package com.alnolix.ntpt3.identification;

import java.io.Serializable;

/**
 *
 * The NTPT3Client class describes the characteristics and credential of the application using this
 * NTPT3 protocol implementation.
 *
 */
public class NTPT3Client implements Serializable {

    /**
     * The serialVersionUID is pinned so that serialized instances stay readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = -4255138293099603143L;

    private String serverId = null;
    private Version serverVersion = null;
    private NTPT3ClientType clientType = null;
    private String manufacturingCode = null;
    private int keepAliveTime = 0;

    /**
     * The arguments are stored as given, with no null or range check. No setters exist, but
     * serverVersion still refers to the caller's Version object.
     */
    public NTPT3Client(String serverId, Version serverVersion, NTPT3ClientType clientType, String manufacturingCode,
            int keepAliveTime) {

        this.serverId = serverId;
        this.serverVersion = serverVersion;
        this.clientType = clientType;
        this.manufacturingCode = manufacturingCode;
        this.keepAliveTime = keepAliveTime;

    }

    /**
     * @return the serverId
     */
    public String getServerId() {
        return this.serverId;
    }

    /**
     * @return the manufacturingCode
     */
    public String getManufacturingCode() {
        return this.manufacturingCode;
    }

    /**
     * @return the keepAliveTime
     */
    public int getKeepAliveTime() {
        return this.keepAliveTime;
    }

    /**
     * @return the clientType
     */
    public NTPT3ClientType getClientType() {
        return this.clientType;
    }

    /**
     * @return the serverVersion
     */
    public Version getServerVersion() {
        return this.serverVersion;
    }

}
