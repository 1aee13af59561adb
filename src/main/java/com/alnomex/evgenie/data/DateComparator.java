/*
 * Orders Date values by their millisecond time, treating null as earlier than any date and two
 * nulls as equal; EventComparator uses compareDates for its primary ordering.
 */
package com.alnomex.evgenie.data;

import java.util.Comparator;
import java.util.Date;

final class DateComparator implements Comparator {
    @Override
    public final int compare(Object lhs, Object rhs) { return compareDates((Date)lhs, (Date)rhs); }

    public static int compareDates(Date date, Date date1) {
        // Stays -1 when only the first date is null.
        int result = -1;		
		if(date != null && date1 != null) {
            long t1 = date.getTime(), t2 = date1.getTime();
            if(t1 < t2)
                result = -1;
            else
                result = t1 <= t2 ? 0 : 1;
		} else if(date == null && date1 == null) {
            result = 0;
        } else if(date1 == null) {
            result = 1;
        } 
		return result;
    }

    DateComparator() {
    }
}
