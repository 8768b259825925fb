/*
 * Shows one group's posts in an endlessly paging list. The group key and order come from the
 * fragment arguments or from saved state, and are sent unchanged with every request. In onResume
 * the fragment attaches itself to the presenter and, if isReady is set, asks for the first page.
 * After that the endless scroll listener asks for further pages through loadPosts. The presenter
 * answers through the GroupPostsView callbacks, which update the adapter and the listener's
 * loading state, and reloadPosts starts over from page 0 by replacing the whole list.
 */
package ru.lanrafen.android.ui.community.groups.group.posts

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_group_posts.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.adapter.PostAdapter
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.ui.community.posts.post.PostActivity
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener

class GroupPostsFragment : BaseFragment(), GroupPostsView {

    /**
     * Injected lazily with Koin, and told about onDestroy so it can release its own work.
     */
    private val presenter by inject<GroupPostsPresenter>()

    private val adapter: PostAdapter = PostAdapter()
    /**
     * Sent with every request and never changed here.
     */
    private var pageSize: Int = 10
    private lateinit var scrollListener: EndlessScrollListener
    private var groupKid: String = ""
    /**
     * The page last requested: set from the scroll listener, reset to 0 by resetPaging, and used
     * for the first load and for refresh.
     */
    private var page: Int = 0
    // Set once the last page has been reached, stops further paging
    private var loading: Boolean = false
    private var order: String = ""

    /**
     * Lets a refresh start at page 0 and clears the end-of-list flag, so scrolling can load pages
     * again after the end was reached.
     */
    private fun resetPaging() {
        page = 0
        loading = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_group_posts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        showEmptyTitle()
    }

    private fun showEmptyTitle() {
        emptyViewTitle.text = getString(R.string.empty_title_posts)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    private fun setupRecycler() {
        adapter.apply {
            // The adapter outlives the view, and RecyclerView.Adapter throws if this flag changes
            // while observers are registered, so it is set only when still off.
            if (!hasStableIds()) setHasStableIds(true)
            // Opens the tapped post in PostActivity under "extra.POST". When the fragment is
            // detached, context is null and the tap does nothing.
            setOnPostClickListener { post ->
                context?.run {
                    val intent = Intent(this, PostActivity::class.java)
                    intent.putExtra("extra.POST", post)
                    startActivity(intent, null)
                }
            }
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@GroupPostsFragment.adapter
            // The listener is kept so presenter callbacks can reset its loading state or roll back
            // its page.
            scrollListener = addEndlessListener { totalItemsCount, page ->
                loadPosts(totalItemsCount, page)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)

        // Cleared before the request so later resumes do not fetch the first page again.
        if (isReady) {
            isReady = false
            presenter.loadGroupPosts(groupKid, order, page, pageSize)
        }
    }

    private fun loadPosts(totalItemsCount: Int, page: Int) {
        // After showEndOfList sets loading, scrolling requests nothing until reloadPosts clears
        // it.
        if (!loading) {
            // Posted so the progress item is added outside the scroll callback, where RecyclerView
            // rejects adapter changes.
            recyclerView.post {
                adapter.showProgress()
                // this.page is the field, while page is the listener's value.
                this.page = page
                presenter.loadNextPosts(groupKid, order, page, pageSize)
            }
        }
    }

    /**
     * Appends the page and re-arms the listener so the next scroll can request more.
     */
    override fun showPosts(posts: List<Post>) {
        scrollListener.resetLoading()
        adapter.appendPosts(posts)
        recyclerView.stopScroll()
    }

    /**
     * Replaces the whole list; refresh results arrive here.
     */
    override fun addPosts(posts: List<Post>){
        adapter.setPosts(posts)
    }

    override fun showEndOfList() {
        loading = true
        scrollListener.resetLoading()
        adapter.hideProgress()
        recyclerView.stopScroll()
    }

    override fun showEmptyView() {
        emptyView.visible()
    }

    override fun hideEmptyView() {
        emptyView.gone()
    }

    override fun getAnchorView(): View? {
        return rootLayout
    }

    /**
     * Rolls the listener back one page, so the page that failed is requested again on the next
     * scroll.
     */
    override fun hideErrors() {
        scrollListener.rollbackPage()
        adapter.hideProgress()
    }

    override fun restoreViewState(state: Bundle?) {
        // Saved state wins over arguments. Both use the keys written by newInstance and getViewState.
        if (state == null) {
            arguments?.run {
                groupKid = getStringExt("extra.GROUP_KID")
                order = getStringExt("extra.ORDER")
            }
        } else {
            state.run {
                groupKid = getStringExt("extra.GROUP_KID")
                order = getStringExt("extra.ORDER")
            }
        }
    }

    /**
     * Uses the same keys that restoreViewState reads.
     */
    override fun getViewState(): Bundle? {
        return Bundle().apply {
            putString("extra.GROUP_KID", groupKid)
            putString("extra.ORDER", order)
        }
    }

    fun reloadPosts(){
        // The listener and the fields are reset before the call, so the request uses page 0.
        scrollListener.resetPage()
        resetPaging()
        presenter.refreshPosts(groupKid, order, page, pageSize)
    }

    companion object GroupPostsFragmentFactory{
        fun newInstance(groupKid: String, order: String): Fragment = GroupPostsFragment().apply {
            arguments = Bundle().apply {
                putString("extra.GROUP_KID", groupKid)
                putString("extra.ORDER", order)
            }
        }
    }
}
