// Stand-in of the billing platform: the statuses of an order item.
package org.cyberix.model.order;

public enum OrderStatusEnum {
    ACKNOWLEDGED, IN_PROGRESS, COMPLETED
}
