// Stand-in of the billing platform: an order item, its source the JSON of its product order item.
package org.cyberix.model.order;

import org.cyberix.model.CustomFieldEntity;
import org.cyberix.model.billing.Subscription;

public class OrderItem extends CustomFieldEntity {

    private Long id;
    private OrderItemActionEnum action;
    private OrderStatusEnum status;
    private Subscription subscription;
    private String source;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public OrderItemActionEnum getAction() {
        return action;
    }

    public void setAction(OrderItemActionEnum action) {
        this.action = action;
    }

    public OrderStatusEnum getStatus() {
        return status;
    }

    public void setStatus(OrderStatusEnum status) {
        this.status = status;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return id + " " + action + " " + status + (subscription == null ? "" : " subscription " + subscription.getStatus())
                + " cf " + getCfValuesNullSafe() + (source == null ? "" : " source " + source);
    }
}
