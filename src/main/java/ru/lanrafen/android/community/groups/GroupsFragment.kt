/*
 * Shows a paged list of groups filtered by a search query, a group type and a sort order, and
 * hands every load to a presenter injected through Koin. User actions each call one presenter
 * method with the current query, groupType, order, page and pageSize: submitting a search, picking
 * from the sort or filter popup, swiping to refresh, or scrolling to the end. The presenter
 * answers through the GroupsView callbacks, which update the adapter, the empty view and the
 * endless scroll listener. The fields page and loading carry paging state between these paths, and
 * resetPaging must run before any request that starts again from page 0. A local broadcast
 * receiver lives from onCreate to onDestroy and asks the presenter to refresh a single group when
 * a member status changes.
 */
package ru.lanrafen.android.community.groups

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_groups.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.GroupMember
import ru.lanrafen.android.domain.entity.groups.MeGroup
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addFabExtendedListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.GroupAdapter
import ru.lanrafen.android.ui.community.groups.group.GroupActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView

/**
 * Implements GroupsView so the presenter can call back, and QuerySubmitListener so the shared
 * search view in MainActivity can deliver submitted queries.
 */
class GroupsFragment : BaseFragment(), GroupsView, MaterialSearchView.QuerySubmitListener {

    /**
     * Resolved lazily on first use; its view is attached in onResume before any request is made.
     */
    private val presenter: GroupsPresenter by inject()

    /**
     * Assigned in setupRecycler during onViewCreated, so resetPaging, showError and the other
     * callbacks that touch it must not run before the view exists.
     */
    private lateinit var scrollListener: EndlessScrollListener

    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private lateinit var receiver: BroadcastReceiver

    /**
     * Reset to 0 by resetPaging; otherwise it holds the page number last reported by the endless
     * listener.
     */
    private var page = 0

    /**
     * Set only by showError and cleared only by resetPaging. While it is true, loadNextPage does
     * nothing and setRefreshing(false) leaves the empty view as it is.
     */
    private var loading = false

    /**
     * Owned by MainActivity and fetched again on every resume, so it stays null until
     * setupSearchView runs.
     */
    private var searchView: MaterialSearchView? = null

    private val adapter = GroupAdapter()

    /**
     * An empty string means no search; a non-empty value reopens the search view on resume.
     */
    private var query = ""

    /**
     * An empty string stands for all types, which is item 0 in the filter popup.
     */
    private var groupType = ""

    /**
     * Either "MEMBERS" or "NAME", matching items 1 and 2 of the sort popup.
     */
    private var order = "MEMBERS"

    /**
     * Sent unchanged with every presenter request.
     */
    private val pageSize = 10

    companion object {

        fun create(): Fragment = GroupsFragment()

    }

    /**
     * Returns the bottom navigation of MainActivity, and null when the host is any other activity.
     */
    override fun getAnchorView(): View? = (activity as? MainActivity)?.getBottomNavigationView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_groups, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked.
        setHasOptionsMenu(true)
        // Registered in onCreate rather than onResume, so member changes that arrive while the
        // fragment is paused still reach the presenter.
        registerGroupReceiver()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupSwipeRefresh()
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // Runs on every resume because onPause detaches this fragment from the shared search view.
        setupSearchView()
        // Only logs an analytics event; the data load itself is in the block below.
        requestGroups()
        // The first load runs once per `isReady` flag. Later resumes only reattach the view and
        // the search view.
        if (isReady) {
            isReady = false
            presenter.getGroups(query, groupType, order, page, pageSize)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the activity-wide search view from delivering queries to a fragment that is not in
        // front.
        searchView?.removeQuerySubmitListener(this@GroupsFragment)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
        context?.unregisterLocalReceiver(receiver)
    }

    /**
     * The new query replaces the old one, and paging restarts, so searchGroups always asks for
     * page 0.
     */
    override fun onQuerySubmitted(text: String) {
        query = text
        resetPaging()
        presenter.searchGroups(query, groupType, order, page, pageSize)
    }

    private fun registerGroupReceiver() {
        val intent = IntentFilter()
        // The action string must match exactly what the sender broadcasts.
        intent.addAction("action.GROUP_MEMBER_STATUS_CHANGED")
        val context = requireContext()
        val groupReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "action.GROUP_MEMBER_STATUS_CHANGED" -> {
                        // Broadcasts without a group key are ignored.
                        intent.getStringExtra("extra.GROUP_KID")
                            ?.let { kid -> presenter.updateGroup(kid) }
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(groupReceiver, intent)
        receiver = groupReceiver
    }

    override fun hideProgress() {
        emptyView.gone()
    }

    /**
     * When refreshing is true, the empty view shows the "find" title. When it is false, the
     * "groups" title is shown only if no error has been recorded; after showError has set loading,
     * the view is left untouched.
     */
    override fun setRefreshing(refreshing: Boolean) {
        if (refreshing) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_find)
        } else if (!loading) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_groups)
        }
    }

    override fun showGroups(groups: List<Group>?) {
        // Replaces the whole list; a null list is shown as an empty one.
        adapter.setGroups(groups.orEmpty())
    }

    override fun showSearchResults(groups: List<Group>?) {
        // Re-arms endless scrolling for the appended page.
        scrollListener.resetLoading()
        adapter.addGroups(groups.orEmpty())
        recycler.stopScroll()
    }

    override fun showGroupDetails(group: Group) {
        // Replaces a single group in place, as used after a member status broadcast.
        adapter.updateGroup(group)
    }

    override fun showMember(groupMember: GroupMember) {
        // Copies only the member id and status into the adapter's MeGroup entry.
        adapter.updateMeGroup(MeGroup(groupMember.id, groupMember.status))
    }

    override fun showError() {
        // Blocks further paging until `resetPaging`, and removes the trailing item added by
        // `showProgress`.
        loading = true
        scrollListener.resetLoading()
        adapter.removeProgress()
        recycler.stopScroll()
    }

    override fun hideErrors() {
        // Calls rollbackPage on the listener and removes the progress item that loadNextPage
        // added.
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    /**
     * Triggered by swipe-to-refresh as well, and reloads from page 0 through refreshGroups.
     */
    override fun onRetry() {
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshGroups(query, groupType, order, page, pageSize)
    }

    /**
     * Uses the same keys that `getViewState` writes. The page number is not saved.
     */
    override fun restoreViewState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            query = it.getStringExt("extra.QUERY")
            order = it.getStringExt("extra.ORDER")
            groupType = it.getStringExt("extra.GROUP_TYPE")
        }
    }

    /**
     * Only the three filter values are saved; the list itself is loaded again.
     */
    override fun getViewState(): Bundle? = Bundle().apply {
            putString("extra.QUERY", query)
            putString("extra.ORDER", order)
            putString("extra.GROUP_TYPE", groupType)
        }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Every item, including unknown ids, reports the selection as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.search -> {
                searchView?.open()
                true
            }
            R.id.sort -> {
                showOrderMenu()
                true
            }
            R.id.filter -> {
                showGroupTypeMenu()
                true
            }
            else -> true
        }

    /**
     * The popup is anchored to the sort action's view, and nothing is shown if that view is not
     * found. Item ids 0 to 5 map to "", CITY, COMPANY, COLLEGE, TECH and SPECIAL, and the current
     * type gets the check icon. For example, when groupType is "COMPANY", item 2 is checked, and
     * picking item 0 clears the filter.
     */
    private fun showGroupTypeMenu() {
        activity?.let {
            val menuItem = it.findViewById<View>(R.id.sort)
            menuItem?.apply {
                val wrapper = PopupMenuWrapper(context, this)
                with(wrapper.getMenu()) {
                    if (groupType.isEmpty()) {
                        var menu = add(0, 0, 0, context.getString(R.string.group_type_all))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 0, 0, context.getString(R.string.group_type_all))
                    }
                    if (groupType == "CITY") {
                        var menu = add(0, 1, 0, context.getString(R.string.group_type_city))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 1, 0, context.getString(R.string.group_type_city))
                    }
                    if (groupType == "COMPANY") {
                        var menu = add(0, 2, 0, context.getString(R.string.group_type_company))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 2, 0, context.getString(R.string.group_type_company))
                    }
                    if (groupType == "COLLEGE") {
                        var menu = add(0, 3, 0, context.getString(R.string.group_type_college))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 3, 0, context.getString(R.string.group_type_college))
                    }
                    if (groupType == "TECH") {
                        var menu = add(0, 4, 0, context.getString(R.string.group_type_tech))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 4, 0, context.getString(R.string.group_type_tech))
                    }
                    if (groupType == "SPECIAL") {
                        var menu = add(0, 5, 0, context.getString(R.string.group_type_special))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 5, 0, context.getString(R.string.group_type_special))
                    }
                }
                wrapper.show()
                wrapper.setMenuListener { item ->
                    when (item.itemId) {
                        0 -> groupType = ""
                        1 -> groupType = "CITY"
                        2 -> groupType = "COMPANY"
                        3 -> groupType = "COLLEGE"
                        4 -> groupType = "TECH"
                        5 -> groupType = "SPECIAL"
                    }
                    // Paging is reset before the request, so filterGroups asks for page 0 with the
                    // new type. An unexpected item id keeps the old type but still reloads.
                    resetPaging()
                    presenter.filterGroups(query, groupType, order, page, pageSize)
                }
            }
        }
    }

    /**
     * Same pattern as the type filter: item 1 is MEMBERS and item 2 is NAME, and the current order
     * gets the check icon.
     */
    private fun showOrderMenu() {
        activity?.let {
            val menuItem = it.findViewById<View>(R.id.sort)
            menuItem?.apply {
                val wrapper = PopupMenuWrapper(context, this)
                with(wrapper.getMenu()) {
                    if (order == "MEMBERS") {
                        var menu = add(0, 1, 0, context.getString(R.string.group_order_members))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 1, 0, context.getString(R.string.group_order_members))
                    }
                    if (order == "NAME") {
                        var menu = add(0, 2, 0, context.getString(R.string.group_order_name))
                        menu.setIcon(R.drawable.ic_check)
                    } else {
                        add(0, 2, 0, context.getString(R.string.group_order_name))
                    }
                }
                wrapper.show()
                wrapper.setMenuListener { item ->
                    when (item.itemId) {
                        1 -> order = "MEMBERS"
                        2 -> order = "NAME"
                    }
                    // The order changes before the reset, so the reload from page 0 uses the new
                    // sort.
                    resetPaging()
                    presenter.filterGroups(query, groupType, order, page, pageSize)
                }
            }
        }
    }

    /**
     * The host activity must be MainActivity for the cast to succeed. All submit and change
     * listeners are cleared first, so only this fragment receives queries from the shared view.
     */
    fun setupSearchView() {
        activity?.let {
            searchView = (it as MainActivity).getSearchView()
            searchView?.apply {
                clearQuerySubmitListeners()
                clearQueryChangeListeners()
                addQuerySubmitListener(this@GroupsFragment)
                // A query restored from the view state reopens the search view with that text.
                if (query.isNotEmpty()) {
                    setQuery(query)
                    open()
                } else {
                    hideSearchLayout()
                }
            }
        }
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.apply {
            setupSwipeRefreshLayout()
            setOnRefreshListener {
                onRetry()
            }
        }
    }

    private fun setupRecycler() {
        // openGroupChat only logs an event. GroupActivity is then started with a shared-element
        // transition, using an empty transition name when the view has none.
        adapter.setGroupClickListener { group, transitionView ->
            openGroupChat(group)
            val profileActivity = activity as Activity
            val transitionName = ViewCompat.getTransitionName(transitionView) ?: ""
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(profileActivity, transitionView, transitionName)
            context?.let {
                val bundle = options.toBundle()
                val viewIntent = Intent(it, GroupActivity::class.java)
                    .apply {
                        putExtra("extra.GROUP", group)
                    }
                it.startActivity(viewIntent, bundle)
            }
        }
        adapter.setAddGroupMemberClickListener { group ->
            presenter.addMemberToGroup(group.key)
        }
        // Reads the view from the synthetic layout property once, so the same instance is used
        // throughout the block.
        val recycler = recycler
        recycler.run {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@GroupsFragment.adapter
            // This listener is the only source of loadNextPage calls, and it supplies the page
            // number to request.
            scrollListener = recycler.addEndlessListener { itemsCount, currentPage ->
                loadNextPage(itemsCount, currentPage)
            }
            // Forwards whether the list wants the floating button extended or collapsed to
            // MainActivity.
            addFabExtendedListener { extended ->
                (activity as MainActivity).setOpenLectureExtended(extended)
            }
        }
    }

    private fun openGroupChat(item: Group) {
        eventTracker.logArticleView(item.id, item.title, "groups")
    }

    private fun requestGroups() {
        eventTracker.logViewItemList("groups")
    }

    private fun loadNextPage(itemsCount: Int, currentPage: Int) {
        if (!loading) {
            // Posted so that the progress item is added outside the RecyclerView scroll callback,
            // where changing the adapter is not allowed.
            recycler.post {
                adapter.showProgress()
                page = (currentPage)
                presenter.pagingGroups(query, groupType, order, page, pageSize)
             }
        }
    }

    /**
     * Clears the error flag, sets page back to 0 and restarts the listener's own page count, so
     * the next request starts from the first page.
     */
    private fun resetPaging() {
        loading = false;
        page = 0
        scrollListener.resetPage()
    }
}
