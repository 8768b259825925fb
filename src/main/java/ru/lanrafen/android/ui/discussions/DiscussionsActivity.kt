/*
 * Shows one discussion's comments in three tabs, each a CommentsFragment over the same discussion
 * id with a different order key, plus a bottom sheet that offers like options and per-comment
 * action buttons. The presenter reports back through the DiscussionView and CommentsHost
 * overrides, and each comment change is sent to every tab fragment. Results from the add, reply
 * and edit activities come back through onActivityResult and follow the same path. The discussion,
 * selected comment, current tab, new comment id and discussion type are restored in
 * onViewStateRestored and written out by viewState. onCreate's setup reads discussion.id, so
 * discussion must be set before it runs.
 */
package ru.lanrafen.android.ui.discussions

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.activity_discussions.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LikeAdapter
import ru.lanrafen.android.core.ViewAnimator
import ru.lanrafen.android.core.getAnswerLikeItems
import ru.lanrafen.android.core.getDefaultLikeItems
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.ui.discussions.comments.CommentsFragment
import ru.lanrafen.android.ui.discussions.comments.CommentsHost
import ru.lanrafen.android.ui.discussions.comments.add.CommentAddActivity
import ru.lanrafen.android.ui.discussions.comments.reply.CommentReplyActivity

/**
 * Sets the loop count and offscreenPageLimit in setupViewPager, so it must not exceed the three
 * entries in createFragments and tabTitles, or indexing throws.
 */
private const val NUM_TABS = 3

class DiscussionsActivity : BaseActivity(),
    DiscussionView,
    CommentsHost {

    /**
     * Request codes that let onActivityResult tell which child activity returned a comment.
     */
    companion object {
        private const val REQUEST_REPLY = 20
        private const val REQUEST_ADD = 30
        private const val REQUEST_UPDATE = 40
    }

    private val presenter: DiscussionPresenter by inject()

    private lateinit var discussion: Discussion
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * A value of 1 selects the answer like items in setupLikesSheet; any other value selects the
     * default items.
     */
    private var discussionType = 0
    /**
     * Passed only to the fragment for the newest-comments tab.
     */
    private var newCommentId = 0
    /**
     * Kept in step with the selected page by the pager listener, so addReply scrolls the tab that
     * is visible.
     */
    private var currentItem = 0
    /**
     * Set by showReply and acted on by the like, edit, delete and reply handlers; the like and
     * delete handlers do nothing while it is null.
     */
    private var comment: Comment? = null
    private var commentsCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_discussions)
        setupToolbar(toolbar)
        setToolbarTitle(0)
        setupViewPager()
        initBottomSheet()
        setupLikesSheet()
        setupAddCommentFab()

        // Subscribes to the three topic strings built from discussion.id in notificationMessages.
        presenter.subscribeTopics(notificationMessages.toMutableList())
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
        presenter.disconnect()
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)

        // isReady comes from the base class; when it is set, the flag is cleared first so the
        // count request runs once per set.
        if (isReady) {
            isReady = false
            presenter.getCommentsCount(discussion.id)
        }
    }

    override fun onViewStateRestored(bundle: Bundle?) {
        // A null bundle means a fresh start, so values come from the launch intent. If the intent
        // has no extras, discussion stays uninitialised, and any later read of it throws.
        if (bundle == null) {
            intent.extras?.let {
                discussion = it.getParcelableNotNull("extra.DISCUSSION")
                newCommentId = it.getInt("extra.NEW_COMMENT_ID")
                discussionType = it.getInt("extra.DISCUSSION_TYPE")
            }
        } else {
            discussion = bundle.getParcelableNotNull("extra.DISCUSSION")
            comment = bundle.getParcelable("extra.COMMENT")
            currentItem = bundle.getInt("extra.CURRENT_ITEM")
            newCommentId = bundle.getInt("extra.NEW_COMMENT_ID")
            discussionType = bundle.getInt("extra.DISCUSSION_TYPE")
        }
    }

    /**
     * Keys must match the ones read in the restore branch of onViewStateRestored, or values come
     * back as defaults.
     */
    override val viewState: Bundle get() = Bundle().apply {
        putParcelable("extra.DISCUSSION", discussion)
        putParcelable("extra.COMMENT", comment)
        putInt("extra.CURRENT_ITEM", currentItem)
        putInt("extra.NEW_COMMENT_ID", newCommentId)
        putInt("extra.DISCUSSION_TYPE", discussionType)
    }

    override fun getRootView(): View? = coordinatorLayout

    override fun getTotalCount() = commentsCount

    /**
     * With hide set to true the add button slides down, otherwise it slides up; in both cases an
     * expanded sheet is collapsed.
     */
    override fun setRefreshing(hide: Boolean) {
        updateAddCommentFab(hide)
        collapseSheetIfExpanded()
    }

    override fun showCommentsCount(commentsCount: Int) {
        this.commentsCount = commentsCount
        setToolbarTitle(commentsCount)
    }

    /**
     * Owners get edit and delete buttons and others get reply and complain. The sheet is expanded
     * only from the collapsed state, so other states are left as they are.
     */
    override fun showReply(comment: Comment) {
        this.comment = comment

        if (presenter.isCurrentUser(comment.owner.id)) {
            showEditDeleteButtons()
        } else {
            showReplyComplainButtons()
        }

        if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Every tab receives the new comment, then the count is requested again so the toolbar title
     * can change.
     */
    override fun addComment(comment: Comment) {
        viewPager
            .getFragmentPagerAdapter()
            .fragments
            .forEach { (it as CommentsFragment).addNewComment(comment) }
        presenter.getCommentsCount(discussion.id)
    }

    /**
     * Only the tab at currentItem scrolls to the reply, unlike add, update and remove, which reach
     * all tabs.
     */
    override fun addReply(comment: Comment) {
        (viewPager.getFragmentPagerAdapter().getFragment(currentItem) as CommentsFragment).scrollToComment(comment)
        presenter.getCommentsCount(discussion.id)
    }

    override fun updateComment(comment: Comment) {
        viewPager
            .getFragmentPagerAdapter()
            .fragments
            .forEach { (it as CommentsFragment).updateComment(comment) }
    }

    /**
     * Applies the likes to the selected comment object itself, then updates that comment id in
     * every tab. Nothing happens if no comment is selected.
     */
    override fun showLikes(likes: Likes) {
        comment?.let {
            it.likes = likes

            viewPager
                .getFragmentPagerAdapter()
                .fragments
                .forEach { fragment -> (fragment as CommentsFragment).updateLikes(it.id, likes) }

            collapseSheetIfExpanded()
        }
    }

    override fun removeComment(commentId: Int) {
        viewPager
            .getFragmentPagerAdapter()
            .fragments
            .forEach { (it as CommentsFragment).removeComment(commentId) }
        presenter.getCommentsCount(discussion.id)
    }

    /**
     * An ACTION_DOWN outside the sheet's visible rectangle collapses an expanded sheet, and the
     * event is still dispatched normally.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                val outRect = Rect()
                bottomSheetLikes.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }

        // An IllegalArgumentException thrown during dispatch is caught, and the event is reported
        // as consumed.
        return try {
            super.dispatchTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val comment = data?.getParcelableExtra<Comment>("extra.COMMENT")

        // Ignored unless the result is OK and carries a comment. Only an added comment also logs
        // the discussion type.
        if (resultCode == Activity.RESULT_OK && comment != null) {
            when (requestCode) {
                REQUEST_ADD -> {
                    addComment(comment)
                    trackDiscussionType()
                }
                REQUEST_REPLY -> addReply(comment)
                REQUEST_UPDATE -> updateComment(comment)
            }
        }
    }

    override fun onBackPressed() = when {
        // Back first closes an expanded sheet; the activity finishes only when nothing was
        // collapsed.
        collapseSheetIfExpanded() -> {
            // Bottom sheet is expanded. Do not call super
        }
        else -> super.onBackPressed()
    }

    /**
     * Makes toolbar up act like back, so it also closes the sheet first.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun showEditDeleteButtons() {
        // The container is cleared before inflating so repeated selections do not stack button
        // rows.
        actionButtonsContainer.apply {
            removeAllViews()
            visible()
        }.also {
            layoutInflater.inflate(R.layout.layout_update_delete_buttons, null, false).apply {
                findViewById<View>(R.id.editButton).setOnClickListener {
                    // Editing reuses CommentAddActivity with the existing comment, and the result
                    // is routed to updateComment through REQUEST_UPDATE.
                    Intent(this@DiscussionsActivity, CommentAddActivity::class.java).apply {
                        putExtra("extra.COMMENT", comment)
                        putExtra("extra.DISCUSSION_ID", discussion.id)
                        startActivityForResult(this, REQUEST_UPDATE, null)
                    }

                    collapseSheetIfExpanded()
                }

                findViewById<View>(R.id.deleteButton).setOnClickListener {
                    comment?.let {
                        presenter.deleteComment(discussion.id, it.id)
                        collapseSheetIfExpanded()
                    }
                }
            }.also { view ->
                it.addView(view)
            }

        }
    }

    private fun showReplyComplainButtons() {
        actionButtonsContainer.apply {
            removeAllViews()
            visible()
        }.also {
            layoutInflater.inflate(R.layout.layout_reply_complain_buttons, null, false).apply {
                findViewById<View>(R.id.replyButton).setOnClickListener {
                    Intent(this@DiscussionsActivity, CommentReplyActivity::class.java).apply {
                        putExtra("extra.COMMENT", comment)
                        putExtra("extra.DISCUSSION_ID", discussion.id)
                        startActivityForResult(this, REQUEST_REPLY, null)
                    }

                    collapseSheetIfExpanded()
                }

                // Complain only collapses the sheet and shows a snackbar; it makes no presenter
                // call.
                findViewById<View>(R.id.complainButton).setOnClickListener {
                    collapseSheetIfExpanded()

                    this@DiscussionsActivity.getRootView()?.let { root ->
                        root.showSuccessSnackbar(getString(R.string.sent_complain))
                    }
                }
            }.also { view ->
                it.addView(view)
            }

        }
    }

    /**
     * Returns true only when it actually changed the state, which onBackPressed relies on.
     */
    private fun collapseSheetIfExpanded(): Boolean {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            return true
        }
        return false
    }

    /**
     * Order here fixes the tab order and must line up with tabTitles. Only the newest-first
     * fragment gets newCommentId.
     */
    private fun createFragments(): Array<Fragment> = arrayOf(
        CommentsFragment.newInstance(discussion.id, "POPULAR", 2),
        CommentsFragment.newInstance(discussion.id, "CREATED_TIME_DESC", 2, newCommentId),
        CommentsFragment.newInstance(discussion.id, "CREATED_TIME_ASC", 2)
    )

    private val tabTitles: Array<String>
        get() = arrayOf(
            getString(R.string.tab_comments_popular),
            getString(R.string.tab_comments_new),
            getString(R.string.tab_comments_old)
        )

    /**
     * Each string is a resource format filled with the discussion id, giving the added, updated
     * and deleted topics.
     */
    private val notificationMessages: List<String>
        get() = listOf(
            getString(R.string.topic_added, discussion.id),
            getString(R.string.topic_updated, discussion.id),
            getString(R.string.topic_deleted, discussion.id)
        )

    private fun updateAddCommentFab(hide: Boolean) =
        addCommentFab.run {
            when {
                hide -> ViewAnimator.slideDown(this)
                else -> ViewAnimator.slideUp(this)
            }
        }

    private fun setToolbarTitle(commentsCount: Int) {
        toolbarTitle.text = getString(R.string.toolbar_discussion, commentsCount)
    }

    private fun initBottomSheet() {
        sheetBehavior = BottomSheetBehavior.from(bottomSheetLikes)
    }

    private fun setupAddCommentFab() {
        addCommentFab.setOnClickListener {
            Intent(this@DiscussionsActivity, CommentAddActivity::class.java).apply {
                putExtra("extra.DISCUSSION_ID", discussion.id)
                startActivityForResult(this, REQUEST_ADD, null)
            }
        }
    }

    /**
     * Each like choice sends the selected comment, discussion id and the chosen status to the
     * presenter, then collapses the sheet. Taps do nothing while no comment is selected.
     */
    private fun setupLikesSheet() {
        LikeAdapter().apply {
            when (discussionType) {
                1 -> addLikeItems(getAnswerLikeItems())
                else -> addLikeItems(getDefaultLikeItems())
            }

            setListener { likeItem ->
                comment?.let {
                    presenter.addDiscussionLikes(it, discussion.id, likeItem.status)
                    sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }.also {
            likesRecycler.adapter = it
        }
    }

    private fun setupViewPager() {
        viewPager.apply {
            val adapter = FragmentAdapter(supportFragmentManager)
            val fragments = createFragments()
            val titles = tabTitles
            // Pairs fragments[i] with titles[i], so both arrays must keep the same order.
            for (i in 0 until NUM_TABS) {
                adapter.addTab(Pair(fragments[i], titles[i]))
            }

            // With a limit of NUM_TABS and that many pages, every tab fragment is kept alive while
            // the pager shows any one of them.
            offscreenPageLimit = NUM_TABS
            addOnPageSelectedListener { this@DiscussionsActivity.currentItem = it }
            this.adapter = adapter
            currentItem = this@DiscussionsActivity.currentItem
        }.also {
            tabLayout.setupWithViewPager(it)
            // Open the tab with the newest comments
            it.setCurrentItem(1, false)
        }
    }

    /**
     * Only QUESTION and POST types are logged; any other type logs nothing.
     */
    private fun trackDiscussionType() {
        when (discussion.type) {
            "QUESTION" -> eventTracker.logQuestionView()
            "POST" -> eventTracker.logPostView()
        }
    }

}
