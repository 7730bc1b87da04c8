/*
 * Counts whole days between a date and now, truncating partial days, so 47 hours ago gives 1 and
 * future dates give zero or less.
 */
package com.braromex.svcapture.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    public static int daysFromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        long millisDiff = Calendar.getInstance().getTimeInMillis() - cal.getTimeInMillis();
        return (int)TimeUnit.MILLISECONDS.toDays(millisDiff);
    }

}
