package com.alnolix.ntpt3.session;

import java.util.List;

/**
 * The results of a ListJobCommand command execution.
 *
 */
public class JobListCommandResult extends CommandResult {

    private static final long serialVersionUID = 1275366649118239239L;

    private List<JobDescription> jobList = null;


    public JobListCommandResult(ExecutionStatus status, String message, List<JobDescription> jobList) {
        super(status, message);
        // The list is kept by reference as given and may be null; getJobList returns that same
        // list.
        this.jobList = jobList;
    }

    /**
     *
     * @return The list of jobs.
     */
    public List<JobDescription> getJobList() {
        return this.jobList;
    }
}
