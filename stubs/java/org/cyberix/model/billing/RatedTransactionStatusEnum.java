// Stand-in of the billing platform: the statuses of a rated transaction.
package org.cyberix.model.billing;

public enum RatedTransactionStatusEnum {
    OPEN, BILLED
}
