// Stand-in of the billing platform: the custom field templates of custom_field_templates.csv and those that jobs declare.
package org.cyberix.service.crm.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;

public class CustomFieldTemplateService {

    private final List<CustomFieldTemplate> templates = new ArrayList<>();

    public CustomFieldTemplateService() {
        new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/custom_field_templates.csv"), StandardCharsets.UTF_8))
                .lines().skip(1).map(line -> line.split(";")).forEach(fields -> {
                    CustomFieldTemplate template = new CustomFieldTemplate();
                    template.setAppliesTo(fields[0]);
                    template.setCode(fields[1]);
                    template.setFieldType(CustomFieldTypeEnum.valueOf(fields[2]));
                    template.setVersionable(Boolean.parseBoolean(fields[3]));
                    templates.add(template);
                });
    }

    public Map<String, CustomFieldTemplate> findByAppliesTo(String appliesTo) {
        Map<String, CustomFieldTemplate> result = new LinkedHashMap<>();
        templates.stream().filter(template -> template.getAppliesTo().equals(appliesTo)).forEach(template -> result.put(template.getCode(), template));
        return result;
    }

    public void create(CustomFieldTemplate template) {
        templates.add(template);
    }
}
