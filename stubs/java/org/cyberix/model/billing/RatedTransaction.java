// Stand-in of the billing platform: a rated transaction, invoiced (BILLED) or not yet (OPEN).
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.Date;

public class RatedTransaction {

    private final Date usageDate;
    private final String accountingCode;
    private final BigDecimal amountWithoutTax;
    private final RatedTransactionStatusEnum status;

    public RatedTransaction(Date usageDate, String accountingCode, BigDecimal amountWithoutTax, RatedTransactionStatusEnum status) {
        this.usageDate = usageDate;
        this.accountingCode = accountingCode;
        this.amountWithoutTax = amountWithoutTax;
        this.status = status;
    }

    public Date getUsageDate() {
        return usageDate;
    }

    public String getAccountingCode() {
        return accountingCode;
    }

    public BigDecimal getAmountWithoutTax() {
        return amountWithoutTax;
    }

    public RatedTransactionStatusEnum getStatus() {
        return status;
    }
}
