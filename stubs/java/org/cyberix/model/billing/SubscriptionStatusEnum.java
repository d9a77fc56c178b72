// Stand-in of the billing platform: the statuses of a subscription.
package org.cyberix.model.billing;

public enum SubscriptionStatusEnum {
    ACTIVE, CLOSED
}
