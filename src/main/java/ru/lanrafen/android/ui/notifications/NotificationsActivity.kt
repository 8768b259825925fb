/*
 * Shows a paged, pull-to-refresh list of notifications and opens one in NotificationActivity,
 * applying the copy it returns. The activity attaches itself to an injected NotificationsPresenter
 * in onResume and detaches in onDestroy, and the presenter answers through NotificationsView
 * callbacks. The first page is loaded once from onResume. Further pages are requested by the
 * endless scroll listener. A swipe or retry resets paging to offset 0. Paging state lives in
 * offset, endReached and the listener's page counter, which must be kept in step.
 */
package ru.lanrafen.android.ui.notifications

import android.app.Activity
import android.content.Intent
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
import ru.lanrafen.android.adapter.NotificationAdapter
import ru.lanrafen.android.domain.entity.notification.Notification
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addSecondaryDivider
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.notifications.info.NotificationActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener

class NotificationsActivity : BaseActivity(), NotificationsView {

    private val adapter = NotificationAdapter()
    private val presenter: NotificationsPresenter by inject()

    /**
     * Assigned in setupRecyclerView, so every method that touches it must run after onCreate.
     */
    private lateinit var scrollListener: EndlessScrollListener

    private var pageSize = 10
    private var offset = 0

    /**
     * Set by showEndOfList and cleared by onRetry; while true, loadNextPage sends no request.
     */
    private var endReached = false

    private fun setupRecyclerView() {
        with(adapter) {
            setOnNotificationClickListener {
                val intent = Intent(this@NotificationsActivity, NotificationActivity::class.java).apply {
                    putExtra("extra.NOTIFICATION", it)
                }
                startActivityForResult(intent, REQUEST_UPDATE_NOTIFICATION, null)
            }
        }
        findViewById<RecyclerView>(ViewIds.recyclerView).run {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@NotificationsActivity.adapter

            addSecondaryDivider()

            scrollListener = addEndlessListener { _, page ->
                loadNextPage(page)
            }
        }
    }

    private fun setupRefreshLayout() {
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).apply {

            setupSwipeRefreshLayout()

            setOnRefreshListener {
                onRetry()
            }
        }
    }

    override fun hideEmptyView() {
    }

    override fun showEmptyView() {
    }

    private fun loadNextPage(page: Int) {
        if (!endReached) {
            // Posting runs the progress row and the request after the scroll callback that
            // triggered them, so the adapter is not changed mid-scroll. The listener's page number
            // itself becomes offset, so page 2 sends offset 2 with pageSize 10.
            findViewById<RecyclerView>(ViewIds.recyclerView).post {
                adapter.showProgress()
                offset = page
                presenter.pagingNotifications(offset, pageSize)
            }
        }
    }

    override fun getRootView(): View = findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout)

    override fun onHideErrors() {
        // Rolling back the listener's page lets the next scroll ask for the failed page again.
        scrollListener.rollbackPage()
        adapter.hideProgress()
    }

    override fun onRetry() {
        // Resets all three paging counters before asking for the first page again.
        endReached = false
        scrollListener.resetPage()
        offset = 0
        presenter.refreshNotifications(offset, pageSize)
    }

    override fun showNotifications(notifications: List<Notification>) {
        // Clearing the listener's loading flag lets it fire for the next page.
        scrollListener.resetLoading()
        adapter.appendNotifications(notifications)
        findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun appendNotifications(notifications: List<Notification>) {
        adapter.setNotifications(notifications)
    }

    override fun showEndOfList() {
        endReached = true
        scrollListener.resetLoading()
        adapter.hideProgress()
        findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_UPDATE_NOTIFICATION) {
            // The result uses the same extra key as the request; a missing or null notification is
            // ignored.
            val notification = data?.getParcelableExtra<Notification>("extra.NOTIFICATION")
            if (notification != null) {
                adapter.updateNotification(notification)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)

        setupRecyclerView()
        setupRefreshLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching lets late presenter results fall through its null-safe view calls.
        presenter.setView(null)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)

        // isReady comes from BaseActivity; clearing it first means later resumes do not reload
        // until it is set again.
        if (isReady) {
            isReady = false
            presenter.loadNotifications(offset, pageSize)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        private const val REQUEST_UPDATE_NOTIFICATION: Int = 70
    }
}
