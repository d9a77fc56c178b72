// Stand-in of the billing platform: an entity that carries custom field values.
package org.cyberix.model;

import org.cyberix.model.crm.custom.CustomFieldValues;

public abstract class CustomFieldEntity {

    private final CustomFieldValues cfValues = new CustomFieldValues();

    public CustomFieldValues getCfValuesNullSafe() {
        return cfValues;
    }

    public Object getCfValue(String code) {
        return cfValues.getValue(code);
    }

    public void setCfValue(String code, Object value) {
        cfValues.setValue(code, value);
    }
}
