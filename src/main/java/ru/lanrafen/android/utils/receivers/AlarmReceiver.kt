/*
 * Handles an alarm broadcast: it may post a random motivational notification and then sets the
 * next alarm from the schedule carried in the intent. Both helpers are injected lazily from Koin,
 * so Koin must be started before the first broadcast. The cast to App throws ClassCastException if
 * the application context is another class.
 */
package ru.lanrafen.android.utils.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.hitechrush.jaxarush.R
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.random.Random
import ru.lanrafen.android.App
import ru.lanrafen.android.achievements.AlarmScheduler
import ru.lanrafen.android.achievements.NotificationHelper
import ru.lanrafen.android.domain.entity.schedule.Schedule

class AlarmReceiver : BroadcastReceiver(), KoinComponent {

    private val notificationHelper: NotificationHelper by inject()
    private val scheduleManager: AlarmScheduler by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context or an intent there is nothing to show or reschedule.
        if (context == null || intent == null) return

        val app = context.applicationContext as App
        // The quote is shown only while the app is not resumed; the alarm is set again either way.
        if (!app.isResumed) {
            val quotes = context.resources.getStringArray(R.array.notification_kick_texts_array)
            // The upper bound of nextInt is exclusive, so indices 0 to 8 are picked and the array
            // needs at least nine entries.
            val quote = quotes[Random.nextInt(0, 9)]
            notificationHelper.showSimpleNotification(quote)
        }

        // Переустановка будильника, если нужно
        val bundle = intent.getBundleExtra("extra.SCHEDULE")
        // The same key names both the Bundle extra and the Schedule inside it. If either is
        // missing, no alarm is set again.
        bundle?.getParcelable<Schedule>("extra.SCHEDULE")?.let {
            scheduleManager.scheduleAlarm(it, true)
        }
    }
}
