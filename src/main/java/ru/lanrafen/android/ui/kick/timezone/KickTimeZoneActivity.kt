/*
 * Shows a list of time zone names and returns the one the user taps to the calling screen as an
 * activity result. onCreate loads the layout, sets up the toolbar and then builds the list.
 */
package ru.lanrafen.android.ui.kick.timezone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.TimeZoneAdapter
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.addSecondaryDivider

class KickTimeZoneActivity : BaseActivity() {

    override fun getRootView(): View = findViewById<CoordinatorLayout>(ViewIds.rootLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kick_time_zone)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)

        setupTimeZoneList()
    }

    /**
     * The Up arrow acts like Back, and this path sets no RESULT_OK.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setupTimeZoneList() {
        // The keys are shown and the values are returned, matched by index. Both arrays must have
        // the same length and order: tapping position 3 returns key 3 as the title and value 3 as
        // the value.
        val timeZoneValues = resources.getStringArray(R.array.time_zone_array_value)
        val timeZoneKeys = resources.getStringArray(R.array.time_zone_array_key)
        val adapter = TimeZoneAdapter(timeZoneKeys)
        adapter.setClickListener { position, timeZone ->
            val activity: Activity = this
            val intent = Intent()
            // The caller reads the result by these exact extra names.
            intent.putExtra("extra.TIME_ZONE_TITLE", timeZone)
            intent.putExtra("extra.TIME_ZONE_VALUE", timeZoneValues[position])
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }

        val recyclerView = findViewById<RecyclerView>(ViewIds.timeZoneList)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.addSecondaryDivider()
    }
}
