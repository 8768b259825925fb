/*
 * Saves a batch of new, changed and removed schedules, either only to the preference store or also
 * through the repository and the alarm scheduler, and then tells the view to finish. Both apply
 * methods share one shape: an empty batch returns straight to the view's injectDependencies,
 * otherwise the work runs in launchDataLoad. The view is held in a nullable field, so setView must
 * be called before any result can reach it. While it is null, view calls are skipped by the safe
 * calls.
 */
package ru.lanrafen.android.ui.kick.add

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.achievements.AlarmScheduler
import ru.lanrafen.android.achievements.PreferencesManager

class KickAddEditPresenter(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    private val kickAlarmManager: AlarmScheduler,
    scope: CoroutineScope
) : BaseKickAddPresenter(scope) {

    private var view: KickAddView? = null

    override fun getView(): KickAddView? = view

    fun setView(view: KickAddView?) {
        this.view = view
    }

    fun applyLocalSchedules(
        schedulesNew: List<Schedule>,
        schedulesUpdate: List<Schedule>,
        schedulesDelete: List<Schedule>
    ) {
        // With nothing to save, launchDataLoad is not started and the screen is not finished.
        // Control goes back to the view instead.
        if (schedulesNew.isEmpty() && schedulesUpdate.isEmpty() && schedulesDelete.isEmpty()) {
            getView()?.injectDependencies()
            return
        }

        launchDataLoad(true, false) {
            if (schedulesNew.isNotEmpty()) preferencesManager.addSuspendSchedules(schedulesNew)
            if (schedulesUpdate.isNotEmpty()) preferencesManager.updateSuspendSchedules(schedulesUpdate)
            if (schedulesDelete.isNotEmpty()) preferencesManager.deleteSuspendSchedules(schedulesDelete)
            // Reached only after the three preference writes, which run in the fixed order add,
            // update, delete.
            getView()?.finishWithResult()
        }
    }

    fun applyRemoteSchedules(
        schedulesNew: List<Schedule>,
        schedulesUpdate: List<Schedule>,
        schedulesDelete: List<Schedule>
    ) {
        if (schedulesNew.isEmpty() && schedulesUpdate.isEmpty() && schedulesDelete.isEmpty()) {
            getView()?.injectDependencies()
            return
        }

        launchDataLoad(true, false) {
            if (schedulesNew.isNotEmpty()) {
                val resultScheduleList: MutableList<Schedule> = ArrayList()
                for (schedule in schedulesNew) {
                    // The list keeps what the repository returns, not the input. Preferences and
                    // alarms therefore get the repository's version of each schedule.
                    resultScheduleList.add(repository.addSchedule(schedule))
                }
                preferencesManager.addAlarmSchedules(resultScheduleList)
                for (schedule in resultScheduleList) {
                    kickAlarmManager.scheduleAlarm(schedule)
                }
            }
            if (schedulesUpdate.isNotEmpty()) {
                val resultScheduleList: MutableList<Schedule> = ArrayList()
                for (schedule in schedulesUpdate) {
                    resultScheduleList.add(repository.updateSchedule(schedule))
                }
                preferencesManager.updateAlarmSchedules(resultScheduleList)
                for (schedule in resultScheduleList) {
                    kickAlarmManager.scheduleAlarm(schedule)
                }
            }
            if (schedulesDelete.isNotEmpty()) {
                // Deletion uses the input list as given. For each schedule, the repository delete
                // and the alarm cancel happen together, after the preference entries are removed.
                preferencesManager.deleteAlarmSchedules(schedulesDelete)
                for (schedule in schedulesDelete) {
                    repository.deleteSchedule(schedule)
                    kickAlarmManager.cancelAlarm(schedule)
                }
            }
            getView()?.finishWithResult()
        }
    }
}
