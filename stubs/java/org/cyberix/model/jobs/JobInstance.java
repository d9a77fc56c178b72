// Stand-in of the billing platform: a configured job, its following job and its custom field values.
package org.cyberix.model.jobs;

import org.cyberix.model.CustomFieldEntity;

public class JobInstance extends CustomFieldEntity {

    private final String code;
    private final String jobTemplate;
    private JobInstance followingJob;

    public JobInstance(String code, String jobTemplate) {
        this.code = code;
        this.jobTemplate = jobTemplate;
    }

    public String getCode() {
        return code;
    }

    public String getJobTemplate() {
        return jobTemplate;
    }

    public JobInstance getFollowingJob() {
        return followingJob;
    }

    public void setFollowingJob(JobInstance followingJob) {
        this.followingJob = followingJob;
    }
}
