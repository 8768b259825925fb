/*
 * Shows grouped schedules in a list and sends user actions to an injected KickPresenter, which
 * calls back through the KickView methods. On resume the activity attaches itself and, when
 * isReady allows, requests schedules and the time zone title. Adapter callbacks, pull to refresh
 * and the add button either call the presenter or open the add/edit or time zone screens for a
 * result. onActivityResult then reloads the schedules or applies the chosen zone, falling back to
 * matching the device's UTC offset against string-array resources.
 */
package ru.lanrafen.android.ui.kick

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_kick.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.KickAdapter
import ru.lanrafen.android.core.ViewAnimator
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addHidingScrollListener
import ru.lanrafen.android.extensions2.addSecondaryDivider
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.domain.entity.additional.KickGroup
import ru.lanrafen.android.ui.kick.add.KickAddEditActivity
import ru.lanrafen.android.ui.kick.timezone.KickTimeZoneActivity

class KickActivity : BaseActivity(), KickView {

    /**
     * The same adapter instance is read for its total schedule count by both the add button and
     * the edit path.
     */
    private val adapter = KickAdapter()
    private val presenter: KickPresenter by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kick)

        setupToolbar(toolbar)
        setupKickList()
        setupRefresh()
        setupAddFab()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Attaching comes before the load calls below so their results have a view to reach.
        presenter.setView(this)

        // Loading happens only while isReady is true, and the flag is cleared before the
        // requests go out. The view is re-attached on every resume either way.
        if (isReady) {
            isReady = false
            presenter.getSchedules()
            presenter.getTimeZoneTitle()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setupKickList() {

        // The flag picks delete or open: suspended groups are deleted locally and the others
        // remotely, while a plain tap opens the editor with the group and the current total count
        // under request code 90.
        adapter.setClickListener { kickGroup, isRemoving ->
            if (isRemoving) {
                if (kickGroup.isSuspend)
                    presenter.deleteLocalSchedules(kickGroup.schedules)
                else
                    presenter.deleteRemoteSchedules(kickGroup.schedules)
            } else {
                val intent = Intent(this@KickActivity, KickAddEditActivity::class.java)
                intent.putExtra("extra.KICK_GROUP", kickGroup)
                intent.putExtra("extra.KICKS_SIZE", adapter.getTotalScheduleCount())
                startActivityForResult(intent, 90, null)
            }
        }

        // isEnabling true maps to suspendSchedules and false to resumeSchedules, each for every
        // schedule in the group.
        adapter.setSuspendChangeListener { kickGroup, isEnabling ->
            if (isEnabling)
                presenter.suspendSchedules(kickGroup.schedules)
            else
                presenter.resumeSchedules(kickGroup.schedules)
        }

        // Opens the time zone picker under request code 91, whose result is handled in
        // onActivityResult.
        adapter.setTimeZoneClickListener {
            val intent = Intent(this@KickActivity, KickTimeZoneActivity::class.java)
            startActivityForResult(intent, 91, null)
        }

        kickRecyclerView.run {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@KickActivity.adapter
            addSecondaryDivider()
            // The flag tells whether to hide the add button: true slides it down and false slides
            // it up.
            addHidingScrollListener {
                animateAddFab(it)
            }
        }
    }

    private fun setupRefresh() {

        swipeRefreshLayout.run {
            setupSwipeRefreshLayout()
            setOnRefreshListener {
                // Pull to refresh reloads through the presenter, and onRetry makes the same call.
                presenter.refreshSchedules()
            }
        }
    }

    override fun showKickGroups(kickGroups: List<KickGroup>) {
        adapter.setKickGroups(kickGroups)
    }

    private fun animateAddFab(hide: Boolean) {
        if (hide) {
            ViewAnimator.slideDown(addKickFab)
        } else {
            ViewAnimator.slideUp(addKickFab)
        }
    }

    override fun showEmptyView() = emptyKickView.gone()

    override fun getRootView(): View? = kickRootLayout

    /** Ставит позицию emptyview ниже элемента на позиции 1 */
    override fun positionEmptyView() {
        // Deferred with post so layout has run and row 1 can have a holder; if no row sits at
        // position 1, the empty view keeps its current offset and visibility.
        kickRecyclerView.post {
            kickRecyclerView.findViewHolderForLayoutPosition(1)?.itemView?.apply {
                // The offset is the row's top y plus the empty view's own height, so y 120 and
                // height 300 give 420.
                emptyKickView.translationY = (y + emptyKickView.height)
                emptyKickView.visible()
            }
        }
    }

    private fun setupAddFab() {
        addKickFab.setOnClickListener {
            // At exactly 20 schedules the button shows an error snackbar and opens nothing.
            if (adapter.getTotalScheduleCount() == 20) {
                getRootView()?.showErrorSnackbar(getString(R.string.schedule_add_error))
                return@setOnClickListener
            }
            val intent = Intent(this@KickActivity, KickAddEditActivity::class.java)
            intent.putExtra("extra.KICKS_SIZE", adapter.getTotalScheduleCount())
            startActivityForResult(intent, 90, null)
        }
    }

    //устанавливает часовой пояс устройства
    private fun setDefaultTimeZone() {
        val tz = TimeZone.getDefault()
        val calendar = GregorianCalendar.getInstance(tz)
        // The offset is taken for the current instant, so any daylight saving in effect now is
        // included.
        val offsetInMillis = tz.getOffset(calendar.timeInMillis)
        // Truncating division followed by abs keeps the sign out of both parts, so -3:30
        // (-12600000 ms) gives hours 3 and minutes 30, and the sign is added separately below.
        val hours = abs(offsetInMillis / 3600000)
        val minutes = abs(offsetInMillis / 60000 % 60)
        // Zero-padded key such as "+05:30" or "-03:00"; a zero offset counts as "+".
        val timeName = (if (offsetInMillis >= 0) "+" else "-") + String.format("%02d:%02d", hours, minutes)
        val timeNamesArray = resources.getStringArray(R.array.time_zone_array_key)
        // Every title containing the key is shown and saved, so with several matches the last one
        // stays in the adapter; with none, nothing is set.
        timeNamesArray.forEach {
            if (it.contains(timeName)) {
                adapter.setTimeZoneTitle(it)
                presenter.saveTimeZoneTitle(it)
            }
        }
        // The value key is unpadded and omits ":00". For example, +5:30 gives "+5:30" and -3 h
        // gives "-3". Every value starting with it, not followed by a further digit or ":", is sent.
        val timeValue = if (minutes == 0) (if (offsetInMillis < 0) "-" else "+") + String.format("%d", hours)
        else (if (offsetInMillis < 0) "-" else "+") + String.format("%d:%02d", hours, minutes)
        val timeValueArray = resources.getStringArray(R.array.time_zone_array_value)
        timeValueArray.forEach {
            if (it.startsWith(timeValue) &&
                (it.length == timeValue.length || !(it[timeValue.length].isDigit() || it[timeValue.length] == ':'))) {
                presenter.sendTimeZoneValue(it)
            }
        }
    }

    override fun onTimeZoneSelected(timeZoneTitle: String) {
        // An empty title falls back to the device offset lookup, which also saves and sends
        // whatever it matches.
        if (timeZoneTitle.isNotEmpty()) adapter.setTimeZoneTitle(timeZoneTitle)
        else setDefaultTimeZone()
    }

    override fun onRetry() {
        presenter.refreshSchedules()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code is ignored, including a cancelled screen.
        if (resultCode == Activity.RESULT_OK)
            when (requestCode) {
                90 -> {
                    onRetry()
                }
                91 -> {
                    // The title and value extras are handled independently, and each is applied
                    // only when present.
                    data?.getStringExtra("extra.TIME_ZONE_TITLE")?.let {
                        onTimeZoneSelected(it)
                        presenter.saveTimeZoneTitle(it)
                    }
                    data?.getStringExtra("extra.TIME_ZONE_VALUE")?.let {
                        presenter.sendTimeZoneValue(it)
                    }
                }
            }
    }
}
