/*
 * Formats message timestamps as display strings in the app's configured language. formatTimestamp
 * and formatDateTime reuse the static calendars and reassign the static dateFormat field on every
 * call, so these fields carry no meaning from one call to the next. getDayName supplies localized
 * weekday names by reading string resources through a context switched to the configured or system
 * language.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.SystemServiceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import com.zalrebex.elloapp.R;

public class DateFormatUtils {

    private static final String logTag = "DateFormatUtils";
    /**
     * Scratch calendars reused by every call. todayCalendar and yesterdayCalendar are final
     * references, but formatTimestamp resets their times each call.
     */
    protected static Calendar weekCalendar = GregorianCalendar.getInstance();
    static Calendar messageCalendar = new GregorianCalendar();
    static final Calendar todayCalendar = Calendar.getInstance();
    static final Calendar yesterdayCalendar = new GregorianCalendar();
    static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

    // Time for today, weekday name within the last six days, otherwise a short date.
    public static String formatTimestamp(long timestamp, Context context) {
        long currentTime = System.currentTimeMillis();
        String languageCode = ZangiEngine.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        Locale locale = new Locale(languageCode);

        dateFormat = new SimpleDateFormat("dd.MM.yy", locale);
        long lTimestamp = timestamp;
        messageCalendar.setTime(new Date(lTimestamp));
        yesterdayCalendar.setTime(new Date(currentTime - 24 * 60 * 60 * 1000));
        todayCalendar.setTimeInMillis(currentTime);
        // A negative difference means the timestamp lies in the future.
        long howLong = (currentTime - lTimestamp);

        // Anything six full days old or older, or in the future, is shown as dd.MM.yy. For
        // example, a timestamp seven days back lands here.
        if (!(howLong >= 0 && howLong < 6 * 24 * 60 * 60 * 1000)) {
            try {
                return dateFormat.format(messageCalendar.getTime());
            } catch (Exception e) {
                Logger.error(logTag, "crash in Data formatter " + e.getMessage());
                return "";
            }
        }

        DateFormat dateFormat;
        Date messageDate;
        weekCalendar.setTimeInMillis(lTimestamp);
        // A timestamp on the current calendar day shows only the time. A system 12/24 setting of
        // "12" selects h:mm a, and any other or missing value selects HH:mm. Older timestamps
        // inside the six-day window show the weekday name, e.g. for three days ago.
        if (DateUtils.isToday(lTimestamp) || isSameDay(messageCalendar, todayCalendar)) {
            String format = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            if (format == null || !format.equals("12")) {
                dateFormat = new SimpleDateFormat("HH:mm", locale);
            } else {
                dateFormat = new SimpleDateFormat("h:mm a", locale);
            }

            messageDate = messageCalendar.getTime();
            return dateFormat.format(messageDate);
        } else {
            // Field 7 is Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday and
            // matches the cases in getDayName.
            return getDayName(weekCalendar.get(7));
        }
    }

    /**
     * Returns the weekday name for a Calendar.DAY_OF_WEEK value. The name is read through a
     * context switched to the configured language, or to the system language when the setting is
     * "default"; values outside 1–7 give an empty string.
     */
    public static String getDayName(int dayOfWeek) {
        String languageCode = ZangiEngine.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        Context contextCustome = null;
        String language;
        if (!languageCode.equals("default")) {
            language = languageCode;
            contextCustome = SystemServiceManager.INSTANCE.setLocale(MainApplication.Companion.getMainContext(), language);
        } else {
            language = Resources.getSystem().getConfiguration().locale.getLanguage();
            contextCustome = SystemServiceManager.INSTANCE.setLocale(MainApplication.Companion.getMainContext(), language);
        }

        // Uses the application context when setLocale returns null.
        if (contextCustome == null) {
            contextCustome = MainApplication.Companion.getMainContext();
        }

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                return contextCustome.getResources().getString(R.string.day_sunday);
            case Calendar.MONDAY:
                return contextCustome.getString(R.string.day_monday);
            case Calendar.TUESDAY:
                return contextCustome.getString(R.string.day_tuesday);
            case Calendar.WEDNESDAY:
                return contextCustome.getString(R.string.day_wednesday);
            case Calendar.THURSDAY:
                return contextCustome.getString(R.string.day_thursday);
            case Calendar.FRIDAY:
                return contextCustome.getString(R.string.day_friday);
            case Calendar.SATURDAY:
                return contextCustome.getString(R.string.day_saturday);
        }
        return "";
    }

    public static String formatDateTime(long timestamp, Context context) {
        String languageCode = ZangiEngine.getInstance().getConfigurationService().getString(AppConstants.languageCodeKey, "default");
        String format = "dd.MM.yyyy";
        Locale locale = new Locale(languageCode);

        // Codes are matched with contains, so any code containing "en" or "default" gets
        // MM/dd/yyyy, ru, hy or uk get dd/MM/yyyy, and all others keep dd.MM.yyyy.
        if(languageCode.contains("en") || languageCode.contains("default")){
            format = "MM/dd/yyyy";
        } else if (languageCode.contains("ru") || languageCode.contains("hy")  || languageCode.contains("uk")) {
            format = "dd/MM/yyyy";
        }
        dateFormat = new SimpleDateFormat(format, locale);
        // This local shadows the static field. The field holds the date pattern and the local
        // holds the time pattern, which is why the return line names the field through the class.
        DateFormat dateFormat;
        Date messageDate;

        messageCalendar.setTime(new Date(timestamp));


        String format2 = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        if (format2 == null || !format2.equals("12")) {
            dateFormat = new SimpleDateFormat("HH:mm", locale);
        } else {
            dateFormat = new SimpleDateFormat("h:mm a", locale);
        }
        messageDate = messageCalendar.getTime();
        Date date = messageCalendar.getTime();

        // The result reads like "MM/dd/yyyy, HH:mm": the date, a comma, a space, then the time.
        return String.format("%s%s %s", DateFormatUtils.dateFormat.format(date), ",", dateFormat.format(messageDate));
    }

    /**
     * Compares day of month, month and year, each in its own calendar's time zone, and ignores the
     * time of day.
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
                && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

}
