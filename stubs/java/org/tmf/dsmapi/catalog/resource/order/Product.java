// Stand-in of the TMF order API: the product of a product order item.
package org.tmf.dsmapi.catalog.resource.order;

import java.util.ArrayList;
import java.util.List;

public class Product {

    private List<ProductCharacteristic> productCharacteristic = new ArrayList<>();

    public List<ProductCharacteristic> getProductCharacteristic() {
        return productCharacteristic;
    }

    public void setProductCharacteristic(List<ProductCharacteristic> productCharacteristic) {
        this.productCharacteristic = productCharacteristic;
    }
}
