// Stand-in of the billing platform: the rated transactions, kept in memory.
package org.cyberix.service.billing.impl;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.RatedTransaction;

public class RatedTransactionService {

    private final List<RatedTransaction> ratedTransactions = new ArrayList<>();

    public List<RatedTransaction> list(PaginationConfiguration paginationConfiguration) {
        return paginationConfiguration.apply(ratedTransactions);
    }

    public void create(RatedTransaction ratedTransaction) {
        ratedTransactions.add(ratedTransaction);
    }
}
