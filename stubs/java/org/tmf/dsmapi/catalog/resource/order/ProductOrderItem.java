// Stand-in of the TMF order API: a product order item, kept as JSON in an order item's source.
package org.tmf.dsmapi.catalog.resource.order;

import org.cyberix.admin.exception.BusinessException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ProductOrderItem {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Product product;

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public static ProductOrderItem deserializeOrderItem(String json) {
        try {
            return MAPPER.readValue(json, ProductOrderItem.class);
        } catch (JsonProcessingException e) {
            throw new BusinessException("bad product order item " + json, e);
        }
    }

    public static String serializeOrderItem(ProductOrderItem productOrderItem) {
        try {
            return MAPPER.writeValueAsString(productOrderItem);
        } catch (JsonProcessingException e) {
            throw new BusinessException("cannot write product order item", e);
        }
    }
}
