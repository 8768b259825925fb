/*
 * Shows alarm schedules grouped by time and moves them between an active state (stored in the
 * repository with an alarm set) and a suspended state (kept only in preferences). Each public
 * action runs inside launchDataLoad from the base presenter. Actions that change data end by
 * rebuilding the grouped list through getKickGroups and passing it to the attached view.
 */
package ru.lanrafen.android.ui.kick

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.AlarmScheduler
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.additional.KickGroup
import ru.lanrafen.android.domain.entity.schedule.Schedule

class KickPresenter(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    private val kickAlarmManager: AlarmScheduler,
    scope: CoroutineScope
) : BaseKickPresenter(scope) {

    /**
     * Null while no view is attached; every view call uses a safe call, so results that arrive
     * then are dropped.
     */
    private var view: KickView? = null

    override fun getView(): KickView? = view

    fun setView(view: KickView?) {
        this.view = view
    }

    // Suspended groups are listed before the active ones.
    internal suspend fun getKickGroups(onResult: (List<KickGroup>) -> Unit) {
        val schedules = repository.getSchedules()
        // Each distinct time becomes one non-suspended group; for example, active schedules at
        // 08:00, 08:00 and 09:00 give two groups.
        val schedulesGroups = ArrayList(
            schedules.groupBy { it.time }
                .map { KickGroup(it.value, false) }
        )
        // A null result adds no suspended groups. Adding one suspended schedule at 08:00 to that
        // example gives three groups with the suspended one first, even though an active 08:00
        // group also exists.
        val suspendedSchedules = preferencesManager.getSuspendSchedules()
        suspendedSchedules?.let {
            val suspendedGroups = it.groupBy { it.time }
                .map { KickGroup(it.value, true) }
            schedulesGroups.addAll(0, suspendedGroups)
        }
        onResult(schedulesGroups)
        when (schedulesGroups.isEmpty()) {
            true -> view?.positionEmptyView()
            else -> view?.showEmptyView()
        }
    }

    fun getSchedules() {
        launchDataLoad(true, false) {
            getKickGroups { view?.showKickGroups(it) }
        }
    }

    fun getTimeZoneTitle() {
        launchDataLoad(true, false) {
            val timeZoneTitle = preferencesManager.getTimeZoneTitle()
            view?.onTimeZoneSelected(timeZoneTitle)
        }
    }

    fun refreshSchedules() {
        // Same reload as getSchedules, but with the two launchDataLoad flags swapped.
        launchDataLoad(false, true) {
            getKickGroups { view?.showKickGroups(it) }
        }
    }

    fun resumeSchedules(schedules: List<Schedule>) {
        launchDataLoad(true, false) {
            // Works as the reverse of suspendSchedules: the schedules go back into the repository
            // and get alarms, then leave the suspended store, and then the list is rebuilt.
            preferencesManager.addAlarmSchedules(schedules)
            schedules.forEach {
                repository.addSchedule(it)
                kickAlarmManager.scheduleAlarm(it)
            }
            preferencesManager.deleteSuspendSchedules(schedules)
            getKickGroups { view?.showKickGroups(it) }
        }
    }

    fun saveTimeZoneTitle(timeZoneTitle: String) {
        launchDataLoad(true, false) { preferencesManager.saveTimeZoneTitle(timeZoneTitle) }
    }

    fun sendTimeZoneValue(timeZoneValue: String) {
        launchDataLoad(true, false) { repository.setTimeZone(timeZoneValue) }
    }

    fun suspendSchedules(schedules: List<Schedule>) {
        launchDataLoad(true, false) {
            preferencesManager.deleteAlarmSchedules(schedules)
            schedules.forEach {
                repository.deleteSchedule(it)
                kickAlarmManager.cancelAlarm(it)
            }
            preferencesManager.addSuspendSchedules(schedules)
            getKickGroups { view?.showKickGroups(it) }
        }
    }

    fun deleteLocalSchedules(schedules: List<Schedule>) {
        launchDataLoad(true, false) {
            // Only the suspended store changes here; repository entries and alarms are left alone.
            preferencesManager.deleteSuspendSchedules(schedules)
            getKickGroups { view?.showKickGroups(it) }
        }
    }

    fun deleteRemoteSchedules(schedules: List<Schedule>) {
        launchDataLoad(true, false) {
            // Cancels and removes active schedules without saving them as suspended, unlike
            // suspendSchedules.
            preferencesManager.deleteAlarmSchedules(schedules)
            schedules.forEach {
                repository.deleteSchedule(it)
                kickAlarmManager.cancelAlarm(it)
            }
            getKickGroups { view?.showKickGroups(it) }
        }
    }
}
