package com.alnolix.ntpt3.session;

import java.io.Serializable;
import java.util.Calendar;

/**
 *
 * Codes returned in the status field of the jobStatus structure :<br>
 * <ul>
 * <li>JobStatus:UNLOADED: The job is available for use (i.e. it ‘s not currently loading). The job can be deleted. Please refer to
 * ClearJob command.</li>
 * <li>JobStatus:LOADING: The job is currently loading : the job can not be deleted.</li>
 * </ul>
 *
 * @see JobStatus
 */
public class JobDescription implements Serializable {

    private static final long serialVersionUID = 1325269858902717980L;

    private String id = null;
    private String name = null;
    private Calendar lastActivity = null;
    private JobStatus status = null;

    /**
     * The Calendar is stored by reference. getLastActivity returns the same object, so changes
     * made through it alter this description.
     */
    public JobDescription(String id, String name, Calendar lastActivity, JobStatus status) {
        this.id = id;
        this.name = name;
        this.lastActivity = lastActivity;
        this.status = status;
    }

    /**
     *
     * @return The identifier of the job.
     */
    public String getId() {
        return this.id;
    }

    /**
     *
     * @return The name of the job.
     */
    public String getName() {
        return this.name;
    }

    /**
     *
     * @return The local date and time of the day of the last job activity.
     */
    public Calendar getLastActivity() {
        return this.lastActivity;
    }

    /**
     *
     * @return The status of the job.
     */
    public JobStatus getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        // %1$ makes all six fields read the same argument. The output is zero-padded, as in
        // yyyy-MM-dd HH:mm:ss with a 24-hour clock.
        return "JobDescription [id=" + id + ", name=" + name + ", lastActivity="
                + String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", lastActivity) + ", status=" + status.toString() + "]";
    }
}
