// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see stubs/sdk/com/easemob/chat/EMChatManager.java.
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time labels of chat lists.
 */
public class DateUtils {
    /** Messages closer than this share one time label. */
    private static final long CLOSE_ENOUGH_MILLIS = 30 * 1000L;

    /**
     * "HH:mm" for today, "昨天 HH:mm" for yesterday, "MM-dd HH:mm" earlier this year, else
     * "yyyy-MM-dd HH:mm".
     */
    public static String getTimestampString(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        if (sameDay(now, then)) {
            pattern = "HH:mm";
        } else {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            if (sameDay(yesterday, then)) {
                pattern = "昨天 HH:mm";
            } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
                pattern = "MM-dd HH:mm";
            } else {
                pattern = "yyyy-MM-dd HH:mm";
            }
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    public static boolean isCloseEnough(long time1, long time2) {
        return Math.abs(time1 - time2) < CLOSE_ENOUGH_MILLIS;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
