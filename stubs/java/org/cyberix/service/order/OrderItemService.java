// Stand-in of the billing platform: the order items, kept in memory.
package org.cyberix.service.order;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.order.OrderItem;

public class OrderItemService {

    private final List<OrderItem> orderItems = new ArrayList<>();

    public List<OrderItem> list(PaginationConfiguration paginationConfiguration) {
        return paginationConfiguration.apply(orderItems);
    }

    public OrderItem update(OrderItem orderItem) {
        orderItems.replaceAll(stored -> stored.getId().equals(orderItem.getId()) ? orderItem : stored);
        return orderItem;
    }

    public void create(OrderItem orderItem) {
        if (orderItem.getId() == null) {
            orderItem.setId(orderItems.stream().mapToLong(OrderItem::getId).max().orElse(0) + 1);
        }
        orderItems.add(orderItem);
    }
}
