package unnamed;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Date and time text with SimpleDateFormat patterns; times are milliseconds.
 */
public class DateFormatUtil {

    public static String format(long millis, String pattern) {
        return format(new Date(millis), pattern);
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDate(long millis, String pattern) {
        return format(millis, pattern);
    }

    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    public static String formatTime(long millis, String pattern) {
        return format(millis, pattern);
    }

    /**
     * Null when text does not match pattern.
     */
    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 0 when text does not match pattern.
     */
    public static long parse(String text, String pattern) {
        Date date = parseDate(text, pattern);
        return date == null ? 0 : date.getTime();
    }

    public static long parseTime(String text, String pattern) {
        return parse(text, pattern);
    }

    /**
     * Time label of a chat row: the time alone for today, else the date with it (and the year when
     * it is not this year), in the device's locale.
     */
    public static String formatChatTime(Context context, long millis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (!DateUtils.isToday(millis)) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
        }
        return DateUtils.formatDateTime(context, millis, flags);
    }

    public static String formatTime(Context context, long millis) {
        return formatChatTime(context, millis);
    }

    /**
     * Hour column of the time picker: "00" to "23".
     */
    public static List<String> getHourOptions() {
        return numbers(24, 1);
    }

    /**
     * Minute column of the time picker in steps of five: "00" to "55".
     */
    public static List<String> getMinuteOptions() {
        return numbers(12, 5);
    }

    private static List<String> numbers(int count, int step) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int value = i * step;
            list.add(value < 10 ? "0" + value : String.valueOf(value));
        }
        return list;
    }
}
