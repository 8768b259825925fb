/*
 * Shows a paged, searchable and filterable list of posts inside MainActivity and sends each load
 * request to a presenter injected through Koin. The search text, group type and order are kept as
 * fields and sent with page and pageSize on every presenter call. Changing any of them resets
 * paging first, so the request starts again at page 0. Scrolling near the end triggers
 * loadNextPage through the endless listener, and the presenter answers through the PostsView
 * callbacks. The presenter is attached in onResume and detached in onDestroy, while the activity's
 * search view is joined in onResume and left in onPause.
 */
package ru.lanrafen.android.groups.posts

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_posts.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addFabExtendedListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.PostAdapter
import ru.lanrafen.android.ui.community.posts.post.PostActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener
import ru.lanrafen.android.widgets.search.MaterialSearchView
import ru.lanrafen.android.widgets.search.MaterialSearchView.QuerySubmitListener

class PostsFragment : BaseFragment(), PostsView, QuerySubmitListener {

    /**
     * Named companion object; callers build the fragment through createInstance.
     */
    companion object FACTORY {
        fun createInstance(): Fragment {
            return PostsFragment()
        }
    }

    /**
     * Resolved lazily from Koin, so the presenter is first obtained when onResume touches it.
     */
    private val presenter: PostsPresenter by inject<PostsPresenter>()
    /**
     * Assigned in setupPostList during onViewCreated; setPosts, onEndOfList, hideErrors and
     * onRetry throw UninitializedPropertyAccessException if they run earlier.
     */
    private lateinit var scrollListener: EndlessScrollListener

    /**
     * Taken from MainActivity in setupSearchView; it stays null until then.
     */
    private var searchView: MaterialSearchView? = null
    private val adapter: PostAdapter = PostAdapter()


    /**
     * Page index sent with each request, starting at 0; loadNextPage overwrites it with the
     * endless listener's page.
     */
    private var page: Int = 0
    /**
     * Set by onEndOfList. While it is true, loadNextPage ignores scroll events and
     * setEmptyVisible(false) leaves the empty view alone. Only resetPagingState clears it.
     */
    private var loading: Boolean = false

    /**
     * Runs before each search, filter, sort or refresh, so the request starts at page 0 and paging
     * works again after an earlier end of list.
     */
    private fun resetPagingState() {
        page = 0
        loading = false
    }

    /**
     * status is never changed here and goes out as "ALL"; an empty groupType is the "all" entry of
     * the filter menu.
     */
    private var status = "ALL"
    private var query = ""
    private var groupType = ""
    private var order = "NEW"
    private val pageSize = 10

    private fun setupPostList() {
        // The stable-ids flag is set before the adapter is attached to the RecyclerView below.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)
        adapter.setOnPostClickListener { post ->
            trackPostOpen(post)
            // If the fragment has no context, the click is only tracked and nothing opens.
            context?.let {
                val intent = Intent(it, PostActivity::class.java).apply { putExtra("extra.POST", post) }
                it.startActivity(intent, null)
            }
        }

        rv_post_list.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@PostsFragment.adapter
            // The endless listener passes its own page counter, which onRetry resets alongside
            // ours so the two stay equal.
            scrollListener = addEndlessListener { totalItemCount, page -> loadNextPage(totalItemCount, page) }
            // The cast throws ClassCastException when the host is not MainActivity; the listener's
            // flag is forwarded to the activity's extended lecture button.
            addFabExtendedListener { enable -> (activity as MainActivity).setOpenLectureExtended(enable) }
        }
    }

    private fun setupRefresh() {
        swipeRefreshLayout.apply {
            setupSwipeRefreshLayout()
            // Pull-to-refresh takes the same path as the retry action.
            setOnRefreshListener { onRetry() }
        }
    }

    /**
     * After a page arrives, the endless listener is told loading is over so it may fire again, the
     * posts go to adapter.appendPosts, and any running scroll is stopped.
     */
    override fun setPosts(posts: List<Post>) {
        scrollListener.resetLoading()
        adapter.appendPosts(posts)
        rv_post_list.stopScroll()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super<BaseFragment>.onViewCreated(view, savedInstanceState)
        // Both steps reach synthetic references from the fragment_posts layout, so they can only
        // run once the view exists.
        setupPostList()
        setupRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.search -> searchView?.open()
            R.id.filter -> showFilterMenu()
            R.id.sort -> showSortMenu()
        }
        // Returns true for every item, so items not listed here are also reported as handled.
        return true
    }

    /**
     * The presenter calls this when there are no more posts. Setting loading blocks further
     * loadNextPage calls until a reset, and the progress row is removed.
     */
    override fun onEndOfList() {
        loading = true
        scrollListener.resetLoading()
        adapter.hideProgress()
        rv_post_list.stopScroll()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_posts, container, false)
    }

    /**
     * Each resume re-attaches the view and the search listener and logs feed events. The getPosts
     * request is made only while isReady is set, and clearing it first stops a repeat on the next
     * resume.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        setupSearchView()
        // Logs analytics events only; it makes no request.
        loadFirstPage()
        if (isReady) {
            isReady = false
            presenter!!.getPosts(status, query, groupType, order, page, pageSize)
        }
    }

    override fun onPause() {
        super.onPause()
        // Undoes the addQuerySubmitListener from setupSearchView, so a paused fragment no longer
        // receives submitted queries.
        searchView?.removeQuerySubmitListener(this)
    }

    override fun onDestroy() {
        super<BaseFragment>.onDestroy()
        // Clears the view reference that was set in onResume.
        presenter.setView(null)
    }

    /**
     * as? yields null when the host is not MainActivity.
     */
    override fun getAnchorView(): View? = (activity as? MainActivity)?.getBottomNavigationView()

    override fun appendPosts(posts: List<Post>) {
        // Unlike setPosts, this uses adapter.setPosts and leaves the endless listener and
        // scrolling untouched.
        adapter.setPosts(posts)
    }

    /**
     * The search view belongs to MainActivity, so listeners left from earlier registrations are
     * cleared before this fragment adds itself. It then reopens with the kept query, or is hidden
     * when the query is empty.
     */
    fun setupSearchView() {
        activity?.let {
            // The cast throws ClassCastException for any other host activity.
            val mainActivity = it as MainActivity
            searchView = mainActivity.getSearchView().also { searchView ->
                searchView?.apply {
                    clearQuerySubmitListeners()
                    clearQueryChangeListeners()
                    addQuerySubmitListener(this@PostsFragment)
                    if (query.isNotEmpty()) {
                        setQuery(query)
                        open()
                    } else hideSearchLayout()
                }
            }
        }
    }

    /**
     * A new query replaces the old one and paging restarts at page 0, while status, group type and
     * order are kept.
     */
    override fun onQuerySubmitted(text: String) {
        query = text
        resetPagingState()
        presenter!!.searchPosts(status, query, groupType, order, page, pageSize)
    }

    override fun hideEmptyView() {
        emptyView.gone()
    }

    override fun hideErrors() {
        // After a failed load, the endless listener's page counter is rolled back and the progress
        // row is removed.
        scrollListener.rollbackPage()
        adapter.hideProgress()
    }

    override fun onRetry() {
        // Both the listener's counter and the fragment's page return to 0, then the presenter
        // reloads with the current filters.
        scrollListener.resetPage()
        resetPagingState()
        presenter!!.refreshPosts(status, query, groupType, order, page, pageSize)
    }

    override fun restoreViewState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // status and page are not saved, so after a restore they start from their defaults.
            query = it.getStringExt("extra.QUERY")
            order = it.getStringExt("extra.ORDER")
            groupType = it.getStringExt("extra.GROUP_TYPE")
        }
    }

    override fun getViewState(): Bundle {
        return Bundle().apply {
            putString("extra.QUERY", query)
            putString("extra.ORDER", order)
            putString("extra.GROUP_TYPE", groupType)
        }
    }

    override fun setEmptyVisible(empty: Boolean) {
        // true shows the empty view with the search title. false shows it with the posts title,
        // but only while loading is false.
        if (empty) {
            emptyView.visible()
            emptyViewTitle.text = getString(R.string.empty_title_find)
        } else {
            if (!loading) {
                emptyView.visible()
                emptyViewTitle.text = getString(R.string.empty_title_posts)
            }
        }
    }

    /**
     * Item ids 0 to 5 map to "" (all), CITY, COMPANY, COLLEGE, TECH and SPECIAL, and the current
     * choice gets a check icon; for example, groupType "COMPANY" puts the check on id 2.
     */
    private fun showFilterMenu() {
        // Returns without a menu if there is no activity or no view with R.id.filter to anchor the
        // popup.
        val view = activity?.findViewById<View>(R.id.filter) ?: return
        val context = view.context
        val popupMenuWrapper = PopupMenuWrapper(context, view)
        val popUpMenu = popupMenuWrapper.getMenu()

        if (groupType.isEmpty())
            popUpMenu.add(0, 0, 0, context.getString(R.string.group_type_all))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 0, 0, context.getString(R.string.group_type_all))

        if (groupType == "CITY")
            popUpMenu.add(0, 1, 0, context.getString(R.string.group_type_city))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 1, 0, context.getString(R.string.group_type_city))

        if (groupType == "COMPANY")
            popUpMenu.add(0, 2, 0, context.getString(R.string.group_type_company))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 2, 0, context.getString(R.string.group_type_company))

        if (groupType == "COLLEGE")
            popUpMenu.add(0, 3, 0, context.getString(R.string.group_type_college))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 3, 0, context.getString(R.string.group_type_college))

        if (groupType == "TECH")
            popUpMenu.add(0, 4, 0, context.getString(R.string.group_type_tech))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 4, 0, context.getString(R.string.group_type_tech))

        if (groupType == "SPECIAL")
            popUpMenu.add(0, 5, 0, context.getString(R.string.group_type_special))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 5, 0, context.getString(R.string.group_type_special))

        popupMenuWrapper.show()

        // An id outside 0..5 leaves groupType unchanged, but paging is still reset and filterPosts
        // is still called.
        popupMenuWrapper.setMenuListener { menuItem ->
            when (menuItem.itemId) {
                0 -> groupType = ""
                1 -> groupType = "CITY"
                2 -> groupType = "COMPANY"
                3 -> groupType = "COLLEGE"
                4 -> groupType = "TECH"
                5 -> groupType = "SPECIAL"

            }
            resetPagingState()
            presenter!!.filterPosts(status, query, groupType, order, page, pageSize)
        }
    }

    private fun showSortMenu() {
        val view = activity?.findViewById<View>(R.id.sort) ?: return
        val context = view.context
        val popupMenuWrapper = PopupMenuWrapper(context, view)
        val popUpMenu = popupMenuWrapper.getMenu()
        // Ids 1, 2 and 3 map to POPULAR, NEW and OLD, and the check marks the current order, which
        // starts as NEW.
        if (order == "POPULAR")
            popUpMenu.add(0, 1, 0, context.getString(R.string.post_order_popular))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 1, 0, context.getString(R.string.post_order_popular))
        if (order == "NEW")
            popUpMenu.add(0, 2, 0, context.getString(R.string.post_order_new))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 2, 0, context.getString(R.string.post_order_new))
        if (order == "OLD")
            popUpMenu.add(0, 3, 0, context.getString(R.string.post_order_old))
                .apply { setIcon(R.drawable.ic_check) }
        else
            popUpMenu.add(0, 3, 0, context.getString(R.string.post_order_old))
        popupMenuWrapper.show()

        popupMenuWrapper.setMenuListener { menuItem ->
            when (menuItem.itemId) {
                1 -> {
                    order = "POPULAR"
                }
                2 -> {
                    order = "NEW"
                }
                3 -> {
                    order = "OLD"
                }
            }
            // A sort change also goes through filterPosts, with the current status, query and
            // group type.
            resetPagingState()
            presenter!!.filterPosts(status, query, groupType, order, page, pageSize)
        }
    }

    private fun loadFirstPage() {
        eventTracker.logViewItemList("posts")
        eventTracker.logFeedOpen()
    }

    private fun trackPostOpen(post: Post) {
        eventTracker.logArticleView(post.id, post.title, "posts")
    }

    private fun loadNextPage(totalItemsCount: Int, newPage: Int) {
        // Does nothing after the end of the list. Otherwise the work is posted to the RecyclerView
        // so the progress row is added outside the scroll callback; the fragment then takes the
        // listener's page and requests it, so newPage 2 asks for page 2 with pageSize 10.
        if (loading) return
        rv_post_list.post {
            adapter.showProgress()
            page = newPage
            presenter.pagingPosts(status, query, groupType, order, page, pageSize)
        }
    }

}
