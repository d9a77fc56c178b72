/*
 * Marks as "Traité", with no other processing, the pending pod events that fall outside a fixed
 * list of CONTRAT natures. Each execute reads all "A traiter" rows of ct_pod_event and keeps those
 * isOtherType accepts. It updates each kept row's status and counts a success, then writes a
 * report with the success count read back from the result. Both overloads do the same work and
 * differ only in what they return.
 */
package com.obroto.pod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;

@Stateless
public class OtherPodEventProcessingJob extends Job {

    private static final String CT_POD_EVENT_TABLE="ct_pod_event";

    private static final String CF_PEVENT_STATUT_CORE_FIELD="cf_pevent_statut_core";

    private CustomTableService customTableService = (CustomTableService) EjbUtils.getServiceInterface("CustomTableService");
    /**
     * Assigned at the start of each execute; the loop and the report both go through it.
     */
    private JobExecutionResultImpl jobExecutionResult;


    @Override
    public JobExecutionResultStatusEnum execute(JobInstance jobInstance, JobExecutionResultImpl executionResult, JobLauncherEnum jobLauncher) throws BusinessException {
        jobExecutionResult = executionResult;

        getPodEventWithStatusToProcess().stream()
                .filter(this::isOtherType)
                .forEach(podEvent -> {
                    // A missing or non-numeric id throws. With no catch here, that ends the run
                    // before the remaining rows are marked.
                    Long pevent_id = Long.valueOf(podEvent.get("id").toString());
                    customTableService.updateValue(CT_POD_EVENT_TABLE,pevent_id, CF_PEVENT_STATUT_CORE_FIELD,"Traité");
                    jobExecutionResult.registerSucces();
                });

        // The count is read from the result after the loop, so it reflects the successes
        // registered on this result object.
        jobExecutionResult.setReport("Job ended and "+jobExecutionResult.getNbItemsCorrectlyProcessed()+" pod event has been processed");

        return JobExecutionResultStatusEnum.COMPLETED;
    }

    private boolean isOtherType(Map<String, Object> podEventWithStatusToProcess) {

        // True for any event whose type is not CONTRAT, including a missing type, and for CONTRAT
        // events whose nature is outside the seven listed. Example: CONTRAT with RES is left
        // alone. TECHNIQUE with MCT is accepted here and also passes the modification job's
        // filter, so whichever of the two jobs reads that row first settles it.
        return !"CONTRAT".equals(podEventWithStatusToProcess.get("cf_pevent_event_type")) ||
                ("CONTRAT".equals(podEventWithStatusToProcess.get("cf_pevent_event_type")) &&
                        !Arrays.asList("RES", "CFNS", "MCF", "MCT", "PMES", "MES", "CFNE").contains(podEventWithStatusToProcess.get("cf_pevent_event_nature")));
    }


    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.MEDIATION;
    }

    private List<Map<String, Object>> getPodEventWithStatusToProcess(){
        Map<String, Object> filter = new HashMap<>();
        filter.put(CF_PEVENT_STATUT_CORE_FIELD,"A traiter");
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filter);
        return customTableService.list(CT_POD_EVENT_TABLE,paginationConfiguration);
    }

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // Same work as the other overload; returns the given result instead of a status.
        jobExecutionResult = result;

        getPodEventWithStatusToProcess().stream()
                .filter(this::isOtherType)
                .forEach(podEvent -> {
                    Long pevent_id = Long.valueOf(podEvent.get("id").toString());
                    customTableService.updateValue(CT_POD_EVENT_TABLE,pevent_id, CF_PEVENT_STATUT_CORE_FIELD,"Traité");
                    jobExecutionResult.registerSucces();
                });

        jobExecutionResult.setReport("Job ended and "+jobExecutionResult.getNbItemsCorrectlyProcessed()+" pod event has been processed");

        return result;
    }
}
