package com.obroto.pod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.model.jobs.JobExecutionResultImpl;

/**
 * A POD event CSV file found under the "in" folder: UTF-8, ";"-separated, its first line the
 * header. It moves between the folders "ongoing", "rejected" and "processed" that stand beside
 * "in", and is read from wherever it is. A read or move that fails is registered as an error on
 * the job's result.
 */
public class PodEventFile {

    private static final String SEPARATOR = ";";

    private final JobExecutionResultImpl jobExecutionResult;
    private final Path rootFolder;
    private Path path;
    private List<String> lines;

    public PodEventFile(JobExecutionResultImpl jobExecutionResult, Path path) {
        this.jobExecutionResult = jobExecutionResult;
        this.path = path;
        // The file may lie in a subfolder of "in": the folders stand beside "in" itself.
        Path folder = path.getParent();
        while (folder.getParent() != null && !"in".equals(folder.getFileName().toString())) {
            folder = folder.getParent();
        }
        this.rootFolder = folder.getParent();
    }

    public void moveToOngoing() {
        moveTo("ongoing");
    }

    public void moveToRejected() {
        moveTo("rejected");
    }

    public void moveToProcessed() {
        moveTo("processed");
    }

    /**
     * Valid when every line has as many fields as the header, so an empty file is valid. A file
     * that cannot be read is not.
     */
    public boolean isValidPodFile() {
        List<String> fileLines = readLines();
        if (fileLines == null) {
            return false;
        }
        int headerSize = fileLines.isEmpty() ? 0 : fileLines.get(0).split(SEPARATOR, -1).length;
        return fileLines.stream().allMatch(line -> line.split(SEPARATOR, -1).length == headerSize);
    }

    /**
     * One map per event line, from header name to value, in header order. Called only on a file
     * that isValidPodFile has read.
     */
    public List<Map<String, Object>> toPodEvents() {
        List<String> fileLines = readLines();
        if (fileLines.isEmpty()) {
            return Collections.emptyList();
        }
        String[] header = fileLines.get(0).split(SEPARATOR, -1);
        List<Map<String, Object>> podEvents = new ArrayList<>();
        for (String line : fileLines.subList(1, fileLines.size())) {
            String[] values = line.split(SEPARATOR, -1);
            Map<String, Object> podEvent = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                podEvent.put(header[i], values[i]);
            }
            podEvents.add(podEvent);
        }
        return podEvents;
    }

    public String getFileName() {
        return path.getFileName().toString();
    }

    private List<String> readLines() {
        if (lines == null) {
            try {
                lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            } catch (IOException e) {
                jobExecutionResult.registerError("the pod event file " + getFileName() + " could not be read");
            }
        }
        return lines;
    }

    private void moveTo(String folderName) {
        try {
            Path folder = Files.createDirectories(rootFolder.resolve(folderName));
            path = Files.move(path, folder.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            jobExecutionResult.registerError("the pod event file " + getFileName() + " could not be moved to " + folderName);
        }
    }
}
