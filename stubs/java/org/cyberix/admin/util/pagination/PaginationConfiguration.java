// Stand-in of the billing platform: filters ("field" equals, "ne field" differs, dotted paths) and sort of a list.
package org.cyberix.admin.util.pagination;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.primefaces.model.SortOrder;

public class PaginationConfiguration {

    private final Map<String, Object> filters;
    private final Object[] sortFieldsAndOrder;

    public PaginationConfiguration(Map<String, Object> filters) {
        this(null, null, filters, null, null);
    }

    public PaginationConfiguration(Integer firstRow, Integer numberOfRows, Map<String, Object> filters, String fullTextFilter,
            List<String> fetchFields, Object... sortFieldsAndOrder) {
        this.filters = filters;
        this.sortFieldsAndOrder = sortFieldsAndOrder;
    }

    public <T> List<T> apply(Collection<T> items) {
        Comparator<T> order = (first, second) -> 0;
        for (int i = 0; i + 1 < sortFieldsAndOrder.length; i += 2) {
            String field = (String) sortFieldsAndOrder[i];
            Comparator<T> byField = Comparator.comparing(item -> (Comparable<Object>) valueOf(item, field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(sortFieldsAndOrder[i + 1] == SortOrder.DESCENDING ? byField.reversed() : byField);
        }
        return items.stream().filter(this::matches).sorted(order).collect(Collectors.toList());
    }

    private boolean matches(Object item) {
        return filters.entrySet().stream().allMatch(filter -> filter.getKey().startsWith("ne ")
                ? !Objects.equals(valueOf(item, filter.getKey().substring(3)), filter.getValue())
                : Objects.equals(valueOf(item, filter.getKey()), filter.getValue()));
    }

    private static Object valueOf(Object item, String path) {
        Object value = item;
        for (String name : path.split("\\.")) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(name);
            } else if (value != null) {
                try {
                    value = value.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(value);
                } catch (ReflectiveOperationException e) {
                    throw new BusinessException("no field " + path + " on " + item.getClass().getSimpleName(), e);
                }
            }
        }
        return value;
    }
}
