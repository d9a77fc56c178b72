// Stand-in of the billing platform: an entity's custom field values by code; a versioned value counts while its period holds.
package org.cyberix.model.crm.custom;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cyberix.model.DatePeriod;

public class CustomFieldValues {

    private final Map<String, List<CustomFieldValue>> valuesByCode = new TreeMap<>();

    public Map<String, List<CustomFieldValue>> getValuesByCode() {
        return valuesByCode;
    }

    public Object getValue(String code) {
        Date today = new Date();
        return valuesByCode.getOrDefault(code, List.of()).stream()
                .filter(value -> value.getPeriod() == null || value.getPeriod().contains(today))
                .map(CustomFieldValue::getValue).findFirst().orElse(null);
    }

    public void setValue(String code, Object value) {
        valuesByCode.put(code, new ArrayList<>(List.of(new CustomFieldValue(value, null, null))));
    }

    public void setValue(String code, Object value, DatePeriod period, Integer priority) {
        valuesByCode.computeIfAbsent(code, key -> new ArrayList<>()).add(new CustomFieldValue(value, period, priority));
    }

    @Override
    public String toString() {
        return valuesByCode.toString();
    }
}
