// Stand-in of the billing platform: one value of a custom field, with its period and priority when versioned.
package org.cyberix.model.crm.custom;

import org.cyberix.model.DatePeriod;

public class CustomFieldValue {

    private Object value;
    private DatePeriod period;
    private Integer priority;

    public CustomFieldValue(Object value, DatePeriod period, Integer priority) {
        this.value = value;
        this.period = period;
        this.priority = priority;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public DatePeriod getPeriod() {
        return period;
    }

    public void setPeriod(DatePeriod period) {
        this.period = period;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return period == null ? String.valueOf(value) : value + " (" + period + ")";
    }
}
