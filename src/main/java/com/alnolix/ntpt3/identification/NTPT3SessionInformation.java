package com.alnolix.ntpt3.identification;

import java.io.Serializable;

/**
 *
 * The NTPT3SessionInformation class represents the result of the client identification sequence
 *
 */
public class NTPT3SessionInformation implements Serializable {

    private static final long serialVersionUID = -7960879227065313499L;

    /**
     * The terminal is set to perform download program.
     */
    public static final int DOWNLOAD_AUTHORIZED = 1;
    /**
     * The terminal is set to run a diagnostic.
     */
    public static final int DIAGNOSTIC_AUTHORIZED = 2;
    /**
     * The terminal's parameters and data can be deleted or modified.
     */
    public static final int PARAMETER_AUTHORIZED = 4;

    /**
     * Perform Remote Key Injection.
     */
    public static final int RKI_AUTHORIZED = 64;

    /**
     * predownload transfer is authorized
     */
    public static final int BACKGROUND_DOWNLOAD = 256;

    private IdentificationResult identificationResult = null;
    private String callingApplicationId = null;
    private Version callingApplicationVersion = null;
    /**
     * This is a bit mask built from the *_AUTHORIZED and BACKGROUND_DOWNLOAD constants (1, 2, 4,
     * 64, 256), each a single bit, so several can be combined with |. For example, 69 = 1 + 4 + 64
     * means download, parameter editing and remote key injection are allowed, while diagnostic (2)
     * and background download (256) are not. Bits 8, 16, 32 and 128 have no constant here; they
     * are kept in the value, but no accessor reads them.
     */
    private int authorizedActivities = 0;
    private CallMedium callMedium = null;

    private String contractNumber = null;
    private String productCode = null;
    private String manufacturingCode = null;
    private String locationAndVersion = null;
    private String productNumber = null;
    private String serialNumberCounter = null;
    private Version protocolVersion = null;

    /**
     * The argument order differs from the field declaration order. Most arguments are Strings, so
     * swapping two of them still compiles; check the order at each call site.
     */
    public NTPT3SessionInformation(String contractNumber, String productCode, String manufacturingCode,
            String locationAndVersion, String productNumber, String serialNumberCounter, Version protocolVersion,
            IdentificationResult identificationResult, String callingApplicationId, Version callingApplicationVersion,
            int authorizedActivities, CallMedium callMedium) {

        this.identificationResult = identificationResult;
        this.callingApplicationId = callingApplicationId;
        this.callingApplicationVersion = callingApplicationVersion;
        this.authorizedActivities = authorizedActivities;
        this.callMedium = callMedium;

        this.contractNumber = contractNumber;
        this.productCode = productCode;
        this.manufacturingCode = manufacturingCode;
        this.locationAndVersion = locationAndVersion;
        this.productNumber = productNumber;
        this.serialNumberCounter = serialNumberCounter;
        this.protocolVersion = protocolVersion;
    }

    /**
     * @return the contractNumber
     */
    public String getContractNumber() {
        return this.contractNumber;
    }

    /**
     * @return the productCode
     */
    public String getProductCode() {
        return this.productCode;
    }

    /**
     * @return the manufacturingCode
     */
    public String getManufacturingCode() {
        return this.manufacturingCode;
    }

    /**
     * @return the locationAndVersion
     */
    public String getLocationAndVersion() {
        return this.locationAndVersion;
    }

    /**
     * @return the productNumber
     */
    public String getProductNumber() {
        return this.productNumber;
    }

    /**
     * @return the serialNumberCounter
     */
    public String getSerialNumberCounter() {
        return this.serialNumberCounter;
    }

    /**
     * @return the protocolVersion
     */
    public Version getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     *
     * @return The result of the identification process. The session is opened if it is accepted by the server.
     */
    public IdentificationResult getIdentificationResult() {
        return this.identificationResult;
    }

    /**
     *
     * @return An ASCII string that contains the Calling Application ID. This corresponds to the calling ApplicationId argument passed
     *         by the server during identification. Special characters must be escaped by server.
     */
    public String getCallingApplicationId() {
        return this.callingApplicationId;
    }

    /**
     * @return the callingApplicationVersion
     */
    public Version getCallingApplicationVersion() {
        return this.callingApplicationVersion;
    }

    /**
     * @return The bit mask of the authorized activities.
     */
    public int getAuthorizedActivities() {
        return this.authorizedActivities;
    }

    /**
     * @return the callMedium
     */
    public CallMedium getCallMedium() {
        return this.callMedium;
    }

    /**
     *
     * @return True if a download is authorized for the server.
     */
    public boolean isDownloadAuthorized() {
        // This returns true whenever bit 1 is set, whatever the other bits hold. A mask of 0 makes
        // every is...Authorized method and isBackgroundDownload return false.
        return (this.authorizedActivities & NTPT3SessionInformation.DOWNLOAD_AUTHORIZED) != 0;
    }

    /**
     *
     * @return True if a diagnostic is authorized for the server.
     */
    public boolean isDiagnosticAuthorized() {
        return (this.authorizedActivities & NTPT3SessionInformation.DIAGNOSTIC_AUTHORIZED) != 0;
    }

    /**
     *
     * @return True if a parameter editing is authorized for the server.
     */
    public boolean isParameterAuthorized() {
        return (this.authorizedActivities & NTPT3SessionInformation.PARAMETER_AUTHORIZED) != 0;
    }

    /**
     *
     * @return True if a server is authorized to force injector of remote keys.
     */
    public boolean isRemoteKeyInjectionAuthorized() {
        return (this.authorizedActivities & NTPT3SessionInformation.RKI_AUTHORIZED) != 0;
    }

    /**
     *
     * @return True if background download is authorized.
     */
    public boolean isBackgroundDownload() {
        return (this.authorizedActivities & NTPT3SessionInformation.BACKGROUND_DOWNLOAD) != 0;
    }

    /**
     * These package-private setters let code in this package overwrite the identification fields
     * after construction. The terminal and protocol fields have no setter and keep their
     * constructor values.
     */
    void setIdentificationResult(IdentificationResult identificationResult) {
        this.identificationResult = identificationResult;
    }

    void setCallingApplicationId(String callingApplicationId) {
        this.callingApplicationId = callingApplicationId;
    }

    void setAuthorizedActivities(int authorizedActivities) {
        this.authorizedActivities = authorizedActivities;
    }

    void setCallingApplicationVersion(Version callingApplicationVersion) {
        this.callingApplicationVersion = callingApplicationVersion;
    }

    void setCallMedium(CallMedium callMedium) {
        this.callMedium = callMedium;
    }

}
