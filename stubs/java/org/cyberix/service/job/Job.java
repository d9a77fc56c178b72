// Stand-in of the billing platform: the base of a job, with the services that the platform hands it.
package org.cyberix.service.job;

import java.util.Map;

import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Job {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;

    @Inject
    protected Provider appProvider;

    public abstract JobExecutionResultStatusEnum execute(JobInstance jobInstance, JobExecutionResultImpl executionResult,
            JobLauncherEnum jobLauncher) throws BusinessException;

    protected abstract JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException;

    public abstract JobCategoryEnum getJobCategory();

    public Map<String, CustomFieldTemplate> getCustomFields() {
        return Map.of();
    }
}
