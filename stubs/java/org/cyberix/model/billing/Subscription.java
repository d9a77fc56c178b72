// Stand-in of the billing platform: a subscription, here only its status.
package org.cyberix.model.billing;

public class Subscription {

    private final SubscriptionStatusEnum status;

    public Subscription(SubscriptionStatusEnum status) {
        this.status = status;
    }

    public SubscriptionStatusEnum getStatus() {
        return status;
    }
}
