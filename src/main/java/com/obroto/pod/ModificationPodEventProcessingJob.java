/*
 * Reconciles pending pod events that report a contract or technical modification against open
 * MODIFY order items. Each execute entry point stores the run's result and reads every
 * ct_pod_event row still "A traiter". It keeps those of type CONTRAT or TECHNIQUE with nature MCF
 * or MCT, and for each one fetches matching order items and hands them to
 * processModificationOrderItem. That method decides the outcome from the number of items: one item
 * is linked and given the event date, several reject the event, and none triggers a check against
 * the stored point of delivery. Each event runs inside its own try block, so one failure does not
 * stop the others.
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
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.billing.SubscriptionStatusEnum;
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
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;
import org.cyberix.service.order.OrderItemService;

@Stateless
public class ModificationPodEventProcessingJob extends Job {

    private static final String CT_POD_EVENT_TABLE="ct_pod_event";
    private static final String CF_PEVENT_EXT_ID_FIELD="cf_pevent_ext_id";
    private static final String CF_PEVENT_STATUT_CORE_FIELD="cf_pevent_statut_core";

    private final CustomTableService customTableService = (CustomTableService) EjbUtils.getServiceInterface("CustomTableService");
    private final OrderItemService orderItemService = (OrderItemService) EjbUtils.getServiceInterface("OrderItemService");
    /**
     * Used only when no order item is waiting, to compare the event with the stored point of
     * delivery.
     */
    private final PointOfDeliveryElecService pointOfDeliveryElecService = (PointOfDeliveryElecService) EjbUtils.getServiceInterface("PointOfDeliveryElecService");
    /**
     * Set at the start of each execute before any event is handled. processModificationOrderItem
     * and the catch blocks record successes and errors on it.
     */
    private JobExecutionResultImpl jobExecutionResult;
    
    @Override
    public JobExecutionResultStatusEnum execute(JobInstance jobInstance, JobExecutionResultImpl executionResult, JobLauncherEnum jobLauncher) throws BusinessException {
        jobExecutionResult = executionResult;

        List<Map<String, Object>> podEventsWithStatusToProcess = getPodEventWithStatusToProcess();

        podEventsWithStatusToProcess.stream()
                .filter(podEventWithStatusToProcess -> isModificationType(podEventWithStatusToProcess))
                .forEach(podEvent -> {
                    // A RuntimeException while fetching or processing one event is logged with a
                    // fixed message and counted as an error, then the loop continues. The event
                    // keeps whatever status it had reached, so one that failed before any status
                    // update stays "A traiter" and is read again on the next run.
                    try {
                        List<OrderItem> orderItemsToModify = fetchOrderItems(podEvent);
                        processModificationOrderItem(podEvent, orderItemsToModify);
                    } catch (RuntimeException e) {
                        log.error("there was an error during orderItem Processing phase");
                        jobExecutionResult.registerError("there was an error during orderItem Processing phase");
                    }
                });


        // Returned even when some events failed; those failures appear only as errors on the
        // result.
        return JobExecutionResultStatusEnum.COMPLETED;
    }

    private void processModificationOrderItem(Map<String, Object> podEvent, List<OrderItem> orderItemsToModify) {
        // Parsed first so every branch can update the row. A missing or non-numeric id throws here
        // and lands in the caller's catch.
        Long podEventId = Long.valueOf(podEvent.get("id").toString());
        // S'il n'y a pas de commande en attente
        if(orderItemsToModify.isEmpty()){
            // With no waiting item, the event can still be accepted if it only confirms data
            // already held on the point of delivery, which is looked up by the event's external
            // id.
            PointOfDeliveryElec pointOfDeliveryElec = getPod(podEvent);

            // An unknown POD is logged and counted as an error, but the row's status is not
            // changed. The event therefore stays "A traiter" and is retried on the next run.
            if(Objects.isNull(pointOfDeliveryElec)){
                log.error("point of delevery not found " + podEvent.get("cf_pevent_ext_id"));
                jobExecutionResult.registerError("point of delevery not found " + podEvent.get("cf_pevent_ext_id") );
                return;
            }

            // si c'est une modification de puissance souscrite ou du type de fourniture on vérifie que les données correspond à celle déjà enregistré
            if(podEvent.get("cf_pevent_event_nature").equals("MCT") && pointOfDeliveryElec.getCfValue("cf_pod_elec_puiss_souscrite").toString().equals(podEvent.get("cf_pevent_puiss_souscrite").toString())){
                // Changement de statut de l’évènement
                customTableService.updateValue(CT_POD_EVENT_TABLE, podEventId, CF_PEVENT_STATUT_CORE_FIELD,"Traité");
                // Reached when the POD's cf_pod_elec_puiss_souscrite and the event's
                // cf_pevent_puiss_souscrite print the same text. A stored 36 against an event
                // value "36" matches, and the event is accepted without any order item; "42" falls
                // to the rejection branch below. A null on either side throws and is caught by the
                // caller.
                jobExecutionResult.registerSucces();

            } else if(podEvent.get("cf_pevent_event_nature").equals("MCT")){
                // Changement de statut de l’évènement
                customTableService.updateValue(CT_POD_EVENT_TABLE,podEventId, CF_PEVENT_STATUT_CORE_FIELD,"En rejet");

                // An MCT event whose value differs from the stored one has nothing to apply to, so
                // it is rejected. The code and message go only to the log and the result; the row
                // gets just the "En rejet" status.
                log.error("ERR_PODEVENT_201");
                jobExecutionResult.registerError("ERR_PODEVENT_201");
                log.error("Aucune commande en attente pour la modification de PS/FTA, podEventId = {}", podEventId);
                jobExecutionResult.registerError("Aucune commande en attente pour la modification de PS/FTA, podEventId = " + podEventId);
            } else if(podEvent.get("cf_pevent_event_nature").equals("MCF")){
                //todo logique à définir pour la modifcation du calendrier fournisseur. si c'est un switch fourniture, on update le fournisseur et le calendrier
                // Changement de statut de l’évènement
                customTableService.updateValue(CT_POD_EVENT_TABLE,podEventId, CF_PEVENT_STATUT_CORE_FIELD,"En rejet");
                // MCF events with no waiting item are rejected with the same code. The
                // isModificationType filter limits the nature to MCF or MCT, so once a POD is
                // found, one of these three branches runs.
                log.error("ERR_PODEVENT_201");
                jobExecutionResult.registerError("ERR_PODEVENT_201");
                log.error("Aucune commande en attente pour la modification du calendrier fournisseur, podEventId = {}", podEventId);
                jobExecutionResult.registerError("Aucune commande en attente pour la modification du calendrier fournisseur, podEventId = " + podEventId);
            }
        } else if(orderItemsToModify.size() > 1){
            // Changement de statut de l’évènement
            customTableService.updateValue(CT_POD_EVENT_TABLE,podEventId, CF_PEVENT_STATUT_CORE_FIELD,"En rejet");
            // Several candidates make the event ambiguous. It is rejected with a generic message
            // that names no id, and no item is touched.
            log.error("Erreur plusieurs OrderItems trouvés");
            jobExecutionResult.registerError("Erreur plusieurs OrderItems trouvés");
        }else{

            // The single candidate receives both the link to this event and the event's date as
            // its planned date.
            OrderItem orderItem = orderItemsToModify.get(0);

            // Lier le PODEVENT à la commande :
            orderItem.setCfValue("cf_orderit_podevent",new EntityReferenceWrapper(CustomEntityInstance.class.getName(), null, podEventId.toString()));
            orderItem.setCfValue("cf_orderit_planned_date", podEvent.get("cf_pevent_event_date"));
            // The event becomes "Traité" only once the item is saved.
            orderItemService.update(orderItem);
            // Changement de statut de l’évènement
            customTableService.updateValue(CT_POD_EVENT_TABLE,podEventId, CF_PEVENT_STATUT_CORE_FIELD,"Traité");
            // Only this path and the confirmed MCT path count as successes; every rejection counts
            // as an error.
            jobExecutionResult.registerSucces();
        }
    }

    private List<OrderItem> fetchOrderItems(Map<String, Object> podEvent){
        Map<String, Object> filter = new HashMap<>();
        // Candidates are MODIFY items, with CLOSED passed under the "ne subscription.status" key.
        // The in-memory filter below keeps only items not yet linked to an event whose
        // cf_orderit_pod_id code equals the event's cf_pevent_ext_id.
        filter.put("action", OrderItemActionEnum.MODIFY);
        filter.put("ne subscription.status", SubscriptionStatusEnum.CLOSED);

        return orderItemService.list(new PaginationConfiguration(filter)).stream().filter(orderItem -> {
            EntityReferenceWrapper podReferenceWrapper = (EntityReferenceWrapper) orderItem.getCfValue("cf_orderit_pod_id");


            return Objects.isNull(orderItem.getCfValue("cf_orderit_podevent"))
                    && Objects.nonNull(podReferenceWrapper)
                    && podReferenceWrapper.getCode().equals(podEvent.get("cf_pevent_ext_id"));
        }).collect(Collectors.toList());
    }

    private boolean isModificationType(Map<String, Object> podEventWithStatusToProcess) {
        // TECHNIQUE events are accepted as well as CONTRAT ones, provided the nature is MCF or
        // MCT. A row missing either column is left out.
        return (Arrays.asList("CONTRAT","TECHNIQUE").contains(podEventWithStatusToProcess.get("cf_pevent_event_type"))
                && Arrays.asList("MCF", "MCT")
                .contains(podEventWithStatusToProcess.get("cf_pevent_event_nature")));
    }


    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.MEDIATION;
    }

    private PointOfDeliveryElec getPod(Map<String, Object> podEvent){
        // The external id is cast to String, so a non-string value throws a ClassCastException,
        // which the caller's catch turns into a counted error.
        return pointOfDeliveryElecService.findByCode((String) podEvent.get("cf_pevent_ext_id"));
    }
    /**
     * Returns every ct_pod_event row still "A traiter"; type filtering happens afterwards in
     * memory.
     */
    private List<Map<String, Object>> getPodEventWithStatusToProcess(){
        Map<String, Object> filter = new HashMap<>();
        filter.put(CF_PEVENT_STATUT_CORE_FIELD,"A traiter");
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filter);
        return customTableService.list(CT_POD_EVENT_TABLE,paginationConfiguration);
    }

    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // Same loop as the other execute overload, returning the given result object instead of a
        // status.
        jobExecutionResult = result;

        List<Map<String, Object>> podEventsWithStatusToProcess = getPodEventWithStatusToProcess();

        podEventsWithStatusToProcess.stream()
                .filter(podEventWithStatusToProcess -> isModificationType(podEventWithStatusToProcess))
                .forEach(podEvent -> {

                    try {
                        List<OrderItem> orderItemsToModify = fetchOrderItems(podEvent);
                        processModificationOrderItem(podEvent, orderItemsToModify);
                    } catch (RuntimeException e) {
                        log.error("there was an error during orderItem Processing phase");
                        jobExecutionResult.registerError("there was an error during orderItem Processing phase");
                    }
                });


        return result;
    }
}
