// Stand-in of the billing platform: sets an entity's custom field values, plain or versioned over a period.
package org.cyberix.service.crm.impl;

import java.util.Date;

import org.cyberix.model.CustomFieldEntity;
import org.cyberix.model.DatePeriod;

public class CustomFieldInstanceService {

    public void setCFValue(CustomFieldEntity entity, String code, Object value) {
        entity.setCfValue(code, value);
    }

    public void setCFValue(CustomFieldEntity entity, String code, Object value, Date from, Date to, Integer priority) {
        entity.getCfValuesNullSafe().setValue(code, value, new DatePeriod(from, to), priority);
    }
}
