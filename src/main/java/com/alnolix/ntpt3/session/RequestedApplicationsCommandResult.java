package com.alnolix.ntpt3.session;

import java.util.List;

/**
 * Response for 'RequestedApplications' command.
 * 
 * @see NTPT3Session#getRequestedApplications()
 */
public class RequestedApplicationsCommandResult extends CommandResult {

    private static final long serialVersionUID = 6481122504231551290L;

    /** Requested applications ids. */
    private List<String> appList = null;

    /**
     * Constructor.
     * 
     * @param status
     *            is the result of the command execution.
     * @param message
     *            is the response message from the NTPT3 server.
     * @param appList
     *            are the requested application ids.
     */
    public RequestedApplicationsCommandResult(ExecutionStatus status, String message, List<String> appList) {
        super(status, message);
        // The list is kept by reference, not copied. Changes the caller makes to it later show up
        // through getRequestedApplications, and a null list is returned as null.
        this.appList = appList;
    }

    /**
     * Gets the requested application ids.
     * 
     * @return the list of the requested application ids.
     */
    public List<String> getRequestedApplications() {
        return appList;
    }
}
