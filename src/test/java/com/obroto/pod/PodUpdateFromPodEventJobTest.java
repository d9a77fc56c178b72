/*
 * These tests run the import, whose configured following job applies each stored event to its POD.
 * They check the POD fields and custom fields filled from the event columns, the rejection of an
 * event whose POD is unknown, and the versioning of the subscribed power by event date. Two PODs
 * are declared before each test, and pod and versions read a POD's state back through the
 * services.
 */
package com.obroto.pod;

import static org.cyberix.platform.DataFolder.podEvent;
import static org.cyberix.platform.DataFolder.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.platform.PlatformRunner;
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PodUpdateFromPodEventJobTest {

    private static final String IMPORT = "com.obroto.pod.PodEventSynchronizeJob";
    private static final String HEADER = "EVENT_ID;EXT_ID;EVENT_TYPE;EVENT_NATURE;EVENT_DATE;PUISS_SOUSCRITE;SEGMENT;BORNE_FIX;CALIBRE_DISJONCTEUR;"
            + "INTENSITE_DISJONCTEUR;GPS_LATITUDE;SEGMENT_PRM;ID_STRUCTURE_HOROSAISONNIERE";

    @TempDir
    Path data;

    @BeforeEach
    void writePlatform() throws Exception {
        write(data.resolve("platform.properties"), "cf_prv_pod_event_folder_path=/events",
                "PodEventSynchronizeJob.followingJob=com.obroto.pod.PodUpdateFromPodEventJob");
        // PDL9, used below, is deliberately left out of the declared PODs.
        write(data.resolve("pods.csv"), "code", "PDL1", "PDL2");
    }

    @Test
    void appliesEventsToTheirPodsAndRejectsAnUnknownPod() throws Exception {
        // Row 1 fills every column, row 2 gives only a false BORNE_FIX, and row 3 names the
        // unknown PDL9.
        write(data.resolve("events/in/events.csv"), HEADER,
                "1;PDL1;CONTRAT;MES;2025-01-10;6;C5;true;30A;45;48.85;C5;HS1",
                "2;PDL2;CONTRAT;MES;2025-01-10;9;;false;;;;;",
                "3;PDL9;CONTRAT;MES;2025-01-10;6;;;;;;;");

        PlatformRunner platform = PlatformRunner.load(data);
        // The template makes cf_pod_segment_prm a STRING custom field of the POD, which then
        // receives the SEGMENT_PRM value.
        CustomFieldTemplate plainPodField = new CustomFieldTemplate();
        plainPodField.setAppliesTo("PointOfDeliveryElec");
        plainPodField.setCode("cf_pod_segment_prm");
        plainPodField.setFieldType(CustomFieldTypeEnum.STRING);
        EjbUtils.lookup(CustomFieldTemplateService.class).create(plainPodField);
        // Index 1 is the update job's result, the import's being index 0.
        JobExecutionResultImpl result = platform.run(IMPORT).get(1);

        PointOfDeliveryElec pod = pod("PDL1");
        // Exactly these five keys: the values come typed as boolean, text, Long and Double, and
        // SEGMENT and ID_STRUCTURE_HOROSAISONNIERE land in custom fields rather than in this map.
        assertEquals(Map.of("borneFixe", true, "calibreDisjoncteur", "30A", "intensiteDisjoncteur", 45L, "gpsLatitude", 48.85, "prmSegment", "C5"),
                pod.getFields());
        assertEquals("HS1", pod.getCfValue("cf_pod_id_struct_horos"));
        assertEquals("C5", pod.getCfValue("cf_pod_elec_segment"));
        assertEquals("C5", pod.getCfValue("cf_pod_segment_prm"));
        // A single version, open from the event date up to 9999-12-31.
        assertEquals(List.of("6 (2025-01-10 to 9999-12-31)"), versions(pod));
        assertEquals(false, pod("PDL2").getFields().get("borneFixe"));
        // Applied events are left "A traiter", the status the processing jobs work from.
        assertEquals("A traiter", podEvent(1).get("cf_pevent_statut_core"));
        assertEquals("A traiter", podEvent(2).get("cf_pevent_statut_core"));

        Map<String, Object> rejected = podEvent(3);
        assertEquals("En rejet", rejected.get("cf_pevent_statut_core"));
        assertEquals("ERR_PODEVENT_001", rejected.get("cf_pevent_err_code"));
        // The error list holds the code and then a message ending with the rejected row's id.
        assertEquals(List.of("ERR_PODEVENT_001", "POD non trouvé " + rejected.get("id")), result.getErrors());
    }

    @Test
    void versionsTheSubscribedPowerByEventDate() throws Exception {
        // Two power changes share 2025-03-01: the later row, 12, replaces 9 on that date, and the
        // 6 version is closed the day before, 2025-02-28.
        write(data.resolve("events/in/events.csv"), HEADER,
                "1;PDL1;CONTRAT;MES;2025-01-10;6;;;;;;;",
                "2;PDL1;TECHNIQUE;MCT;2025-03-01;9;;;;;;;",
                "3;PDL1;TECHNIQUE;MCT;2025-03-01;12;;;;;;;");
        PlatformRunner platform = PlatformRunner.load(data);
        platform.run(IMPORT);

        PointOfDeliveryElec pod = pod("PDL1");
        assertEquals(List.of("6 (2025-01-10 to 2025-02-28)", "12 (2025-03-01 to 9999-12-31)"), versions(pod));
        assertEquals(12L, pod.getCfValue("cf_pod_elec_puiss_souscrite"));

        // An event dated 2025-02-01 comes before the last version's start, 2025-03-01, so it is
        // rejected and the versions stay as they were.
        write(data.resolve("events/in/late.csv"), HEADER, "4;PDL1;TECHNIQUE;MCT;2025-02-01;7;;;;;;;");
        JobExecutionResultImpl result = platform.run(IMPORT).get(1);
        assertTrue(result.getErrors().contains("ERR_INTEGRATION : event date is before the last version from date"));
        assertEquals("En rejet", podEvent(4).get("cf_pevent_statut_core"));
        assertEquals("ERR_INTEGRATION", podEvent(4).get("cf_pevent_err_code"));
        assertEquals(List.of("6 (2025-01-10 to 2025-02-28)", "12 (2025-03-01 to 9999-12-31)"), versions(pod));
    }

    private static PointOfDeliveryElec pod(String code) {
        return EjbUtils.lookup(PointOfDeliveryElecService.class).findByCode(code);
    }

    /**
     * Each version prints as "value (from to to)", for example "6 (2025-01-10 to 9999-12-31)".
     */
    private static List<String> versions(PointOfDeliveryElec pod) {
        return pod.getCfValuesNullSafe().getValuesByCode().get("cf_pod_elec_puiss_souscrite").stream().map(CustomFieldValue::toString).toList();
    }
}
