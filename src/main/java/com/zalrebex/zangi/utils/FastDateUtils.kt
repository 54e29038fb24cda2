/*
 * Turns timestamps into display strings and supplies date patterns by app language. The init block
 * sets default patterns and calls updateFormats with the default locale, which reads the language
 * code from preferences and caches four FastDateFormat instances. formatRelativeDate then picks
 * one of those formats by how far back the time lies. The pattern getters read whatever
 * languageCode the last updateFormats call stored, so updateFormats has to run again after the
 * language or the hour setting changes.
 */
package com.zalrebex.zangi.utils

import android.content.res.Resources
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.BaseZangiFragment
import org.apache.commons.lang3.time.FastDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * As an object, init runs on first access, so the lateinit formats are set before any method here
 * can read them.
 */
object FastDateUtils {

    private var monthDayPattern = "MMM dd"
    private var dayMonthPattern = "dd MMM"

    private var usDatePattern = "MM/dd/yyyy"
    private var dmyDatePattern = "dd/MM/yyyy"
    private var dotDatePattern = "dd.MM.yyyy"

    var shortDatePattern: String = dmyDatePattern
        private set
    var longDatePattern: String = "MMM dd, yyyy"
        private set

    /**
     * Empty when no language is saved in preferences; then no prefix matches, so the pattern
     * getters fall to dd MMM and dd.MM.yyyy.
     */
    private var languageCode: String

    private lateinit var dayFormat: FastDateFormat
    private lateinit var weekFormat: FastDateFormat
    private lateinit var monthFormat: FastDateFormat
    private lateinit var yearFormat: FastDateFormat

    private var logTag: String = this.javaClass.canonicalName ?: "FastDataTimeUtils"


    init {
        usDatePattern = "MM/dd/yyyy"
        dmyDatePattern = "dd/MM/yyyy"
        dotDatePattern = "dd.MM.yyyy"

        longDatePattern = "MMM dd, yyyy"
        shortDatePattern = dmyDatePattern

        monthDayPattern = "MMM dd"
        dayMonthPattern = "dd MMM"
        languageCode = "en"
        val locale = Locale.getDefault()
        updateFormats(locale)

    }

    private fun createFormat(locale: Locale, format: String): FastDateFormat {
        return FastDateFormat.getInstance(format, locale)
    }

    fun getShortMonthDayPattern(): String {
        return if (languageCode.startsWith("en") || languageCode.startsWith("hy") || languageCode.startsWith("tl")) {
            monthDayPattern
        } else {
            dayMonthPattern
        }
    }

    /**
     * en gives MM/dd/yyyy; ru, hy and uk give dd/MM/yyyy; any other code gives dd.MM.yyyy.
     */
    fun getDatePattern(): String {
        return if (languageCode.startsWith("en") || languageCode.startsWith("default")) {
            // English uses a different date pattern
            usDatePattern
        } else if (languageCode.startsWith("ru") || languageCode.startsWith("hy") || languageCode.startsWith("uk")) {
            dmyDatePattern
        } else {
            dotDatePattern
        }
    }

    /**
     * Today, or yesterday less than 8 hours (28800000 ms) ago, gives the time of day; one to six
     * days back gives the weekday; anything else within a year, future days included, gives dd
     * MMM. Example: now is day 3 and the time is day 364 of a 365-day previous year, so dayDiff =
     * 364 - 3 - 365 = -4 and the weekday is shown. Exceptions are logged and give an empty string.
     */
    fun formatRelativeDate(timeMillis: Long): String {
        try {
            val now = Calendar.getInstance()
            // Both values are days of the year, so dayDiff counts calendar days; a time from the
            // previous year also subtracts that year's length.
            val currentYear = now.get(Calendar.DAY_OF_YEAR)
            val thisYear = now.get(Calendar.YEAR)
            now.timeInMillis = timeMillis
            val year = now.get(Calendar.DAY_OF_YEAR)
            // The product stays in Int range, 31536000, until the 1000L factor makes it Long;
            // times more than 365 days away in either direction get dd.MM.yy.
            if (Math.abs(System.currentTimeMillis() - timeMillis) >= 60 * 60 * 24 * 365 * 1000L) {
                return yearFormat.format(Date(timeMillis))
            } else {

                var dayDiff = year - currentYear
                if (now.get(Calendar.YEAR) < thisYear) {
                    dayDiff -= now.getActualMaximum(Calendar.DAY_OF_YEAR)
                }
                if (dayDiff == 0 || dayDiff == -1 && System.currentTimeMillis() - timeMillis < 28800000) {
                    return dayFormat.format(Date(timeMillis))
                } else if (dayDiff > -7 && dayDiff <= -1) {
                    return weekFormat.format(Date(timeMillis))
                }
                return monthFormat.format(Date(timeMillis))
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        return ""
    }

    /**
     * For every style the result comes from dayFormat, so it follows the hour setting read at the
     * last updateFormats.
     */
    fun formatTime(timeMillis: Long, style: String): String {
        try {
            val now = Calendar.getInstance()
            now.timeInMillis = timeMillis

            when (style) {
                "h:mm a" -> return dayFormat.format(Date(timeMillis))
                else -> return dayFormat.format(Date(timeMillis))
            }
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        return ""
    }

    fun updateFormats(locale: Locale) {

        // getString falls back to an empty string when the key is unset; the value default is
        // replaced by the system language.
        languageCode = BaseZangiFragment.getPreferences().getString(AppConstants.languageCodeKey, "")
        if (languageCode == "default") {
            languageCode = Resources.getSystem().configuration.locale.language
        }

        // The hour style is fixed here, so a later change to TimeFormatter's setting shows only
        // after another updateFormats call.
        dayFormat = if (TimeFormatter.is12HourFormat()) createFormat(locale, "h:mm a") else createFormat(locale, "HH:mm")
        weekFormat = createFormat(locale, "EEE")
        monthFormat = createFormat(locale, "dd MMM")
        yearFormat = createFormat(locale, "dd.MM.yy")
    }
}
