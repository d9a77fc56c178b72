// Stand-in of the billing platform: date helpers, dates written yyyy-MM-dd.
package org.cyberix.model.shared;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static int compare(Date first, Date second) {
        return Integer.signum(first.compareTo(second));
    }

    public static Date parseDate(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static String formatDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }
}
