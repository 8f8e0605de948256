/*
 * Computes an age in years, with a month fraction, from a birthdate.
 */
package com.dalvetix.hajj.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class DateHelper {

    public static float getAge(Date birthdate) {
        return getAge(Calendar.getInstance().getTime(), birthdate);
    }

    public static float getAge(Date current, Date birthdate) {
        if (birthdate == null) {
            return 0f;
        } else if (current == null) {
            return getAge(birthdate);
        }

        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // The elapsed milliseconds are read as a moment after the 1970 epoch in UTC, so that
        // moment's year minus 1970 gives whole years and its month adds twelfths. For example, a
        // gap of 30 years and 6 months gives about 30 + 6/12 = 30.5. A null birthdate gives 0, and
        // a null current date means now.
        cal.setTimeInMillis(current.getTime() - birthdate.getTime());

        int base = 1970;
        float age = cal.get(Calendar.YEAR) - base;
        age += (float) cal.get(Calendar.MONTH) / 12f;

        return age;
    }
}
