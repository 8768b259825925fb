package ru.lanrafen.android.achievements

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import java.util.Calendar
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.utils.receivers.AlarmReceiver

class AlarmScheduler(private val context: Context) {

    /**
     * Converts the schedule's day name to a [Calendar.DAY_OF_WEEK] value.
     *
     * These values do not depend on [Calendar.setFirstDayOfWeek]:
     * 1 - Sunday
     * 2 - Monday
     * 3 - Tuesday
     * 4 - Wednesday
     * 5 - Thursday
     * 6 - Friday
     * 7 - Saturday
     *
     * An unknown name falls back to Monday.
     */
    private fun Schedule.toCalendarDayOfWeek(): Int =
        when (dayOfWeek) {
            "MONDAY" -> Calendar.MONDAY
            "TUESDAY" -> Calendar.TUESDAY
            "WEDNESDAY" -> Calendar.WEDNESDAY
            "THURSDAY" -> Calendar.THURSDAY
            "FRIDAY" -> Calendar.FRIDAY
            "SATURDAY" -> Calendar.SATURDAY
            "SUNDAY" -> Calendar.SUNDAY
            else -> Calendar.MONDAY
        }

    /**
     * Day, hour and minute are set inside the current week, so the time can already be past unless
     * nextWeek is true. Seconds and millis are zeroed so the alarm fires exactly on the minute.
     */
    fun scheduleAlarm(schedule: Schedule, nextWeek: Boolean = false) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val calendar = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_WEEK, schedule.toCalendarDayOfWeek())
            set(Calendar.HOUR_OF_DAY, schedule.getHours())
            set(Calendar.MINUTE, schedule.getMinutes())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        var timeInMillis = calendar.timeInMillis

        // 7 * 24 * 60 * 60 * 1000 = 604,800,000, which fits in Int, so the product doesn't
        // overflow before it is added to the Long.
        if (nextWeek) {
            // one week in milliseconds
            timeInMillis += 7 * 24 * 60 * 60 * 1000
        }
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            val bundle = Bundle()
            bundle.putParcelable("extra.SCHEDULE", schedule)
            putExtra("extra.SCHEDULE", bundle)
        }
        // schedule.id is the request code, so each schedule has one alarm. Rescheduling the same
        // id replaces it, and FLAG_UPDATE_CURRENT swaps in the new extras. FLAG_IMMUTABLE is
        // required from API 31.
        val alarmIntent = PendingIntent.getBroadcast(context, schedule.id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Before API 23 only the plain set is used. From 23, setExactAndAllowWhileIdle also fires
        // during Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            manager?.set(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent)
        } else {
            manager?.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent)
        }
    }

    fun cancelAlarm(schedule: Schedule) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        // PendingIntent matching ignores extras, so the same receiver and schedule.id find the
        // alarm created by scheduleAlarm.
        val alarmIntent = PendingIntent.getBroadcast(context, schedule.id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        alarmIntent?.let {
            manager?.cancel(it)
        }
    }
}
