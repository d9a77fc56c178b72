// Stand-in of the TMF order API: a named characteristic of a product.
package org.tmf.dsmapi.catalog.resource.order;

public class ProductCharacteristic {

    private String name;
    private String value;

    public ProductCharacteristic() {
    }

    public ProductCharacteristic(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
