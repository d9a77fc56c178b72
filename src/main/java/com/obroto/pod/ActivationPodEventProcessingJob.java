/*
 * Claims pending pod events that announce a service start and attaches each one to the single open
 * order item waiting for it. Each execute entry point first stores the run's result. It then reads
 * every ct_pod_event row whose core status is "A traiter", keeps those of type CONTRAT with nature
 * PMES, MES or CFNE, and asks fetchOrderItems for candidate items. With exactly one candidate, the
 * event is linked to that item, the item is saved and the event becomes "Traité". With zero or
 * several candidates, the event goes through rejectPodEvent instead. Both execute overloads run
 * the same pipeline and differ only in what they return.
 */
package com.obroto.pod;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.customEntities.CustomEntityInstance;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.order.OrderItemActionEnum;
import org.cyberix.model.order.OrderStatusEnum;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;
import org.cyberix.service.order.OrderItemService;

@Stateless
public class ActivationPodEventProcessingJob extends Job {

    private static final String CT_POD_EVENT_TABLE="ct_pod_event";
    private static final String CF_PEVENT_EXT_ID_FIELD="cf_pevent_ext_id";
    private static final String CF_PEVENT_STATUT_CORE_FIELD="cf_pevent_statut_core";

    /**
     * Looked up by name through EjbUtils when the instance is created. Every table read and write
     * below goes through customTableService, and every order item read and save goes through
     * orderItemService.
     */
    private final CustomTableService customTableService = (CustomTableService) EjbUtils.getServiceInterface("CustomTableService");
    private final OrderItemService orderItemService = (OrderItemService) EjbUtils.getServiceInterface("OrderItemService");
    /**
     * Holds the result of the run in progress so rejectPodEvent can record errors without taking
     * it as a parameter. Each execute assigns it before anything else, and helpers that write to
     * it must only run after that assignment.
     */
    private JobExecutionResultImpl jobExecutionResult;

    @Override
    public JobExecutionResultStatusEnum execute(JobInstance jobInstance, JobExecutionResultImpl executionResult, JobLauncherEnum jobLauncher) throws BusinessException {
        jobExecutionResult = executionResult;

        // The query applies only the status filter. The type and nature test happens in memory on
        // the returned rows, so rows for other kinds of event are read but left untouched here.
        List<Map<String, Object>> podEventsWithStatusToProcess = getPodEventWithStatusToProcess();

        podEventsWithStatusToProcess.stream()
                .filter(podEventWithStatusToProcess -> isActivationType(podEventWithStatusToProcess))
                .map(podEvent -> {
                    // Each event maps either to a one-entry map pairing it with its single order
                    // item, or to null after being rejected. The null filter below drops the
                    // rejected events before the linking step.
                    List<OrderItem> orderItemsToActivate = fetchOrderItems(podEvent);

                    // Example: event id 42 whose external id matches no waiting item is stored
                    // with status "Traitement en rejet", code ERR_PODEVENT_101 and a message
                    // naming 42. Later runs skip it because they only read "A traiter" rows.
                    if(orderItemsToActivate.isEmpty()){
                        // Changement de statut de l’évènement
                        rejectPodEvent(podEvent, "ERR_PODEVENT_101","Aucune commande en attente pour cet \u00e9v\u00e9nement " + podEvent.get("id") +" de mise en service");

                        return null;
                    }

                    // Two or more matching items mean the event cannot be attributed, so it is
                    // rejected with ERR_PODEVENT_102 and no item is linked.
                    if(orderItemsToActivate.size() > 1){
                        // Changement de statut de l’évènement
                        rejectPodEvent(podEvent, "ERR_PODEVENT_102","Plusieurs commandes en attente pour cet \u00e9v\u00e9nement " + podEvent.get("id") +" de mise en service");

                        return null;
                    }

                    // The event map itself is the key, so the linking step below recovers both the
                    // event and its item from this single entry.
                    return Collections.singletonMap(podEvent, orderItemsToActivate.get(0));

                })
                .filter(Objects::nonNull)
                .forEach(podEventAndOrderItem -> podEventAndOrderItem
                        .keySet()
                        .iterator()
                        .forEachRemaining(podEvent -> {
                            // The iterator walks the single entry built above, so this block runs
                            // once per accepted event.
                            OrderItem attachedOrderItem = podEventAndOrderItem.get(podEvent);

                            // Lier le PODEVENT à la commande :
                            customFieldInstanceService.setCFValue(attachedOrderItem, "cf_orderit_podevent", new EntityReferenceWrapper(CustomEntityInstance.class.getName(), null, podEvent.get("id").toString()));
                            // The item is saved before the event is marked. No exception handling
                            // surrounds this stream, so a failure in any step stops the whole run
                            // and leaves the events not yet reached as "A traiter" for the next
                            // execution.
                            orderItemService.update(attachedOrderItem);

                            // Changement de statut de l’évènement
                            Long pevent_id = Long.valueOf(podEvent.get("id").toString());
                            // The id is read through toString, so a numeric id and its string form
                            // both parse; a missing or non-numeric id throws.
                            customTableService.updateValue(CT_POD_EVENT_TABLE,pevent_id, CF_PEVENT_STATUT_CORE_FIELD,"Traité");
                        }));

        // Reached only when every event was handled without an exception. Rejected events appear
        // as errors on the result but do not change this status.
        return JobExecutionResultStatusEnum.COMPLETED;
    }

    private List<OrderItem> fetchOrderItems(Map<String, Object> podEvent){
        // The query only limits items by action ADD, with COMPLETED passed under the "ne status"
        // key. The match with the event's POD is checked per item in memory below, after the whole
        // list is loaded.
        Map<String, Object> filter = new HashMap<>();
        filter.put("action", OrderItemActionEnum.ADD);
        filter.put("ne status", OrderStatusEnum.COMPLETED);

        return orderItemService.list(new PaginationConfiguration(filter)).stream().filter(orderItem -> {
            EntityReferenceWrapper podReferenceWrapper = (EntityReferenceWrapper) orderItem.getCfValue("cf_orderit_pod_id");

            // An item qualifies only when it is not yet linked to any event, so an item claimed by
            // an earlier event is never matched again. Its cf_orderit_pod_id reference must also
            // carry the event's cf_pevent_ext_id as its code. An item with no POD reference is
            // skipped rather than failing.
            return Objects.isNull(orderItem.getCfValue("cf_orderit_podevent"))
                    && Objects.nonNull(podReferenceWrapper)
                    && podReferenceWrapper.getCode().equals(podEvent.get("cf_pevent_ext_id"));
        }).collect(Collectors.toList());
    }

    /**
     * Records a rejection in three places: first the row's status, error code and message columns,
     * then the job log, then the shared run result. On the result, the code and the message are
     * registered as two separate errors.
     */
    private void rejectPodEvent(Map<String, Object> podEvent, String errorCode, String message){
        Long pevent_id = Long.valueOf(podEvent.get("id").toString());
        customTableService.updateValue(CT_POD_EVENT_TABLE,pevent_id, CF_PEVENT_STATUT_CORE_FIELD,"Traitement en rejet");
        customTableService.updateValue(CT_POD_EVENT_TABLE,pevent_id, "cf_pevent_err_code",errorCode);
        customTableService.updateValue(CT_POD_EVENT_TABLE,pevent_id, "cf_pevent_err_message",message);

        log.error(errorCode);
        jobExecutionResult.registerError(errorCode);
        log.error(message);
        jobExecutionResult.registerError(message);
    }

    /**
     * Accepts only CONTRAT events whose nature is PMES, MES or CFNE. A row missing either column
     * fails the test and is left for other jobs.
     */
    private boolean isActivationType(Map<String, Object> podEventWithStatusToProcess) {
        return "CONTRAT".equals(podEventWithStatusToProcess.get("cf_pevent_event_type"))
                && Arrays.asList("PMES", "MES", "CFNE").contains(podEventWithStatusToProcess.get("cf_pevent_event_nature"));
    }


    @Override
    public JobCategoryEnum getJobCategory() {
        // All three pod event jobs in this package report this same category.
        return CyberixJobCategoryEnum.MEDIATION;
    }

    /**
     * Returns every row of ct_pod_event whose cf_pevent_statut_core is "A traiter", whatever its
     * type; callers filter by type afterwards.
     */
    private List<Map<String, Object>> getPodEventWithStatusToProcess(){
        Map<String, Object> filter = new HashMap<>();
        filter.put(CF_PEVENT_STATUT_CORE_FIELD,"A traiter");
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filter);
        return customTableService.list(CT_POD_EVENT_TABLE,paginationConfiguration);
    }

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // Same pipeline as the other execute overload, but this one returns the result object it
        // was given instead of a status.
        jobExecutionResult = result;

        List<Map<String, Object>> podEventsWithStatusToProcess = getPodEventWithStatusToProcess();

        podEventsWithStatusToProcess.stream()
                .filter(podEventWithStatusToProcess -> isActivationType(podEventWithStatusToProcess))
                .map(podEvent -> {
                    List<OrderItem> orderItemsToActivate = fetchOrderItems(podEvent);

                    if(orderItemsToActivate.isEmpty()){
                        // Changement de statut de l’évènement
                        rejectPodEvent(podEvent, "ERR_PODEVENT_101","Aucune commande en attente pour cet \u00e9v\u00e9nement " + podEvent.get("id") +" de mise en service");

                        return null;
                    }

                    if(orderItemsToActivate.size() > 1){
                        // Changement de statut de l’évènement
                        rejectPodEvent(podEvent, "ERR_PODEVENT_102","Plusieurs commandes en attente pour cet \u00e9v\u00e9nement " + podEvent.get("id") +" de mise en service");

                        return null;
                    }

                    return Collections.singletonMap(podEvent, orderItemsToActivate.get(0));

                })
                .filter(Objects::nonNull)
                .forEach(podEventAndOrderItem -> podEventAndOrderItem
                        .keySet()
                        .iterator()
                        .forEachRemaining(podEvent -> {
                            OrderItem attachedOrderItem = podEventAndOrderItem.get(podEvent);

                            // Lier le PODEVENT à la commande :
                            customFieldInstanceService.setCFValue(attachedOrderItem, "cf_orderit_podevent", new EntityReferenceWrapper(CustomEntityInstance.class.getName(), null, podEvent.get("id").toString()));
                            orderItemService.update(attachedOrderItem);

                            // Changement de statut de l’évènement
                            Long pevent_id = Long.valueOf(podEvent.get("id").toString());
                            customTableService.updateValue(CT_POD_EVENT_TABLE,pevent_id, CF_PEVENT_STATUT_CORE_FIELD,"Traité");
                        }));

        return result;
    }
}
