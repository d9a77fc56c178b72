// Stand-in of the billing platform: the rows of a custom table to create.
package org.cyberix.api.dto.custom;

import java.util.List;

public class CustomTableDataDto {

    private String customTableCode;
    private boolean overwrite;
    private List<CustomTableRecordDto> values;

    public String getCustomTableCode() {
        return customTableCode;
    }

    public void setCustomTableCode(String customTableCode) {
        this.customTableCode = customTableCode;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public List<CustomTableRecordDto> getValues() {
        return values;
    }

    public void setValues(List<CustomTableRecordDto> values) {
        this.values = values;
    }
}
