/*
 * Selects rows of the custom table ct_pod_event whose core status is "A traiter", keeps only those
 * with type "CONTRAT" and nature "RES" or "CFNS", and matches each one to open DELETE order items
 * that reference the same POD and are not yet linked to an event. With no match it looks up the
 * POD and runs a termination-order creation script, with exactly one match it links the event to
 * that order item and writes the termination date into it, and with several matches it rejects the
 * event. Rows that are handled get a new core status, so they are not selected again. Both execute
 * overloads run the same flow and first store their result object in a shared field, which the
 * helpers use to record successes and errors.
 */
package com.obroto.pod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.api.order.OrderProductCharacteristicEnum;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.PointOfDeliveryElec;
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
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;
import org.cyberix.service.order.OrderItemService;
import org.cyberix.service.script.ScriptInstanceService;
import org.tmf.dsmapi.catalog.resource.order.ProductCharacteristic;
import org.tmf.dsmapi.catalog.resource.order.ProductOrderItem;

@Stateless
public class TerminationPodEventProcessingJob extends Job {

    /**
     * Services are looked up by simple class name through EjbUtils when the instance is built, not
     * injected.
     */
    private final PointOfDeliveryElecService pointOfDeliveryElecService = (PointOfDeliveryElecService)
            EjbUtils.getServiceInterface(PointOfDeliveryElecService.class.getSimpleName());
    private final CustomTableService customTableService = (CustomTableService)
            EjbUtils.getServiceInterface(CustomTableService.class.getSimpleName());
    private final OrderItemService orderItemService = (OrderItemService)
            EjbUtils.getServiceInterface(OrderItemService.class.getSimpleName());
    private static final String CT_POD_EVENT_TABLE = "ct_pod_event";
    /**
     * The event's external id, compared with the POD code and with the POD reference on order
     * items.
     */
    private static final String CF_PEVENT_EXT_ID_FIELD = "cf_pevent_ext_id";
    private static final String CF_PEVENT_STATUT_CORE_FIELD = "cf_pevent_statut_core";
    private ScriptInstanceService scriptInstanceService = (ScriptInstanceService) EjbUtils.
            getServiceInterface(ScriptInstanceService.class.getSimpleName());
    /**
     * Assigned at the start of each execute call; processTerminationOrderItem and the error
     * handlers register onto it.
     */
    private JobExecutionResultImpl jobExecutionResult;

    @Override
    public JobExecutionResultStatusEnum execute(JobInstance jobInstance,
                                                JobExecutionResultImpl executionResult, JobLauncherEnum jobLauncher) throws BusinessException {
        // Must be set before any event is processed, since every branch below records into this
        // field.
        this.jobExecutionResult=executionResult;
        List<Map<String, Object>> podEventsWithStatusToProcess = getPodEventWithStatusToProcess();
        // Events that are not terminations are skipped without a status change, so they stay "A
        // traiter" and are read again on every run.
        podEventsWithStatusToProcess.stream().filter(podEventWithStatusToProcess -> isTerminationType(podEventWithStatusToProcess))
                .forEach(
                podEvent -> {
                    // A RuntimeException for one event is logged and registered, and the loop goes
                    // on to the next event; if it happens before the status update, the row stays
                    // "A traiter" and is retried next run.
                    try {
                        List<OrderItem> orderItemsToTerminate = fetchOrderItems(podEvent);
                        processTerminationOrderItem(podEvent, orderItemsToTerminate);
                    }catch (RuntimeException e){
                        log.error("there was an error during orderItem Processing phase");
                        jobExecutionResult.registerError("there was an error during orderItem Processing phase");
                    }
                }
        );
        // COMPLETED is returned even when errors were registered; failures show only in the
        // execution result.
        return JobExecutionResultStatusEnum.COMPLETED;
    }
    private void processTerminationOrderItem(Map<String, Object> podEvent, List<OrderItem> orderItemsToTerminate) {
        // The id is parsed from its string form, so it may be stored as any numeric or text type.
        Long podEventId =Long.valueOf(podEvent.get("id").toString());
        if (orderItemsToTerminate.isEmpty()) {
            //should check POD in database
            PointOfDeliveryElec pointOfDeliveryElec = getPod(podEvent) ;
            // With no POD the event keeps its status, so it is retried on the next run.
            if ( Objects.isNull(pointOfDeliveryElec)) {
                log.error("point of delevery not found " + podEvent.get(CF_PEVENT_EXT_ID_FIELD) );
                jobExecutionResult.registerError("point of delevery not found " + podEvent.get(CF_PEVENT_EXT_ID_FIELD));
                return;
            }
            Map<String, Object> initContext = new HashMap<>();
            initContext.put("pod", pointOfDeliveryElec);
            initContext.put("podevent", podEvent);
            // The script receives the POD under "pod" and the raw event row under "podevent".
            scriptInstanceService.execute("com.obroto.contrat.TerminationOrderCreationScript", initContext);
            // The status is written only after the script returns; if the script throws, the event
            // stays "A traiter".
            customTableService.updateValue(CT_POD_EVENT_TABLE, podEventId, CF_PEVENT_STATUT_CORE_FIELD, "Traité");
            jobExecutionResult.registerSucces();
        } else if (orderItemsToTerminate.size() > 1) {
            // "En rejet" takes the event out of the "A traiter" selection, so an ambiguous event
            // is not retried automatically.
            customTableService.updateValue(CT_POD_EVENT_TABLE, podEventId , CF_PEVENT_STATUT_CORE_FIELD, "En rejet");
            log.error("ERR_PODEVENT_301");
            jobExecutionResult.registerError("ERR_PODEVENT_301");
            log.error("Plusieurs commandes en attente pour la resiliation");
            jobExecutionResult.registerError("Plusieurs commandes en attente pour la resiliation");
        } else {
            OrderItem orderItem = orderItemsToTerminate.get(0);
            // Linking the event here also removes this item from later fetchOrderItems results,
            // which require cf_orderit_podevent to be empty.
            orderItem.setCfValue("cf_orderit_podevent",  new EntityReferenceWrapper(CustomEntityInstance.class.getName(),null, podEventId.toString()));
            orderItem.setCfValue("cf_orderit_planned_date", podEvent.get("cf_pevent_event_date"));
            // The source holds the serialized ProductOrderItem: it is deserialized, a
            // TERMINATION_DATE characteristic with the event date as text is appended, and the
            // result is serialized back before the update.
            ProductOrderItem productOrderItem=ProductOrderItem.deserializeOrderItem(orderItem.getSource());
            productOrderItem.getProduct().getProductCharacteristic().add(new ProductCharacteristic(OrderProductCharacteristicEnum.TERMINATION_DATE.getCharacteristicName()
                    , podEvent.get("cf_pevent_event_date").toString()));
            orderItem.setSource(ProductOrderItem.serializeOrderItem(productOrderItem));
            orderItemService.update(orderItem);
            customTableService.updateValue(CT_POD_EVENT_TABLE, podEventId ,CF_PEVENT_STATUT_CORE_FIELD,"Traité");
            jobExecutionResult.registerSucces();
        }
    }

    // open termination order items of the event's POD that are not yet linked to a POD event
    private List<OrderItem> fetchOrderItems(Map<String, Object> podEvent) {
        Map<String, Object> filter = new HashMap<>();
        filter.put("action", OrderItemActionEnum.DELETE);
        filter.put("ne status", OrderStatusEnum.COMPLETED);
        // The service query does the action and status filtering; matching on the POD is done in
        // memory on the returned list.
        return orderItemService.list(new PaginationConfiguration(filter)).stream()
                .filter(orderItem -> {
                    // The cast expects the custom field to hold an EntityReferenceWrapper; any
                    // other type throws ClassCastException, which the caller catches.
                    EntityReferenceWrapper podReferenceWrapper = (EntityReferenceWrapper)
                            orderItem.getCfValue("cf_orderit_pod_id");
                    // For example, an event with cf_pevent_ext_id "P1" matches an unlinked item
                    // whose POD reference code is "P1"; items with no POD reference are dropped.
                    return Objects.isNull(orderItem.getCfValue("cf_orderit_podevent"))
                            && Objects.nonNull(podReferenceWrapper)
                            && podReferenceWrapper.getCode().equals(podEvent.get(CF_PEVENT_EXT_ID_FIELD));
                }).collect(Collectors.toList());
    }

    private boolean isTerminationType(Map<String, Object> podEventWithStatusToProcess) {
        // Both tests are exact, case-sensitive matches: type "CONTRAT" with nature "RES"
        // qualifies, and the same type with any other nature does not.
        return "CONTRAT".equals(podEventWithStatusToProcess.get("cf_pevent_event_type"))
                && Arrays.asList("RES", "CFNS").contains(podEventWithStatusToProcess.get("cf_pevent_event_nature"));
    }

    private PointOfDeliveryElec getPod(Map<String, Object> podEvent) {
        // The external id is cast to String, so a non-text value throws ClassCastException here.
        return pointOfDeliveryElecService.findByCode((String) podEvent.get(CF_PEVENT_EXT_ID_FIELD));
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        // Reports this job under the MEDIATION category.
        return CyberixJobCategoryEnum.MEDIATION;
    }
    //get PodEvents whose core status is "A traiter"
    private List<Map<String, Object>> getPodEventWithStatusToProcess() {
        Map<String, Object> filter = new HashMap<>();
        // Only the core status is filtered, so events of every type are loaded and then narrowed
        // by isTerminationType.
        filter.put(CF_PEVENT_STATUT_CORE_FIELD, "A traiter");
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filter);
        return customTableService.list(CT_POD_EVENT_TABLE, paginationConfiguration);
    }
    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // Same flow as the status-returning overload, but it hands back the result object it was
        // given.
        this.jobExecutionResult=result;
        List<Map<String, Object>> podEventsWithStatusToProcess = getPodEventWithStatusToProcess();
        podEventsWithStatusToProcess.stream().filter(podEventWithStatusToProcess -> isTerminationType(podEventWithStatusToProcess))
                .forEach(
                        podEvent -> {
                            try {
                                List<OrderItem> orderItemsToTerminate = fetchOrderItems(podEvent);
                                processTerminationOrderItem(podEvent, orderItemsToTerminate);
                            }catch (RuntimeException e){
                                log.error("there was an error during orderItem Processing phase");
                                jobExecutionResult.registerError("there was an error during orderItem Processing phase");
                            }
                        }
                );
        return result;
    }
}
