/*
 * Shared fixtures exercise the four POD event processing jobs: four PODs, ten order items and
 * eleven events that are imported and applied before each test. Each test then runs one job
 * through the platform runner and reads the resulting state back. status reads an event's status,
 * orderItem finds an item by id, and linkedEvent returns the event id an item points to. One test
 * swaps the order item service for a stub that cannot save, to check that a failed save leaves the
 * events untouched.
 */
package com.obroto.pod;

import static org.cyberix.platform.DataFolder.podEvent;
import static org.cyberix.platform.DataFolder.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.order.OrderItemActionEnum;
import org.cyberix.model.order.OrderStatusEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.platform.PlatformRunner;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.order.OrderItemService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test imports and applies the same events, then runs one processing job. The events and
 * order items reach every branch of the four jobs.
 */
class PodEventProcessingJobsTest {

    /**
     * A fresh folder per test, so the setup always starts from the same data and no earlier run
     * leaves rows behind.
     */
    @TempDir
    Path data;

    private PlatformRunner platform;

    @BeforeEach
    void importAndApplyEvents() throws Exception {
        // The following job makes the import run the update job as well, which is what brings the
        // events to the state the processing jobs work on.
        write(data.resolve("platform.properties"), "cf_prv_pod_event_folder_path=/events",
                "PodEventSynchronizeJob.followingJob=com.obroto.pod.PodUpdateFromPodEventJob");
        write(data.resolve("pods.csv"), "code", "P1", "P2", "P3", "P4");
        // Pending items per POD: P1 has ADD 1, MODIFY 5 and DELETE 7, whose source holds an empty
        // characteristic list. P2 has only a COMPLETED ADD 4 and two pending DELETE items, 8 and
        // 9. P3 has ADD 2 and 3 and only a COMPLETED DELETE 10. P4 has MODIFY 6, on a CLOSED
        // subscription.
        write(data.resolve("order_items.csv"), "id;action;status;subscriptionStatus;pod;source",
                "1;ADD;IN_PROGRESS;ACTIVE;P1;", "2;ADD;IN_PROGRESS;ACTIVE;P3;", "3;ADD;IN_PROGRESS;ACTIVE;P3;", "4;ADD;COMPLETED;ACTIVE;P2;",
                "5;MODIFY;IN_PROGRESS;ACTIVE;P1;", "6;MODIFY;IN_PROGRESS;CLOSED;P4;",
                "7;DELETE;IN_PROGRESS;ACTIVE;P1;{\"product\":{\"productCharacteristic\":[]}}",
                "8;DELETE;IN_PROGRESS;ACTIVE;P2;", "9;DELETE;ACKNOWLEDGED;ACTIVE;P2;", "10;DELETE;COMPLETED;ACTIVE;P3;");
        // Events 1 to 3 are read by the activation test, 4 to 7 by the modification test, 8 to 10
        // by the termination test and 4, 7 and 11 by the other-events test. Event 6 is dated 2099
        // and asks for power 12, and event 7 has no power.
        write(data.resolve("events/in/events.csv"), "EVENT_ID;EXT_ID;EVENT_TYPE;EVENT_NATURE;EVENT_DATE;PUISS_SOUSCRITE",
                "1;P1;CONTRAT;MES;2025-01-10;6", "2;P2;CONTRAT;PMES;2025-01-10;6", "3;P3;CONTRAT;CFNE;2025-01-10;6",
                "4;P1;TECHNIQUE;MCF;2025-02-01;6", "5;P2;CONTRAT;MCT;2025-02-01;6", "6;P3;CONTRAT;MCT;2099-01-01;12",
                "7;P4;CONTRAT;MCF;2025-02-01;",
                "8;P1;CONTRAT;RES;2025-06-30;", "9;P2;CONTRAT;CFNS;2025-06-30;", "10;P3;CONTRAT;RES;2025-06-30;",
                "11;P4;TECHNIQUE;AUTRE;2025-07-01;");
        platform = PlatformRunner.load(data);
        platform.run("com.obroto.pod.PodEventSynchronizeJob");
    }

    @Test
    void activationLinksTheOnlyPendingAddItemAndRejectsNoneOrSeveral() throws Exception {
        // Event 1 finds the single pending ADD item 1; event 2 only finds P2's COMPLETED item
        // (code 101); event 3 finds two pending ADD items on P3 (code 102). Neither rejection
        // links an item, and the four errors belong to these two rejections.
        JobExecutionResultImpl result = platform.run("com.obroto.pod.ActivationPodEventProcessingJob").get(0);

        assertEquals("Traité", status(1));
        assertEquals(podEvent(1).get("id").toString(), linkedEvent(1));
        assertEquals("Traitement en rejet", status(2));
        assertEquals("ERR_PODEVENT_101", podEvent(2).get("cf_pevent_err_code"));
        assertEquals("Traitement en rejet", status(3));
        assertEquals("ERR_PODEVENT_102", podEvent(3).get("cf_pevent_err_code"));
        assertNull(linkedEvent(2));
        assertNull(linkedEvent(4));
        assertEquals(4, result.getErrors().size());
    }

    @Test
    void modificationLinksAPendingItemOrChecksThePower() throws Exception {
        // Row 12 points to P9, which is not among the loaded PODs; it is expected to keep its
        // status and produce the last error line below.
        EjbUtils.lookup(CustomTableService.class).create("ct_pod_event", Map.of("cf_pevent_id", 12L, "cf_pevent_ext_id", "P9",
                "cf_pevent_event_type", "CONTRAT", "cf_pevent_event_nature", "MCT", "cf_pevent_statut_core", "A traiter"));

        JobExecutionResultImpl result = platform.run("com.obroto.pod.ModificationPodEventProcessingJob").get(0);

        // Event 4 is linked to P1's MODIFY item 5 and gives it its date. P2 has no MODIFY item,
        // yet event 5 is processed: its power 6 equals the one event 2 brought to P2. Event 6 asks
        // P3 for 12 instead of 6, and event 7 meets only P4's item on a closed subscription, so
        // both are rejected.
        assertEquals("Traité", status(4));
        assertEquals(podEvent(4).get("id").toString(), linkedEvent(5));
        assertEquals(DateUtils.parseDate("2025-02-01"), orderItem(5).getCfValue("cf_orderit_planned_date"));
        assertEquals("Traité", status(5));
        assertEquals("En rejet", status(6));
        assertEquals("En rejet", status(7));
        assertNull(linkedEvent(6));
        assertEquals("A traiter", status(12));
        // Events 4 and 5 are the two.
        assertEquals(2, result.getNbItemsCorrectlyProcessed());
        // Each rejection adds its code and then its message; the unknown POD adds a single line.
        assertEquals(List.of("ERR_PODEVENT_201", "Aucune commande en attente pour la modification de PS/FTA, podEventId = " + podEvent(6).get("id"),
                "ERR_PODEVENT_201", "Aucune commande en attente pour la modification du calendrier fournisseur, podEventId = " + podEvent(7).get("id"),
                "point of delevery not found P9"), result.getErrors());
    }

    @Test
    void terminationLinksThePendingDeleteItemOrHasTheScriptCreateOne() throws Exception {
        // Event 8 finds P1's only pending DELETE item 7, and the item's source gains a
        // terminationDate characteristic. Event 9 meets P2's two pending DELETE items and is
        // rejected. Event 10 finds only a COMPLETED item on P3, so a new item is created for it.
        JobExecutionResultImpl result = platform.run("com.obroto.pod.TerminationPodEventProcessingJob").get(0);

        assertEquals("Traité", status(8));
        assertEquals(podEvent(8).get("id").toString(), linkedEvent(7));
        assertEquals(DateUtils.parseDate("2025-06-30"), orderItem(7).getCfValue("cf_orderit_planned_date"));
        assertTrue(orderItem(7).getSource().contains("{\"name\":\"terminationDate\",\"value\":\"" + DateUtils.parseDate("2025-06-30") + "\"}"));
        assertEquals("En rejet", status(9));
        assertEquals(List.of("ERR_PODEVENT_301", "Plusieurs commandes en attente pour la resiliation"), result.getErrors());

        assertEquals("Traité", status(10));
        // The ten fixture items take ids 1 to 10, so the created item is 11.
        OrderItem created = orderItem(11);
        assertEquals(OrderItemActionEnum.DELETE, created.getAction());
        // TerminationOrderCreationScript sets ACKNOWLEDGED.
        assertTrue(created.getStatus() != OrderStatusEnum.COMPLETED);
        assertEquals("P3", ((EntityReferenceWrapper) created.getCfValue("cf_orderit_pod_id")).getCode());
        assertEquals(podEvent(10).get("id").toString(), linkedEvent(11));
        assertEquals(DateUtils.parseDate("2025-06-30"), created.getCfValue("cf_orderit_planned_date"));
        assertEquals(2, result.getNbItemsCorrectlyProcessed());
    }

    @Test
    @SuppressWarnings("unchecked")
    void modificationAndTerminationLeaveTheEventToProcessWhenTheItemIsNotSaved() throws Exception {
        // The real service is kept so the stub can still list the fixture items; only update
        // fails.
        OrderItemService stored = EjbUtils.lookup(OrderItemService.class);
        // The stub is put straight into the static service registry under "OrderItemService", the
        // same name TerminationOrderCreationScript looks the service up by.
        Field services = EjbUtils.class.getDeclaredField("SERVICES");
        services.setAccessible(true);
        ((Map<String, Object>) services.get(null)).put("OrderItemService", new OrderItemService() {
            @Override
            public List<OrderItem> list(PaginationConfiguration paginationConfiguration) {
                return stored.list(paginationConfiguration);
            }

            @Override
            public OrderItem update(OrderItem orderItem) {
                throw new IllegalStateException("order item not saved");
            }
        });

        // Both jobs run against the stub, so every attempt to save a linked item throws.
        platform.run("com.obroto.pod.ModificationPodEventProcessingJob");
        platform.run("com.obroto.pod.TerminationPodEventProcessingJob");

        // Events 4 and 8 each had an item to link and keep "A traiter", because their items could
        // not be saved.
        assertEquals("A traiter", status(4));
        assertEquals("A traiter", status(8));
    }

    @Test
    void otherMarksEveryEventThatNoOtherJobSelects() throws Exception {
        // Events 4 and 11, the two TECHNIQUE events, are expected to be marked; event 7, a CONTRAT
        // event with the same nature as event 4, keeps its status.
        JobExecutionResultImpl result = platform.run("com.obroto.pod.OtherPodEventProcessingJob").get(0);

        assertEquals("Traité", status(4));
        assertEquals("Traité", status(11));
        assertEquals("A traiter", status(7));
        assertEquals("Job ended and 2 pod event has been processed", result.getReport());
    }

    private static Object status(long eventId) {
        return podEvent(eventId).get("cf_pevent_statut_core");
    }

    /**
     * Lists every item with an empty filter and picks the one with the given id; an unknown id
     * throws NoSuchElementException.
     */
    private static OrderItem orderItem(long id) {
        return EjbUtils.lookup(OrderItemService.class).list(new PaginationConfiguration(new HashMap<>())).stream()
                .filter(orderItem -> orderItem.getId() == id).findFirst().orElseThrow();
    }

    /**
     * The reference code holds the event row's id as text, the same form
     * TerminationOrderCreationScript stores; null means no event is linked.
     */
    private static String linkedEvent(long orderItemId) {
        EntityReferenceWrapper reference = (EntityReferenceWrapper) orderItem(orderItemId).getCfValue("cf_orderit_podevent");
        return reference == null ? null : reference.getCode();
    }
}
