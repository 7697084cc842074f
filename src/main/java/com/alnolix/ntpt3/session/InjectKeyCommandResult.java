/*
 * Carries a key-injection outcome in one of two shapes. A normal result holds a numeric injection
 * status and detail text, while a ROUTING result holds the source and destination addresses and a
 * payload for another target object.
 */
package com.alnolix.ntpt3.session;

/**
 *
 * The results of a InjectKey command execution.
 *
 */
public class InjectKeyCommandResult extends CommandResult
{
    private static final long serialVersionUID = 2500365371752908207L;

    /**
     * Only the first constructor sets this, so ROUTING results keep -99.
     */
    private int injectionStatus = -99;
    private String injectionDetail = null;

    // Set when the command is routed to another target object
    private RKIAddress sourceAddress = null;
    private RKIAddress destinationAddress = null;
    private byte[] payload = null;

    /**
     * Leaves the source and destination addresses and the payload null.
     */
    public InjectKeyCommandResult(ExecutionStatus status, String message, int injectionStatus, String detail)
    {
        super(status, message);
        this.injectionStatus = injectionStatus;
        this.injectionDetail = detail;
    }

    public InjectKeyCommandResult(RKIAddress source, RKIAddress destination, byte[] payload)
    {
        // Status is fixed to ROUTING with an empty message, and the injection detail stays null.
        super(ExecutionStatus.ROUTING, "");
        this.sourceAddress = source;
        this.destinationAddress = destination;
        this.payload = payload;
    }

    public int getInjectionStatus()
    {
        return this.injectionStatus;
    }

    public String getInjectionDetail()
    {
        return this.injectionDetail;
    }

    public RKIAddress getSourceAddress()
    {
        return this.sourceAddress;
    }

    public RKIAddress getDestinationAddress()
    {
        return this.destinationAddress;
    }

    public byte[] getPayload()
    {
        return this.payload;
    }
}
