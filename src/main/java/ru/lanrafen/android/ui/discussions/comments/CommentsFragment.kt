/*
 * Shows one discussion's comments in a RecyclerView, with the first page requested from the
 * injected CommentsPresenter on resume and later pages requested by an endless scroll listener.
 * The presenter sends lists back through setComments (replace) and addComments (append), and it
 * holds this view only between onResume and onPause. The arguments set in newInstance are read in
 * restoreViewState and saved again by getViewState under the same keys. A scrollDirection of 1
 * reverses the layout and disables pull-to-refresh. The hosting activity must implement
 * CommentsHost, because every cast to it is unchecked and throws ClassCastException otherwise.
 */
package ru.lanrafen.android.ui.discussions.comments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.adapter.CommentAdapter
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.extensions2.addEndlessListener
import ru.lanrafen.android.extensions2.addHidingScrollListener
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.widgets.recycler.EndlessScrollListener

class CommentsFragment : BaseFragment(), CommentsView {

    /**
     * Assigned in setupRecycler, so refresh, hideErrors, setComments and addComments must not run
     * before onViewCreated.
     */
    private lateinit var scrollListener: EndlessScrollListener

    companion object {
        /**
         * A newCommentId of 0 means there is no comment to jump to, because setComments only
         * scrolls for a non-zero id.
         */
        fun newInstance(discussionId: Int, order: String, scrollDirection: Int, newCommentId: Int = 0): Fragment {
            val fragment = CommentsFragment()
            val args = Bundle()
            args.putInt("extra.DISCUSSION_ID", discussionId)
            args.putInt("extra.SCROLL_DIRECTION", scrollDirection)
            args.putInt("extra.NEW_COMMENT_ID", newCommentId)
            args.putString("extra.ORDER", order)
            fragment.arguments = args
            return fragment
        }
    }

    private var discussionId = 0
    private var newCommentId = 0 // for scrolling to one comment after navigation
    private var scrollDirection = 0
    /**
     * Makes sure the jump to newCommentId happens once, on the first list that arrives, and not on
     * later refreshes.
     */
    private var newCommentScrolled = false
    /**
     * Set by setComments; while it is false, every onResume requests the list again.
     */
    private var commentsLoaded = false

    private val presenter: CommentsPresenter by inject()

    private val adapter = CommentAdapter()
    private var order = ""
    /**
     * Used as the request size, and in POPULAR paging as the base of the offset.
     */
    private var pageSize = 10

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_comments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
        setupSwipeRefresh()
        showEmptyTitle()
    }

    override fun getAnchorView(): View? {
        return view?.findViewById<FrameLayout>(ViewIds.contentLayout)
    }

    private fun showEmptyTitle() {
        val view = requireView()
        val emptyView = view.findViewById<TextView>(ViewIds.emptyViewTitle)
        emptyView.text = getString(R.string.empty_title_comments)
    }

    private fun setupRecycler() {
        // The adapter is a field that outlives the view, so a recreated view may find stable ids
        // already turned on.
        if (!adapter.hasStableIds()) adapter.setHasStableIds(true)
        adapter.setListener { comment ->
            val host = activity as CommentsHost
            host.showReply(comment)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // The listener calls loadMore with the current item count and page number, and it is kept
        // so its page and loading state can be reset or rolled back.
        scrollListener = recyclerView.addEndlessListener(scrollDirection, ::loadMore)
        recyclerView.addHidingScrollListener { refreshing -> (activity as CommentsHost).setRefreshing(refreshing) }
        // Direction 1 starts the list from the bottom, so older pages load as the user scrolls
        // toward the top.
        if (scrollDirection == 1) {
            (recyclerView.layoutManager as LinearLayoutManager).reverseLayout = true
        }
    }

    private fun setupSwipeRefresh() {
        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
        // Pull-to-refresh is turned off for the reversed list; the refresh listener below is still
        // set but does not fire while the layout is disabled.
        if (scrollDirection == 1) {
            swipeRefresh.isRefreshing = false
            swipeRefresh.isEnabled = false
        }
        swipeRefresh.setupSwipeRefreshLayout()
        swipeRefresh.setOnRefreshListener {
            // Page numbering restarts so that paging after the refresh begins again from the first
            // page.
            scrollListener.resetPage()
            presenter.refreshComments(discussionId, order, pageSize)
        }
    }

    private fun loadMore(itemsCount: Int, page: Int) {
        // Paging stops once the adapter holds as many items as the host's total count.
        if ((activity as CommentsHost).getTotalCount() > itemsCount) {
            if (order == "POPULAR") {
                // Offset paging, for example page 2 with pageSize 10 gives 2*10+10 = 30; the time
                // and id cursors are sent empty.
                val offset = page * 10 + pageSize
                presenter.pagingComments(discussionId, order, offset, "", "")
            } else {
                // Other orders page by cursor, using the last comment's time and id. An empty
                // adapter requests nothing, and only this branch shows a progress row.
                val lastComment = adapter.getLastComment()
                if (lastComment != null) {
                    adapter.showProgress()
                    presenter.pagingComments(
                        discussionId,
                        order,
                        pageSize,
                        lastComment.time.toString(),
                        lastComment.id.toString()
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // Comments load on the first pass, and again while no list has arrived yet. Other passes
        // only reattach the view.
        if (isReady || !commentsLoaded) {
            // Once setComments has set commentsLoaded, clearing isReady makes later resumes only
            // reattach the view unless isReady is set again.
            isReady = false
            presenter.loadComments(discussionId, order, pageSize)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.setView(null)
    }

    /**
     * Arguments are read first and any saved state then overwrites them, so state saved by
     * getViewState takes precedence over the values from newInstance.
     */
    override fun restoreViewState(savedInstanceState: Bundle?) {
        val args = arguments
        if (args != null) {
            discussionId = args.getInt("extra.DISCUSSION_ID")
            order = args.getStringExt("extra.ORDER")
            scrollDirection = args.getInt("extra.SCROLL_DIRECTION")
            newCommentId = args.getInt("extra.NEW_COMMENT_ID")
        }
        if (savedInstanceState != null) {
            discussionId = savedInstanceState.getInt("extra.DISCUSSION_ID")
            order = savedInstanceState.getStringExt("extra.ORDER")
            scrollDirection = savedInstanceState.getInt("extra.SCROLL_DIRECTION")
            newCommentId = savedInstanceState.getInt("extra.NEW_COMMENT_ID")
        }
    }

    override fun getViewState(): Bundle {
        val bundle = Bundle()
        bundle.putInt("extra.DISCUSSION_ID", discussionId)
        bundle.putString("extra.ORDER", order)
        bundle.putInt("extra.SCROLL_DIRECTION", scrollDirection)
        bundle.putInt("extra.NEW_COMMENT_ID", newCommentId)
        return bundle
    }

    override fun hideErrors() {
        // Steps the listener's page back and removes the progress row that loadMore added.
        scrollListener.rollbackPage()
        adapter.removeProgress()
    }

    override fun setComments(comments: List<Comment>) {
        // Clears the listener's loading flag so the next scroll to the end can request another
        // page.
        scrollListener.resetLoading()
        commentsLoaded = true
        adapter.setComments(comments, scrollDirection)
        // For example, after navigating with newCommentId 42, the first list scrolls to that
        // comment's position and later lists leave the position alone.
        if (newCommentId != 0 && !newCommentScrolled) {
            newCommentScrolled = true
            val pos = adapter.findPosition(newCommentId)
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView).scrollToPosition(pos)
        }
    }

    override fun addComments(comments: List<Comment>) {
        scrollListener.resetLoading()
        adapter.addComments(comments, scrollDirection)
        // Halts any fling still in progress after the appended page has been placed.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).stopScroll()
    }

    fun addNewComment(comment: Comment) {
        // Ignored while isReady is set, since onResume then reloads the whole list.
        if (isReady) return

        adapter.insertComment(comment, order, pageSize)
        // Safe calls are used because the host may call this while the view is destroyed.
        view?.findViewById<RecyclerView?>(ViewIds.recyclerView)?.layoutManager?.scrollToPosition(0)
        // The list now has at least one item, so the empty view is hidden.
        showLoading()
        // Loading is reset only when the list holds at least a page and the order is not
        // CREATED_TIME_DESC.
        if (adapter.getItemCount() >= pageSize && order != "CREATED_TIME_DESC") {
            scrollListener.resetLoading()
        }
    }

    fun scrollToComment(comment: Comment) {
        val pos = adapter.addChildComment(comment, scrollDirection)
        // addChildComment returns -1 when it places nothing, and no scroll happens in that case.
        if (pos != -1) {
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView).scrollToPosition(pos)
        }
    }

    fun updateComment(comment: Comment) {
        adapter.updateComment(comment)
    }

    fun removeComment(position: Int) {
        adapter.removeComment(position)
        // Removing the last comment shows the empty view again.
        if (adapter.isEmpty()) {
            hideLoading()
        }
    }

    override fun showLoading() {
        val loadingLayout = view?.findViewById<LinearLayout>(ViewIds.emptyView)
        loadingLayout?.gone()
    }

    override fun hideLoading() {
        val loadingLayout = view?.findViewById<LinearLayout>(ViewIds.emptyView)
        loadingLayout?.visible()
    }

    fun updateLikes(commentId: Int, likes: Likes) {
        adapter.updateLikes(commentId, likes)
    }
}
