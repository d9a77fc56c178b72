/*
 * These tests cover the import of POD event files, run from the events/in folder that
 * cf_prv_pod_event_folder_path names below the data folder. Each file ends up in processed when
 * its rows are stored and in rejected when its format or ids are refused; PodEventFile does the
 * moves and the field count check. Stored rows are read back through DataFolder to check the
 * status, load date and field types. Further tests cover repeated ids, the chained following job,
 * a missing folder and a missing folder path.
 */
package com.obroto.pod;

import static org.cyberix.platform.DataFolder.podEvent;
import static org.cyberix.platform.DataFolder.podEvents;
import static org.cyberix.platform.DataFolder.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.platform.PlatformRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PodEventSynchronizeJobTest {

    private static final String JOB = "com.obroto.pod.PodEventSynchronizeJob";
    /**
     * Eight columns; a row passes the format check only with eight fields, trailing empty ones
     * included, since the split keeps them.
     */
    private static final String HEADER = "EVENT_ID;EXT_ID;EVENT_TYPE;EVENT_NATURE;EVENT_DATE;PUISS_SOUSCRITE;GPS_LATITUDE;ID_STRUCTURE_HOROSAISONNIERE";

    @TempDir
    Path data;

    @Test
    void importsAValidFileAndRejectsAMalformedOne() throws Exception {
        write(data.resolve("platform.properties"), "cf_prv_pod_event_folder_path=/events");
        // "13;PDL2;CONTRAT;RES;2025-03-01;;;" still splits into eight fields, the last three
        // empty.
        write(data.resolve("events/in/events.csv"), HEADER,
                "11;PDL1;CONTRAT;MES;2025-01-10;6;48.85;HS1",
                "12;PDL1;TECHNIQUE;MCT;2025-02-01;9;;",
                "13;PDL2;CONTRAT;RES;2025-03-01;;;");
        // This row splits into only seven fields, so the whole file fails the format check.
        write(data.resolve("events/in/malformed.csv"), HEADER, "14;PDL2;CONTRAT;RES;2025-03-01;;");

        JobExecutionResultImpl result = PlatformRunner.load(data).run(JOB).get(0);

        // A rejected file still leaves the job COMPLETED; the refusal shows only in the report.
        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus());
        assertTrue(Files.exists(data.resolve("events/processed/events.csv")));
        assertTrue(Files.exists(data.resolve("events/rejected/malformed.csv")));
        assertTrue(result.getReport().contains("the pod event file(s) is not in valid format"));
        // Only the three rows of events.csv are stored.
        assertEquals(3, podEvents().size());
        Map<String, Object> row = podEvent(11);
        assertEquals("Crée", row.get("cf_pevent_statut_core"));
        assertInstanceOf(Date.class, row.get("cf_prod_event_load_date"));
        assertEquals("PDL1", row.get("cf_pevent_ext_id"));
        assertEquals(DateUtils.parseDate("2025-01-10"), row.get("cf_pevent_event_date"));
        // The power is stored as a Long and the latitude as a Double, not as the text of the file.
        assertEquals(6L, row.get("cf_pevent_puiss_souscrite"));
        assertEquals(48.85, row.get("cf_pevent_gps_latitude"));
        assertEquals("HS1", row.get("cf_pevent_id_struct_horos"));
        // An empty column is stored as null rather than as an empty string.
        assertEquals(null, podEvent(13).get("cf_pevent_puiss_souscrite"));
    }

    @Test
    void rejectsAFileWithAnEventIdRepeatedOrAlreadyStored() throws Exception {
        write(data.resolve("platform.properties"), "cf_prv_pod_event_folder_path=/events");
        // Id 21 appears twice, so the whole file is rejected and neither row is stored.
        write(data.resolve("events/in/repeated.csv"), HEADER, "21;PDL1;CONTRAT;MES;2025-01-10;6;;", "21;PDL1;CONTRAT;MES;2025-01-11;6;;");
        PlatformRunner platform = PlatformRunner.load(data);

        JobExecutionResultImpl result = platform.run(JOB).get(0);
        assertTrue(Files.exists(data.resolve("events/rejected/repeated.csv")));
        assertTrue(result.getReport().contains("Fichier PoD_Event repeated.csv avec Event_ID en doublon"));
        assertTrue(podEvents().isEmpty());

        write(data.resolve("events/in/first.csv"), HEADER, "22;PDL1;CONTRAT;MES;2025-01-10;6;;");
        platform.run(JOB);
        // Id 22 is already stored by the previous run, so again.csv is rejected as a whole and its
        // new id 23 is not stored either.
        write(data.resolve("events/in/again.csv"), HEADER, "23;PDL1;CONTRAT;MES;2025-01-10;6;;", "22;PDL1;CONTRAT;MES;2025-01-10;6;;");
        platform.run(JOB);
        assertTrue(Files.exists(data.resolve("events/rejected/again.csv")));
        assertEquals(1, podEvents().size());
    }

    @Test
    void runsTheFollowingJobOnlyAfterAnImportThatStoredRows() throws Exception {
        write(data.resolve("platform.properties"), "cf_prv_pod_event_folder_path=/events",
                "PodEventSynchronizeJob.followingJob=com.obroto.pod.PodUpdateFromPodEventJob");
        write(data.resolve("events/in/events.csv"), HEADER, "31;PDL1;CONTRAT;MES;2025-01-10;6;;");
        PlatformRunner platform = PlatformRunner.load(data);

        // Two results: the import's and then that of the following job it started.
        List<JobExecutionResultImpl> results = platform.run(JOB);
        assertEquals(2, results.size());
        assertEquals("PodUpdateFromPodEventJob", results.get(1).getJobInstance().getCode());

        // A file with no lines passes the format check and is moved to processed, but it stores no
        // row, so the following job is not run.
        write(data.resolve("events/in/empty.csv"));
        assertEquals(1, platform.run(JOB).size());
        assertTrue(Files.exists(data.resolve("events/processed/empty.csv")));
    }

    @Test
    void failsWithoutAnInFolderAndSkipsWithoutAFolderPath() throws Exception {
        // The configured folder has no in folder, so the run fails with the single read error.
        write(data.resolve("platform.properties"), "cf_prv_pod_event_folder_path=/missing");
        JobExecutionResultImpl result = PlatformRunner.load(data).run(JOB).get(0);
        assertEquals(JobExecutionResultStatusEnum.FAILED, result.getStatus());
        assertEquals(List.of("there was a problem during files reading"), result.getErrors());

        // With no properties file there is no folder path: the run completes, leaves the file in
        // place and creates no ongoing folder.
        Files.delete(data.resolve("platform.properties"));
        write(data.resolve("missing/in/events.csv"), HEADER, "41;PDL1;CONTRAT;MES;2025-01-10;6;;");
        result = PlatformRunner.load(data).run(JOB).get(0);
        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus());
        assertTrue(Files.exists(data.resolve("missing/in/events.csv")));
        assertFalse(Files.exists(data.resolve("missing/ongoing")));
        assertTrue(podEvents().isEmpty());
    }
}
