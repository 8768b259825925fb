/*
 * A screen for creating or editing a kick group's weekly schedule: the user picks weekdays with
 * seven toggle buttons and picks a time with an hour picker and a minute picker. Each weekday has
 * a Day slot in days, and a slot is either an empty placeholder, newly added, existing, deleted or
 * updated. Toggle listeners call selectDay and unselectDay, which change these slots and the
 * kicksSize counter. The apply menu item runs applyDays, which writes the picked time into the
 * slots, and submitDays then sorts the slots into added, updated and removed schedule lists for
 * the presenter. The group, the count and the picked time are saved through viewState and restored
 * in onViewStateRestored, and the presenter's view is attached in onResume and cleared in
 * onDestroy.
 */
package ru.lanrafen.android.ui.kick.add

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout

import cn.carbswang.android.numberpickerview.library.NumberPickerView

import com.hitechrush.jaxarush.R

import org.koin.android.ext.android.inject

import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.domain.entity.additional.KickGroup
import ru.lanrafen.android.domain.entity.schedule.Schedule
import ru.lanrafen.android.extensions2.finishActivityForResultCanceled
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.visible

class KickAddEditActivity : BaseActivity(), KickAddView {

    // Important fields
    private val presenter: KickAddEditPresenter by inject()
    /**
     * Index 0 is Monday and index 6 is Sunday, matching dayOfWeekName and the toggle button child
     * at the same position.
     */
    private val days = Array(7) { Day() }
    /**
     * A non-null value puts the screen in edit mode (see isEditing).
     */
    private var kickGroup: KickGroup? = null
    /**
     * Picker values are kept here so viewState can save them, and setupPickers treats 0 as "not
     * picked".
     */
    private var pickedHours = 0
    private var pickedMinutes = 0
    /**
     * Running count of selected days: selectDay adds one, unselectDay subtracts one, and the
     * toggle listener refuses a new check once it reaches KICKS_SIZE_MAX.
     */
    private var kicksSize = 0

    // MVP
    override fun getRootView(): View = findViewById<CoordinatorLayout>(ViewIds.rootLayout)

    // Const
    companion object {
        private const val EXTRA_KICK_GROUP = "extra.KICK_GROUP"
        private const val EXTRA_KICKS_SIZE = "extra.KICKS_SIZE"
        private const val EXTRA_KICK_HOURS = "extra.KICK_HOURS"
        private const val EXTRA_KICK_MINUTES = "extra.KICK_MINUTES"
        private const val KICKS_SIZE_MAX = 20
    }

    // Lifecycle
    override fun onDestroy() {
        super.onDestroy()
        // Clears the presenter's reference to this activity so it does not outlive the screen.
        presenter.setView(null)
    }

    override fun onResume() {
        super.onResume()
        // Reattaches the view on every resume, so presenter callbacks only reach a visible screen.
        presenter.setView(this)
    }

    // Helpers
    override val viewState get() = Bundle().apply {
        // Uses the same keys that onViewStateRestored reads back, so the two must stay in step.
        putParcelable(EXTRA_KICK_GROUP, kickGroup)
        putInt(EXTRA_KICKS_SIZE, kicksSize)
        putInt(EXTRA_KICK_HOURS, pickedHours)
        putInt(EXTRA_KICK_MINUTES, pickedMinutes)
    }

    override fun onViewStateRestored(state: Bundle?) {
        // A null state means there is nothing saved, so the values come from the launch intent;
        // Bundle.getInt returns 0 for any missing key.
        if (state == null) {
            intent.extras?.apply {
                kickGroup = getParcelable(EXTRA_KICK_GROUP)
                kicksSize = getInt(EXTRA_KICKS_SIZE)
                pickedHours = getInt(EXTRA_KICK_HOURS)
                pickedMinutes = getInt(EXTRA_KICK_MINUTES)
            }
        } else {
            kickGroup = state.getParcelable(EXTRA_KICK_GROUP)
            kicksSize = state.getInt(EXTRA_KICKS_SIZE)
            pickedHours = state.getInt(EXTRA_KICK_HOURS)
            pickedMinutes = state.getInt(EXTRA_KICK_MINUTES)
        }
    }

    override fun injectDependencies() {
        // The KickAddView callback is implemented here by calling finishActivityForResultCanceled.
        finishActivityForResultCanceled()
    }

    override fun finishWithResult() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun isEditing(): Boolean = kickGroup != null

    private fun resetDays() {
        days.forEachIndexed { index, _ ->
            unselectDay(index)
        }
        submitDays()
    }

    private fun applyDays() {
        // The picked time is stored as minutes since midnight, e.g. 7 h and 30 min gives 7*60+30 =
        // 450.
        val pickedTime = findViewById<NumberPickerView>(ViewIds.pickerHours).value * 60 +
            findViewById<NumberPickerView>(ViewIds.pickerMinutes).value
        // Existing slots are those that are not placeholders, not added and not deleted; their
        // isUpdate is set only when the time differs from the group's first schedule, which
        // therefore must exist.
        if (isEditing() && kickGroup != null) {
            if (kickGroup!!.schedules[0].time == pickedTime) {
                days.forEach {
                    if (!it.isNew && !it.isAdded && !it.isDeleted) it.isUpdate = false
                }
            } else {
                days.forEach {
                    if (!it.isNew && !it.isAdded && !it.isDeleted) it.isUpdate = true
                }
            }
        }
        // Added slots get the time here too, and that time is sent with them as new schedules.
        days.forEach {
            if (!it.isNew && !it.isDeleted) {
                it.schedule.time = pickedTime
            }
        }

        submitDays()
    }

    private fun submitDays() {
        // Slot flags become three lists; an added slot is never deleted, because unselectDay
        // replaces it instead of flagging it.
        val newDays = days.filter { it.isAdded }
        val addedLocal = newDays.map { it.schedule }
        val newUpdated = days.filter { it.isUpdate }
        val updatedLocal = newUpdated.map { it.schedule }
        val removedDays = days.filter { it.isDeleted }
        val removedLocal = removedDays.map { it.schedule }

        // A suspended group's changes go to the local path, and both edit mode with an active
        // group and add mode use the remote path.
        if (isEditing() && kickGroup != null) {
            if (kickGroup!!.isSuspend)
                presenter.applyLocalSchedules(addedLocal, updatedLocal, removedLocal)
            else
                presenter.applyRemoteSchedules(addedLocal, updatedLocal, removedLocal)
        } else {
            presenter.applyRemoteSchedules(addedLocal, updatedLocal, removedLocal)
        }
    }

    private fun selectDay(position: Int) {
        // Setting the day name turns an empty placeholder into an added slot, and clearing the
        // delete flag restores an existing day that was unselected earlier.
        kicksSize++
        val days = days[position]
        days.setDeleted(false)
        days.schedule.dayOfWeek = dayOfWeekName(position)
    }

    /**
     * Maps a slot index to the weekday name stored in Schedule.dayOfWeek, and any index outside 0
     * to 6 gives an empty string.
     */
    private fun dayOfWeekName(position: Int) = when (position) {
        0 -> "MONDAY"
        1 -> "TUESDAY"
        2 -> "WEDNESDAY"
        3 -> "THURSDAY"
        4 -> "FRIDAY"
        5 -> "SATURDAY"
        6 -> "SUNDAY"
        else -> ""
    }

    /**
     * An added slot is dropped by replacing it with a fresh placeholder, an existing slot is
     * flagged deleted, and a placeholder is left unchanged.
     */
    private fun unselectDay(position: Int) {
        kicksSize--
        val days = days[position]
        if (days.isAdded)
            this.days[position] = Day()
        else if (!days.isNew)
            days.setDeleted(true)
    }

    /**
     * Puts an existing schedule into its weekday slot and checks the matching button, and a day
     * name it does not recognise is ignored.
     */
    private fun markScheduledDay(schedule: Schedule) {
        when (schedule.dayOfWeek) {
            "MONDAY" -> {
                (findViewById<LinearLayout>(ViewIds.toggleButtonsContainer).getChildAt(0) as ToggleButton).isChecked = true
                days[0] = Day(schedule)
            }
            "TUESDAY" -> {
                (findViewById<LinearLayout>(ViewIds.toggleButtonsContainer).getChildAt(1) as ToggleButton).isChecked = true
                days[1] = Day(schedule)
            }
            "WEDNESDAY" -> {
                (findViewById<LinearLayout>(ViewIds.toggleButtonsContainer).getChildAt(2) as ToggleButton).isChecked = true
                days[2] = Day(schedule)
            }
            "THURSDAY" -> {
                (findViewById<LinearLayout>(ViewIds.toggleButtonsContainer).getChildAt(3) as ToggleButton).isChecked = true
                days[3] = Day(schedule)
            }
            "FRIDAY" -> {
                (findViewById<LinearLayout>(ViewIds.toggleButtonsContainer).getChildAt(4) as ToggleButton).isChecked = true
                days[4] = Day(schedule)
            }
            "SATURDAY" -> {
                (findViewById<LinearLayout>(ViewIds.toggleButtonsContainer).getChildAt(5) as ToggleButton).isChecked = true
                days[5] = Day(schedule)
            }
            "SUNDAY" -> {
                (findViewById<LinearLayout>(ViewIds.toggleButtonsContainer).getChildAt(6) as ToggleButton).isChecked = true
                days[6] = Day(schedule)
            }
            else -> { /* Nothing to do */
            }
        }
    }

    /**
     * Used by onCreateOptionsMenu to show the apply item only while at least one day is checked.
     */
    private fun hasCheckedDay(): Boolean {
        with(findViewById<LinearLayout>(ViewIds.toggleButtonsContainer)) {
            repeat(childCount) { index ->
                (getChildAt(index) as ToggleButton).apply {
                    if (isChecked) return true
                }
            }
        }
        return false
    }

    // Initial setup
    private fun setupToolbarTitle() {
        // Set toolbar title
        if (isEditing()) {
            findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.kick_toolbar_title_edit)
        } else {
            findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.kick_toolbar_title_add)
        }
    }

    /**
     * The group's first schedule sets the pickers first, and then any non-zero saved values
     * override it, so a time restored from state wins over the group's stored time.
     */
    private fun setupPickers() {
        if (isEditing() && kickGroup != null) {
            // Picked earlier
            val schedule = kickGroup!!.schedules[0]
            findViewById<NumberPickerView>(ViewIds.pickerHours).apply {
                pickedIndexRelativeToRaw = schedule.getHours()
            }
            findViewById<NumberPickerView>(ViewIds.pickerMinutes).apply {
                pickedIndexRelativeToRaw = schedule.getMinutes()
            }
        }
        if (pickedHours != 0) {
            findViewById<NumberPickerView>(ViewIds.pickerHours).apply {
                pickedIndexRelativeToRaw = pickedHours
            }
        }
        if (pickedMinutes != 0) {
            findViewById<NumberPickerView>(ViewIds.pickerMinutes).apply {
                pickedIndexRelativeToRaw = pickedMinutes
            }
        }
        // Listeners
        findViewById<NumberPickerView>(ViewIds.pickerHours).setOnValueChangedListener { _: NumberPickerView, _: Int, newVal: Int ->
            pickedHours = newVal
        }
        // Both listeners keep the picked values in fields that viewState saves.
        findViewById<NumberPickerView>(ViewIds.pickerMinutes).setOnValueChangedListener { _: NumberPickerView, _: Int, newVal: Int ->
            pickedMinutes = newVal
        }
    }

    private fun setupDeleteButton() {
        if (isEditing()) {
            findViewById<TextView>(ViewIds.deleteKickButton).visible()
        } else {
            findViewById<TextView>(ViewIds.deleteKickButton).gone()
        }
        // Unselects every slot and submits at once, so an existing group's days are sent as
        // removed.
        findViewById<TextView>(ViewIds.deleteKickButton).setOnClickListener {
            resetDays()
        }
    }

    private fun setupToggleButtons() {
        findViewById<LinearLayout>(ViewIds.toggleButtonsContainer)
            .removeView(findViewById<ToggleButton>(ViewIds.templateToggleButton)) // Drop template
        // Existing days are checked here before the listeners below are attached, so restoring
        // them does not call selectDay or change kicksSize.
        if (isEditing() && kickGroup != null) {
            kickGroup!!.schedules.forEach {
                markScheduledDay(it)
            }
        }
        with(findViewById<LinearLayout>(ViewIds.toggleButtonsContainer)) {
            repeat(childCount) { index ->
                val button = getChildAt(index) as ToggleButton
                button.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // At the cap the check is reverted and an error snackbar is shown instead
                        // of selecting the day.
                        if (kicksSize == KICKS_SIZE_MAX) {
                            button.isChecked = false
                            // Notify that reached due max size
                            this@KickAddEditActivity.getRootView().run {
                                showErrorSnackbar(getString(R.string.schedule_add_error))
                            }
                        } else selectDay(index)
                    } else unselectDay(index)
                    // Rebuilds the menu so hasCheckedDay can update the apply item's visibility.
                    invalidateOptionsMenu()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_kick)
        // Each setup step below reads kickGroup through isEditing, so the title, delete button,
        // pickers and toggles follow edit or add mode.
        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar))

        // Setup UI
        setupToolbarTitle()
        setupDeleteButton()
        setupPickers()
        setupToggleButtons()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_kick, menu)
        menu.findItem(R.id.applyDays).isVisible = hasCheckedDay()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
            R.id.applyDays -> applyDays()
        }
        // Returns true for every item, including ones this switch does not handle.
        return true
    }

    // Schedule
    data class Day constructor(
        val schedule: Schedule = Schedule(),
        var isUpdate: Boolean = false,
        private var isDelete: Boolean = false
    ) {
        /**
         * The delete flag is private and changes only through setDeleted; isNew and isAdded both
         * need schedule id -1, and only the day name tells a placeholder (empty name) from a day
         * picked on this screen (name set).
         */
        val isDeleted: Boolean get() = isDelete
        val isNew: Boolean get() = schedule.dayOfWeek.isEmpty() && schedule.id == -1
        val isAdded: Boolean get() = schedule.dayOfWeek.isNotEmpty() && schedule.id == -1

        infix fun setDeleted(value: Boolean) {
            isDelete = value
        }
    }

}
