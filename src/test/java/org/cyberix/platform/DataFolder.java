/*
 * Both readers fetch CustomTableService through EjbUtils.lookup, so they read the instance
 * registered by the latest PlatformRunner.load.
 */
package org.cyberix.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.service.custom.CustomTableService;

/**
 * Writes the files of a data folder for a test, and reads back the ct_pod_event rows of the
 * loaded platform.
 */
public final class DataFolder {

    private DataFolder() {
    }

    /**
     * Creates any missing parent folders, then replaces any existing file with the lines joined
     * and ended by newlines: ("a", "b") gives "a\nb\n".
     */
    public static Path write(Path file, String... lines) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, String.join("\n", lines) + "\n");
    }

    public static List<Map<String, Object>> podEvents() {
        return EjbUtils.lookup(CustomTableService.class).list("ct_pod_event", new PaginationConfiguration(new HashMap<>()));
    }

    public static Map<String, Object> podEvent(long eventId) {
        // Only a Long cf_pevent_id matches, not an Integer or String one; NoSuchElementException
        // is thrown when no row matches.
        return podEvents().stream().filter(row -> Long.valueOf(eventId).equals(row.get("cf_pevent_id"))).findFirst().orElseThrow();
    }
}
