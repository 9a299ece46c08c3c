package com.fenvovio.treasurehunt.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers. Timestamps exchanged with the server and stored locally use
 * {@link #TIMESTAMP_PATTERN} in the device's time zone.
 */
public class DateUtils {

    /** Pattern of the app's timestamp strings, e.g. 2024-05-31T14:05:09. */
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /** Pattern of dates shown in the score list, e.g. 31 May 2024. */
    private static final String SCORING_DATE_PATTERN = "dd MMM yyyy";

    /**
     * The current time as a timestamp string.
     */
    public static String getCurrentTime() {
        return getTimeFromMillis(System.currentTimeMillis());
    }

    /**
     * The given epoch milliseconds as a timestamp string.
     */
    public static String getTimeFromMillis(long millis) {
        return new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * Elapsed seconds as MM:SS, or H:MM:SS from one hour on.
     */
    public static String formatDuration(Context context, long seconds) {
        return android.text.format.DateUtils.formatElapsedTime(seconds);
    }

    /**
     * Display format for score dates, in the locale of the context's configuration.
     */
    public static SimpleDateFormat getScoringDateFormat(Context context) {
        return new SimpleDateFormat(SCORING_DATE_PATTERN,
                context.getResources().getConfiguration().locale);
    }

    /**
     * A server timestamp (starting with {@link #TIMESTAMP_PATTERN}) in the score-list display
     * format; a value that does not parse is returned unchanged.
     */
    public static String getDateFromString(Context context, String timestamp) {
        if (StringUtils.isEmpty(timestamp)) {
            return timestamp;
        }
        try {
            Date date = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).parse(timestamp);
            return getScoringDateFormat(context).format(date);
        } catch (ParseException e) {
            return timestamp;
        }
    }

    /**
     * Start (00:00:00) of the current period: today for Calendar.DATE, the current week for
     * Calendar.WEEK_OF_MONTH, the current month for Calendar.MONTH, the current year for
     * Calendar.YEAR.
     */
    public static Date getStartDate(int calendarField) {
        return getPeriodStart(calendarField).getTime();
    }

    /**
     * Last second of the current period described at {@link #getStartDate(int)}.
     */
    public static Date getEndDate(int calendarField) {
        Calendar calendar = getPeriodStart(calendarField);
        calendar.add(calendarField, 1);
        calendar.add(Calendar.SECOND, -1);
        return calendar.getTime();
    }

    private static Calendar getPeriodStart(int calendarField) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (calendarField) {
            case Calendar.WEEK_OF_MONTH:
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                break;
            case Calendar.MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case Calendar.YEAR:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return calendar;
    }
}
