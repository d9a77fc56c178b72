// Stand-in of the billing platform: the types of a custom field, each turning a text into its value.
package org.cyberix.model.crm.custom;

import org.cyberix.model.shared.DateUtils;

public enum CustomFieldTypeEnum {
    STRING, LONG, DOUBLE, BOOLEAN, DATE;

    public Object parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        switch (this) {
        case LONG:
            return Long.valueOf(text);
        case DOUBLE:
            return Double.valueOf(text);
        case BOOLEAN:
            return Boolean.valueOf(text);
        case DATE:
            return DateUtils.parseDate(text);
        default:
            return text;
        }
    }
}
