// Stand-in of the billing platform: how a job run ended.
package org.cyberix.model.jobs;

public enum JobExecutionResultStatusEnum {
    COMPLETED, FAILED
}
