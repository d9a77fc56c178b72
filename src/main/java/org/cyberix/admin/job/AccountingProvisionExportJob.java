/*
 * A job that delegates its run to AccountingProvisionExportJobBean and declares the custom fields
 * configuring it. These are an end date for the report and four boolean flags, two for report type
 * (detailed, aggregate) and two for period (monthly, annual), all attached to the job instance
 * code. Both execute overloads pass the result and the job instance to the bean unchanged.
 */
package org.cyberix.admin.job;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

@Stateless
public class AccountingProvisionExportJob extends Job {

    /**
     * These codes are both the custom field codes and the keys of the map built in
     * getCustomFields.
     */
    public static final String DETAILED_REPORT = "AccountingProvisionExportJob_detailedReport";
    public static final String AGGREGATE_REPORT = "AccountingProvisionExportJob_aggregateReport";
    public static final String MONTHLY_REPORT = "AccountingProvisionExportJob_monthlyReport";
    public static final String ANNUAL_REPORT = "AccountingProvisionExportJob_annualReport";
    public static final String END_DATE_REPORT = "AccountingProvisionExportJob_endDateReport";
    /**
     * appliesTo value shared by all five templates, tying them to this job's instances.
     */
    public static final String JOB_INSTANCE_ACCOUNTING_PROVISION_EXPORT_JOB = "JobInstance_AccountingProvisionExportJob";
    @Inject
    private AccountingProvisionExportJobBean accountingProvisionExportJobBean;

    /**
     * @see org.cyberix.service.job.Job#execute(org.cyberix.model.jobs.JobInstance, org.cyberix.model.jobs.JobExecutionResultImpl, org.cyberix.model.jobs.JobLauncherEnum)
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public JobExecutionResultStatusEnum execute(JobInstance jobInstance,
            JobExecutionResultImpl executionResult, JobLauncherEnum jobLauncher) throws BusinessException {
        // Under TransactionAttributeType.NEVER the container rejects a call made inside an active
        // transaction, so this overload runs without one.
        accountingProvisionExportJobBean.execute(executionResult, jobInstance);
        // COMPLETED is returned whatever the bean records in executionResult; a BusinessException
        // from the bean propagates instead.
        return JobExecutionResultStatusEnum.COMPLETED;
    }

    /**
     * @see org.cyberix.service.job.Job#getJobCategory()
     */
    @Override
    public JobCategoryEnum getJobCategory() {
        // Reports this job under the IMPORT_HIERARCHY category.
        return CyberixJobCategoryEnum.IMPORT_HIERARCHY;
    }

    public Map<String, CustomFieldTemplate> getCustomFields() {
        // A new map is built on every call, keyed by field code.
        Map<String, CustomFieldTemplate> result = new HashMap<>();
        // The position is appended to the tab prefix, so this field gets
        // "tab:Configuration:0;fieldGroup:Configuration:0;field:0".
        CustomFieldTemplate endDateReport = createDateCustomFieldTemplate(END_DATE_REPORT, "Date de fin du Rapport", "Configuration:0;field:0");
        result.put(END_DATE_REPORT, endDateReport);
        // The detailed and aggregate flags share the group "Type de rapport:0" as fields 0 and 1,
        // and the monthly and annual flags do the same under "Période de rapport:0".
        CustomFieldTemplate detailedReport = createBooleanCustomFieldTemplate(DETAILED_REPORT, "Rapport détaillé", "Type de rapport:0;field:0");
        result.put(DETAILED_REPORT, detailedReport);
        CustomFieldTemplate aggregateReport = createBooleanCustomFieldTemplate(AGGREGATE_REPORT, "Rapport agrégé", "Type de rapport:0;field:1");
        result.put(AGGREGATE_REPORT, aggregateReport);
        CustomFieldTemplate monthlyReport = createBooleanCustomFieldTemplate(MONTHLY_REPORT, "Rapport mensuel", "Période de rapport:0;field:0");
        result.put(MONTHLY_REPORT, monthlyReport);
        CustomFieldTemplate annualReport = createBooleanCustomFieldTemplate(ANNUAL_REPORT, "Rapport annuel", "Période de rapport:0;field:1");
        result.put(ANNUAL_REPORT, annualReport);
        return result;
    }

    private CustomFieldTemplate createBooleanCustomFieldTemplate(String code, String description, String position) {
        CustomFieldTemplate cf = new CustomFieldTemplate();
        cf.setCode(code);
        cf.setAppliesTo(JOB_INSTANCE_ACCOUNTING_PROVISION_EXPORT_JOB);
        cf.setActive(true);
        cf.setDescription(description);
        cf.setFieldType(CustomFieldTypeEnum.BOOLEAN);
        // With a default of "true" and no value required, both report types and both periods are
        // enabled unless a user turns them off.
        cf.setDefaultValue("true");
        cf.setValueRequired(false);
        cf.setGuiPosition("tab:Configuration:0;fieldGroup:".concat(position));
        return cf;
    }

    private CustomFieldTemplate createDateCustomFieldTemplate(String code, String description, String position) {
        CustomFieldTemplate cf = new CustomFieldTemplate();
        cf.setCode(code);
        cf.setAppliesTo(JOB_INSTANCE_ACCOUNTING_PROVISION_EXPORT_JOB);
        cf.setActive(true);
        cf.setDescription(description);
        cf.setFieldType(CustomFieldTypeEnum.DATE);
        // The date field has no default value, so the end date stays empty unless it is set on the
        // job instance.
        cf.setValueRequired(false);
        cf.setGuiPosition("tab:Configuration:0;fieldGroup:".concat(position));
        return cf;
    }


	/**
	 * @see org.cyberix.service.job.Job#execute(org.cyberix.model.jobs.JobExecutionResultImpl, org.cyberix.model.jobs.JobInstance)
	 */
	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
		 // Same delegation as the other overload, without the transaction attribute, returning the
		 // result it received.
		 accountingProvisionExportJobBean.execute(result, jobInstance);
		 return result;
	}
}
