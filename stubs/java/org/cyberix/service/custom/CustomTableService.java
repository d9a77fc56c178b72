// Stand-in of the billing platform: custom tables in memory, each row with a generated id.
package org.cyberix.service.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.admin.util.pagination.PaginationConfiguration;

public class CustomTableService {

    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private long nextId = 1;

    public List<Map<String, Object>> list(String tableName, PaginationConfiguration paginationConfiguration) {
        return paginationConfiguration.apply(rows(tableName)).stream().map(row -> new LinkedHashMap<>(row)).collect(Collectors.toList());
    }

    public void updateValue(String tableName, Long id, String field, Object value) {
        rows(tableName).stream().filter(row -> id.equals(row.get("id"))).forEach(row -> row.put(field, value));
    }

    public boolean containsRecordOfTableByColumn(String tableName, String column, Object value) {
        return rows(tableName).stream().anyMatch(row -> value.equals(row.get(column)));
    }

    public void create(String tableName, Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", nextId++);
        row.putAll(values);
        rows(tableName).add(row);
    }

    private List<Map<String, Object>> rows(String tableName) {
        return tables.computeIfAbsent(tableName, name -> new ArrayList<>());
    }
}
