// Stand-in of the billing platform: creation of custom table rows, each text value typed by its field's template.
package org.cyberix.api.custom;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.api.dto.custom.CustomTableDataDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.cyberix.service.custom.CustomTableService;

public class CustomTableApi {

    @Inject
    private CustomTableService customTableService;

    @Inject
    private CustomFieldTemplateService customFieldTemplateService;

    public void create(CustomTableDataDto customTableDataDto) {
        Map<String, CustomFieldTemplate> templates = customFieldTemplateService.findByAppliesTo(customTableDataDto.getCustomTableCode());
        for (CustomTableRecordDto record : customTableDataDto.getValues()) {
            Map<String, Object> row = new LinkedHashMap<>();
            record.getValues().forEach((field, value) -> row.put(field, value instanceof String
                    ? (templates.containsKey(field) ? templates.get(field).getFieldType() : CustomFieldTypeEnum.STRING).parse((String) value)
                    : value));
            customTableService.create(customTableDataDto.getCustomTableCode(), row);
        }
    }
}
