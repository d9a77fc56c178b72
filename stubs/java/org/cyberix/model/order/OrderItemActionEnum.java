// Stand-in of the billing platform: what an order item does to its product.
package org.cyberix.model.order;

public enum OrderItemActionEnum {
    ADD, MODIFY, DELETE
}
