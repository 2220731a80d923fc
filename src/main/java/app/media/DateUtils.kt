/*
 * Counts calendar days between two moments in the device's zone: each side is cut to its local
 * date, re-expressed as midnight UTC, and the gap in milliseconds is turned into days.
 */
package app.media

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Calendar-day arithmetic in the device's time zone.
 */
object DateUtils {

    fun toCalendar(timeInMillis: Long): Calendar {
        return Calendar.getInstance().apply { this.timeInMillis = timeInMillis }
    }

    /**
     * Whole calendar days from one date to another, whatever the hour: Monday 23:00 to Tuesday
     * 01:00 is 1, the same day is 0, and going backwards is negative.
     */
    fun daysBetween(from: Calendar, to: Calendar): Long {
        // toDays truncates, so with raw local times a 23-hour day across a clock change would
        // count as 0 days instead of 1.
        return TimeUnit.MILLISECONDS.toDays(utcDay(to) - utcDay(from))
    }

    // The date alone, as midnight UTC, so that a daylight-saving change does not shorten a day.
    private fun utcDay(calendar: Calendar): Long {
        val day = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        // clear() drops the current time that getInstance fills in, so the hour, minute, second
        // and millisecond fields are all zero.
        day.clear()
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        return day.timeInMillis
    }
}
