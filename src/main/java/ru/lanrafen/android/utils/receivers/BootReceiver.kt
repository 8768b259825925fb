/*
 * Restores alarms by passing each schedule saved in preferences to the scheduler. Both
 * dependencies are injected lazily from Koin.
 */
package ru.lanrafen.android.utils.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.koin.core.KoinComponent
import org.koin.core.inject
import ru.lanrafen.android.achievements.AlarmScheduler
import ru.lanrafen.android.achievements.PreferencesManager

class BootReceiver : BroadcastReceiver(), KoinComponent {

    private val scheduleManager: AlarmScheduler by inject()
    private val preferences: PreferencesManager by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        // Neither context nor intent is read, and a null list schedules nothing. Unlike
        // AlarmReceiver, this calls scheduleAlarm without the second argument.
        preferences.getAlarmSchedules()?.forEach { schedule ->
            scheduleManager.scheduleAlarm(schedule)
        }
    }
}
