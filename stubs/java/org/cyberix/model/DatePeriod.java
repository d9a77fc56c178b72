// Stand-in of the billing platform: a period from one date to another, ordered by its start then its end.
package org.cyberix.model;

import java.util.Comparator;
import java.util.Date;

import org.cyberix.model.shared.DateUtils;

public class DatePeriod implements Comparable<DatePeriod> {

    private final Date from;
    private final Date to;

    public DatePeriod(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public Date getFrom() {
        return from;
    }

    public boolean contains(Date date) {
        return !date.before(from) && !date.after(to);
    }

    @Override
    public int compareTo(DatePeriod other) {
        return Comparator.comparing((DatePeriod period) -> period.from).thenComparing(period -> period.to).compare(this, other);
    }

    @Override
    public String toString() {
        return DateUtils.formatDate(from) + " to " + DateUtils.formatDate(to);
    }
}
