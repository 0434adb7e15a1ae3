package helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pieces of the current local date and time as text, and epoch-seconds formatting.
 */
public class DateHelper {
    static DateHelper mHelper;

    public static DateHelper getInstance() {
        if (mHelper == null) {
            mHelper = new DateHelper();
        }
        return mHelper;
    }

    /** Today as "yyyy-MM-dd"; equal strings mean the same day. */
    public String getCurrentDay() {
        return format(new Date(), "yyyy-MM-dd");
    }

    /** Hour of day, "00" to "23". */
    public String getCurrentHour() {
        return format(new Date(), "HH");
    }

    /** Minute, "00" to "59". */
    public String getCurrentMinute() {
        return format(new Date(), "mm");
    }

    /** time is in epoch seconds, as the server sends moment_date. */
    public String convertToString(long time, String pattern) {
        return format(new Date(time * 1000L), pattern);
    }

    private String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
