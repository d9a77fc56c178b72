// Stand-in of the billing platform: what one job run did, its successes, errors and report.
package org.cyberix.model.jobs;

import java.util.ArrayList;
import java.util.List;

public class JobExecutionResultImpl {

    private final JobInstance jobInstance;
    private final List<String> errors = new ArrayList<>();
    private final StringBuilder report = new StringBuilder();
    private long nbItemsCorrectlyProcessed;
    private JobExecutionResultStatusEnum status;

    public JobExecutionResultImpl(JobInstance jobInstance) {
        this.jobInstance = jobInstance;
    }

    public JobInstance getJobInstance() {
        return jobInstance;
    }

    public void registerError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }

    public void registerSucces() {
        nbItemsCorrectlyProcessed++;
    }

    public long getNbItemsCorrectlyProcessed() {
        return nbItemsCorrectlyProcessed;
    }

    public void addReport(String text) {
        report.append(text);
    }

    public void setReport(String text) {
        report.setLength(0);
        report.append(text);
    }

    public String getReport() {
        return report.toString();
    }

    public JobExecutionResultStatusEnum getStatus() {
        return status;
    }

    public void setStatus(JobExecutionResultStatusEnum status) {
        this.status = status;
    }
}
