/*
 * Moves pod event CSV files from a configured folder and loads their rows into the ct_pod_event
 * custom table. Each regular file under "<chroot dir><configured folder>in" is moved to ongoing
 * and checked. Invalid files are moved to rejected. Files whose EVENT_ID values repeat, or already
 * exist in ct_pod_event, are also moved to rejected. The remaining files are moved to processed,
 * and their rows are inserted with status "Crée" and a load date. Both execute overloads share the
 * jobExecutionResult and followingJob fields with persistPodEvents. The following job is detached
 * at the start and put back only when some file's rows are persisted.
 */
package com.obroto.pod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.custom.CustomTableDataDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;

@Stateless
public class PodEventSynchronizeJob extends Job {

    @Inject
    protected ParamBeanFactory paramBeanFactory;

    @Inject
    private CustomTableApi customTableApi;

    @Inject
    private CustomTableService customTableService;

    /**
     * Set at the start of each execute and passed to every PodEventFile, so file moves, reports
     * and errors all land in the current run's result.
     */
    private JobExecutionResultImpl jobExecutionResult;
    /**
     * Holds the chained job removed from the instance at the start of a run, so persistPodEvents
     * can reattach it.
     */
    private JobInstance followingJob;

    @Override
    public JobExecutionResultStatusEnum execute(JobInstance jobInstance, JobExecutionResultImpl executionResult, JobLauncherEnum jobLauncher) throws BusinessException {
        jobExecutionResult = executionResult;
        // Detaching the following job first means it is chained only when persistPodEvents runs,
        // i.e. only when at least one file yields rows to insert.
        followingJob = jobInstance.getFollowingJob();
        jobInstance.setFollowingJob(null);
        String rootPodEventFolderPath = retrieveFolderPath();
        // A missing or blank folder setting ends the run as COMPLETED without touching the file
        // system.
        if (rootPodEventFolderPath == null || rootPodEventFolderPath.isBlank()) {
            return JobExecutionResultStatusEnum.COMPLETED;
        }

        // The path is plain string concatenation, so separators must already be in the values:
        // chroot "/data/" plus folder "pod/" gives "/data/pod/in". Files.walk also descends into
        // subfolders, and try-with-resources closes the walk stream.
        try (Stream<Path> paths = Files.walk(Paths.get(paramBeanFactory.getChrootDir() + rootPodEventFolderPath).resolve(Path.of("in")))) {
            // With NOFOLLOW_LINKS a symbolic link is not a regular file, so links are skipped. The
            // stream is lazy: each file goes through every stage before the next file is read.
            paths.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .map(csvFilePath -> new PodEventFile(jobExecutionResult, csvFilePath))
                    .peek(podEventFile -> podEventFile.moveToOngoing())
                    .filter(podEventFile -> {
                        // Validation runs after the move to ongoing, so a rejected file is moved
                        // again from there.
                        boolean validPodFile = podEventFile.isValidPodFile();
                        if (!validPodFile) {
                            podEventFile.moveToRejected();
                            jobExecutionResult.addReport("\n the pod event file(s) is not in valid format, it will be moved to rejected directory");
                            log.warn("the pod event file(s) is not in valid format, it will be moved to rejected directory");
                        }
                        return validPodFile;
                    })
                    .map(podEventFile -> {
                        // The duplicate check covers the whole file: one bad EVENT_ID rejects
                        // every row of it, and nothing from that file is inserted.
                        List<Map<String, Object>> podEventsEntries = podEventFile.toPodEvents();
                        if (isPodEventEntriesDuplicated(podEventsEntries)) {
                            podEventFile.moveToRejected();
                            jobExecutionResult.addReport("\n Fichier PoD_Event " + podEventFile.getFileName() + " avec Event_ID en doublon");
                            log.warn("Fichier PoD_Event {} avec Event_ID en doublon", podEventFile.getFileName());
                            podEventsEntries = Collections.emptyList();
                        } else {
                            podEventFile.moveToProcessed();
                        }
                        // An empty list from a rejected file, or from a file with no rows, is
                        // dropped by the next filter, so persistPodEvents never gets an empty
                        // batch.
                        return podEventsEntries;
                    })
                    .filter(list -> !list.isEmpty())
                    .forEach(this::persistPodEvents);
        } catch (IOException e) {
            // A failure while walking the folder stops the remaining files. Files already moved
            // stay where they were moved.
            jobExecutionResult.registerError("there was a problem during files reading");
            log.error("there was a problem during files reading", e);
            return JobExecutionResultStatusEnum.FAILED;
        }
        return JobExecutionResultStatusEnum.COMPLETED;
    }

    /**
     * Returns true when an EVENT_ID repeats inside the file or already exists as cf_pevent_id in
     * ct_pod_event. For ids 5, 5, 7 the set holds two values against three rows, so the result is
     * true with no database lookup. Otherwise each non-null id is parsed with Long.valueOf, so a
     * non-numeric id throws NumberFormatException. The lookup stops at the first id found. A null
     * id counts once in the set and is never looked up.
     */
    private boolean isPodEventEntriesDuplicated(List<Map<String, Object>> podEventsEntries) {
        Set<Object> eventIds = new HashSet<Object>();
        podEventsEntries.forEach(entries -> eventIds.add(entries.get("EVENT_ID")));
        return (podEventsEntries.size() != eventIds.size()) || eventIds.stream()
                .filter(eventId -> Objects.nonNull(eventId) && customTableService.containsRecordOfTableByColumn("ct_pod_event", "cf_pevent_id", Long.valueOf(eventId.toString())))
                .findFirst().isPresent();
    }

    /**
     * Sends all rows of one file as a single create request with overwrite off, then reattaches
     * the saved following job.
     */
    private void persistPodEvents(List<Map<String, Object>> podEventsEntries) {
        CustomTableDataDto customTableDataDto = new CustomTableDataDto();
        customTableDataDto.setOverwrite(false);
        customTableDataDto.setCustomTableCode("ct_pod_event");
        customTableDataDto.setValues(
                podEventsEntries.stream()
                        .map(this::toPodEventCustomEntityInstance)
                        .collect(Collectors.toList()));
        customTableApi.create(customTableDataDto);
        jobExecutionResult.getJobInstance().setFollowingJob(followingJob);
    }

    /**
     * Builds one record by prefixing each key with "cf_pevent_" and lower-casing it.
     * ID_STRUCTURE_HOROSAISONNIERE, in any case, becomes "cf_pevent_id_struct_horos". For example
     * "EVENT_ID" becomes "cf_pevent_event_id".
     */
    private CustomTableRecordDto toPodEventCustomEntityInstance(Map<String, Object> stringMap) {
        CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
        customTableRecordDto.setTableName("ct_pod_event");
        customTableRecordDto.setValues(new LinkedHashMap<>());
        // Taken once per record, so every field of one row gets the same load time.
        final Date loadingDateTime = new Date();
        LinkedHashMap<String, Object> values = customTableRecordDto.getValues();
        stringMap.keySet().forEach(key -> {
            values.put(("cf_pevent_" + (key.equalsIgnoreCase("ID_STRUCTURE_HOROSAISONNIERE") ? "id_struct_horos" : key)).toLowerCase(), stringMap.get(key));
            values.put("cf_pevent_statut_core", "Crée");
            values.put("cf_prod_event_load_date", loadingDateTime);
        });
        // Renames the event id column to cf_pevent_id. The duplicate check queries that column. A
        // row without EVENT_ID gets a null cf_pevent_id.
        values.put("cf_pevent_id", values.remove("cf_pevent_event_id"));
        return customTableRecordDto;
    }

    private String retrieveFolderPath() {
        return (String) appProvider.getCfValue("cf_prv_pod_event_folder_path");
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.MEDIATION;
    }

    /**
     * Runs the same pipeline as the other overload. It returns the result object instead of a
     * status, so a reading failure shows only as a registered error.
     */
    @Override
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        jobExecutionResult = result;
        followingJob = jobInstance.getFollowingJob();
        jobInstance.setFollowingJob(null);

        String rootPodEventFolderPath = retrieveFolderPath();
        if (rootPodEventFolderPath == null || rootPodEventFolderPath.isBlank()) {
            return result;
        }

        try (Stream<Path> paths = Files.walk(Paths.get(paramBeanFactory.getChrootDir() + rootPodEventFolderPath).resolve(Path.of("in")))) {
            paths.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .map(csvFilePath -> new PodEventFile(jobExecutionResult, csvFilePath))
                    .peek(podEventFile -> podEventFile.moveToOngoing())
                    .filter(podEventFile -> {
                        boolean validPodFile = podEventFile.isValidPodFile();
                        if (!validPodFile) {
                            podEventFile.moveToRejected();
                            jobExecutionResult.addReport("\n the pod event file(s) is not in valid format, it will be moved to rejected directory");
                            log.warn("the pod event file(s) is not in valid format, it will be moved to rejected directory");
                        }
                        return validPodFile;
                    })
                    .map(podEventFile -> {
                        List<Map<String, Object>> podEventsEntries = podEventFile.toPodEvents();
                        if (isPodEventEntriesDuplicated(podEventsEntries)) {
                            podEventFile.moveToRejected();
                            jobExecutionResult.addReport("\n Fichier PoD_Event " + podEventFile.getFileName() + " avec Event_ID en doublon");
                            log.warn("Fichier PoD_Event {} avec Event_ID en doublon", podEventFile.getFileName());
                            podEventsEntries = Collections.emptyList();
                        } else {
                            podEventFile.moveToProcessed();
                        }
                        return podEventsEntries;
                    })
                    .filter(list -> !list.isEmpty())
                    .forEach(this::persistPodEvents);
        } catch (IOException e) {
            jobExecutionResult.registerError("there was a problem during files reading");
            log.error("there was a problem during files reading", e);
        }
        return result;
    }
}
