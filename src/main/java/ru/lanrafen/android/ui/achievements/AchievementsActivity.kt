/*
 * Shows the achievements together with the profile in a vertical RecyclerView and leaves loading
 * to an injected presenter. On each resume the activity attaches itself to the presenter. The
 * initial load runs only while isReady is true and clears the flag first, so a later resume does
 * not reload. Swipe-to-refresh goes through onRetry to the presenter's refresh call. Results come
 * back through showAchievements, which passes the achievements and profile to the adapter, and
 * onDestroy is forwarded to the presenter.
 */
package ru.lanrafen.android.ui.achievements

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.AchievementAdapter
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout

class AchievementsActivity : BaseActivity(), AchievementsView {

    /**
     * The presenter is only used from lifecycle callbacks on the main thread.
     */
    private val presenter by inject<AchievementsPresenter>()
    private val adapter = AchievementAdapter()

    override fun getRootView(): View = findViewById<CoordinatorLayout>(ViewIds.rootLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_achievements)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)

        setupRecyclerView()
        setupRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Attaching before any load means the presenter's callbacks reach this activity instance.
        presenter.attachView(this)

        // isReady comes from BaseActivity, and clearing it before the load means one load per true
        // value.
        if (isReady) {
            isReady = false

            presenter.getAchievementsWithProfile()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }

    override fun showAchievements(achievements: List<Achievement>, profile: Profile) {
        adapter.update(achievements, profile)
    }

    /**
     * Both empty-state callbacks do nothing here, so an empty result only leaves the list without
     * rows.
     */
    override fun showEmpty() {}

    override fun hideEmpty() {}

    private fun setupRecyclerView() {
        // RecyclerView throws if stable ids are changed once the adapter has observers, so this
        // has to happen before the adapter is assigned below.
        adapter.setHasStableIds(true)
        findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // activity's field is named explicitly.
            adapter = this@AchievementsActivity.adapter
        }
    }

    private fun setupRefresh() {
        val swipeRefresh = findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)

        swipeRefresh.setupSwipeRefreshLayout()
        swipeRefresh.setOnRefreshListener { onRetry() }
    }

    override fun onRetry() {
        presenter.refreshAchievements()
    }
}
