package ru.lanrafen.android.ui.forum.question

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hitechrush.jaxarush.R
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.activity_forum_question.*
import org.koin.android.ext.android.getKoin
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LikeAdapter
import ru.lanrafen.android.dialog.RatingDialog
import ru.lanrafen.android.fontsize.FontSizeLayout
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.core.getDuplicateLikeItems
import ru.lanrafen.android.extensions2.disableScrollFlags
import ru.lanrafen.android.extensions2.enableScrollFlags
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.isVisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.shareLinkViaIntent
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.forum.question.add.ForumQuestionAddEditActivity
import ru.lanrafen.android.utils.glide.GlideOptions.getCircleCropWithPlaceholder as circleCropWithPlaceholder
import ru.lanrafen.android.popupmenu.PopupMenuWrapper

class ForumQuestionActivity : BaseActivity(), ForumQuestionView {

    /**
     * Resolved from Koin on first access; the NONE mode skips locking, so it must be read only
     * from the main thread.
     */
    private val presenter: ForumQuestionPresenter
        by lazy(LazyThreadSafetyMode.NONE) {
            getKoin()
                .get<ForumQuestionPresenter>()
        }

    /**
     * Assigned in initBottomSheet during onCreate; handleBack, the scroll listener and the click
     * listeners all read it.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Set by showForumQuestion or showDeletedForumQuestion. finishWithResult checks isInitialized,
     * but addToBookmarks, the delete menu item and openEditActivity read it directly, so those
     * need a loaded question.
     */
    private lateinit var forumQuestion: ForumQuestion

    /**
     * Null until the presenter calls showDiscussion; until then every like, rating, bookmark and
     * comments action is a no-op.
     */
    private var discussion: Discussion? = null

    /**
     * Non-null exactly while the font-size panel is attached to the toolbar; handleBack uses this
     * to decide whether back closes the panel.
     */
    private var fontSizeController: FontSizeLayout? = null
    private var forumQuestionId = 0
    /**
     * A nonzero value makes showDiscussion jump straight to the discussion screen.
     */
    private var newCommentId = 0
    /**
     * Remembers that the font panel is open, so onCreateOptionsMenu can reopen it when the menu is
     * inflated again.
     */
    private var fontMenuVisible = false
    /**
     * Only showAuthorActions sets this; it controls whether delete and edit are visible in the
     * more menu.
     */
    private var ownQuestion = false

    override fun getRootView(): View? = rootLayout

    /**
     * On first launch the ids come from the intent extras; after recreation they come from the
     * saved bundle and the rating dialog listener is rebound. getInt yields 0 for a missing key,
     * so an absent new-comment id means no automatic jump.
     */
    override fun onViewStateRestored(inState: Bundle?) {
        if (inState == null) {
            intent.extras?.let {
                forumQuestionId = it.getInt("extra.FORUM_QUESTION_ID")
                newCommentId = it.getInt("extra.NEW_COMMENT_ID")
            }
        } else {
            restoreFontListener()
            forumQuestionId = inState.getInt("extra.FORUM_QUESTION_ID")
            newCommentId = inState.getInt("extra.NEW_COMMENT_ID")
        }
    }

    /**
     * Saved by the base class; it must use the same keys that onViewStateRestored reads.
     */
    override val viewState: Bundle
        get() = Bundle().apply {
            putInt("extra.FORUM_QUESTION_ID", forumQuestionId)
            putInt("extra.NEW_COMMENT_ID", newCommentId)
        }

    /**
     * The field is assigned before showQuestion, which reads it.
     */
    override fun showForumQuestion(forumQuestion: ForumQuestion) {
        this.forumQuestion = forumQuestion
        presenter.checkAuthorOfQuestion(forumQuestion)
        presenter.getBookmarkStatus(forumQuestion.key)
        showQuestion()
    }

    override fun showNotBookmarked() {
        val bookmarkItem = toolbar.menu.findItem(R.id.addBookmark)
        bookmarkItem.icon =
            ContextCompat.getDrawable(this, R.drawable.ic_bookmark)
    }

    /**
     * Example: with newCommentId 42, DiscussionsActivity opens with this discussion and 42; with 0
     * the discussion is only stored for later actions.
     */
    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
        if (newCommentId != 0) {
            Intent(this, DiscussionsActivity::class.java).run {
                putExtra("extra.DISCUSSION", discussion)
                putExtra("extra.NEW_COMMENT_ID", newCommentId)
                startActivity(this)
            }
        }
    }

    override fun showBookmarkAdded() {
        getRootView()?.showSuccessSnackbar(getString(R.string.bookmark_post_added))
    }

    override fun showBookmarked() {
        val bookmarkItem = toolbar.menu.findItem(R.id.addBookmark)
        bookmarkItem.icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added)
    }

    override fun showCommentsCount(count: Int) {
        commentsCount.text = count.toString()
    }

    /**
     * Despite the name, the value is applied as the web view text size; the font panel's change
     * listener also routes through here.
     */
    override fun showCurrentUserId(value: Int) {
        webView.setTextSize(value)
    }

    override fun showBookmarkRemoved() {
        getRootView()?.showErrorSnackbar(getString(R.string.bookmark_post_removed))
    }

    override fun hideLikesStatus() {
        likeStatus.gone()
        likeIcon.setBackgroundResource(R.drawable.ic_like_white)
    }

    override fun showLikesCount(count: Int) {
        likeStatus.visible()
        likesCount.text = count.toString()
    }

    override fun showDeletedForumQuestion(forumQuestion: ForumQuestion) {
        this.forumQuestion = forumQuestion
        finishWithResult()
    }

    /**
     * Each status sets a thumb icon and a badge background. LIKE and DISLIKE clear the badge with
     * resource 0, and an unknown status hides the status view. Example: "SPAM" gives the dislike
     * icon plus the spam badge.
     */
    override fun showLikesStatus(status: String) {
        val likesStatus = likeStatus
        likesStatus.visible()
        when (status) {
            "LIKE" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_like)
                likesStatus.setBackgroundResource(0)
            }
            "DISLIKE" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(0)
            }
            "FOUL" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(R.drawable.ic_foul)
            }
            "HOT" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_like)
                likesStatus.setBackgroundResource(R.drawable.ic_hot)
            }
            "FOLLOW" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_like)
                likesStatus.setBackgroundResource(R.drawable.ic_follow)
            }
            "SPAM" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(R.drawable.ic_spam)
            }
            "ABUSE" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(R.drawable.ic_abuse)
            }
            "AWFUL" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(R.drawable.ic_awful)
            }
            "DIRTY" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(R.drawable.ic_dirty)
            }
            "OUTDATED" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(R.drawable.ic_outdated)
            }
            "DUPLICATE" -> {
                likeIcon.setBackgroundResource(R.drawable.ic_dislike)
                likesStatus.setBackgroundResource(R.drawable.ic_dominoes)
            }
            else -> likesStatus.gone()
        }
    }

    override fun onBackPressed() {
        handleBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum_question)
        setupToolbar(toolbar)
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_forum_question, menu)
        // Reopening here keeps the panel's toolbar item visibility consistent with the freshly
        // inflated menu.
        if (fontMenuVisible) {
            showFontSizePanel()
        }
        return true
    }

    /**
     * Detaches the view so the presenter stops calling into this instance; onResume attaches it
     * again.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.addBookmark -> addToBookmarks()
            R.id.applyFontSize -> applyFontSize()
            R.id.more -> showMoreMenu()
            R.id.share -> shareQuestion()
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // isReady comes from the base class. The first resume loads the question and the user
        // value and clears the flag; later resumes, such as returning from discussions, only
        // refresh the comment count.
        if (isReady) {
            presenter.getForumQuestion(forumQuestionId)
            presenter.loadCurrentUserId()
            isReady = false
        } else {
            discussion?.let { presenter.getCommentsCount(it.id) }
        }
    }

    private fun initViews() {
        initRefresh()
        initClickListeners()
        initBottomSheet()
        initScrollListener()
        initLikesList()
    }

    /**
     * Items come from getDuplicateLikeItems. Choosing one sends its status for the discussion and
     * collapses the sheet, and the choice is ignored while no discussion is loaded.
     */
    private fun initLikesList() {
        val likesAdapter = LikeAdapter()
        likesAdapter.addLikeItems(getDuplicateLikeItems())
        likesAdapter.setListener { like ->
            discussion?.let {
                presenter.addDiscussionLikes(it.id, like.status)
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
        recyclerLikes.adapter = likesAdapter
    }

    private fun initScrollListener() {
        // Any scroll of the content collapses an expanded likes sheet.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?,
                                               _: Int,
                                               _: Int,
                                               _: Int,
                                               _: Int ->
            if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    private fun initBottomSheet() {
        sheetBehavior =
            BottomSheetBehavior.from(bottomSheetLikes)
        // The toolbar mirrors the sheet: expanded shows a close icon and the likes title;
        // collapsed or hidden restores the back arrow, clears the title and brings back the bottom
        // bar that the likes button hid. Dragging and settling states are ignored, which is why
        // the switch lint is suppressed.
        sheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            @SuppressLint("SwitchIntDef")
            override fun onStateChanged(bottomSheet: View, state: Int) {
                when (state) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                        toolbarTitle.text = getString(R.string.toolbar_likes)
                    }
                    BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_HIDDEN -> {
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
                        toolbarTitle.text = ""
                        bottomView.visible()
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    private fun initClickListeners() {
        // When the status view is visible, a tap removes the discussion likes; otherwise it opens
        // the sheet from collapsed or hidden and hides the bottom bar.
        likesButton.setOnClickListener {
            if (likeStatus.isVisible()) {
                discussion?.let { presenter.removeDiscussionLikes(it.id) }
            } else {
                when (sheetBehavior.state) {
                    BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.STATE_COLLAPSED -> {
                        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                        bottomView.gone()
                    }
                }
            }
        }
        commentsButton.setOnClickListener { openDiscussions() }
    }

    private fun initRefresh() {
        val refresh = swipeRefreshLayout.apply {
            setupSwipeRefreshLayout()
        }
        refresh.setOnRefreshListener {
            // Pull-to-refresh reloads the same question id through the presenter.
            presenter.refreshForumQuestion(forumQuestionId)
        }
    }

    private fun showQuestion() {
        val fQuestion = forumQuestion
        forumQuestionTitle.text = fQuestion.title
        webView.loadContent(fQuestion.content)
        city.text = fQuestion.user.city
        // Uses the default locale; level 7 renders as "7 " followed by the level string.
        questLevel.text =
            String.format(
                Locale.getDefault(), "%d %s",
                fQuestion.user.level, getString(R.string.level)
            )
        showCommentsCount(fQuestion.commentsCount)
        Glide.with(this)
            .load(fQuestion.user.pictureUrl)
            .apply(circleCropWithPlaceholder())
            .into(userAvatar)
    }

    /**
     * A RatingDialog restored by the fragment manager has its listener rebound here. It is found
     * by the class-name tag that showRatingDialog uses, so both must keep the same tag.
     */
    private fun restoreFontListener() {
        supportFragmentManager.findFragmentByTag(RatingDialog::class.java.name)
            ?.let { fragment ->
                (fragment as RatingDialog).setListener { number ->
                    sendRating(number)
                }
            }
    }

    private fun showRatingDialog() {
        val title = getString(R.string.dialog_rating_post_title)
        val message = getString(R.string.dialog_rating_post_message)
        RatingDialog.newInstance(title, message).run {
            setListener { rating -> sendRating(rating) }
            show(supportFragmentManager, RatingDialog::class.java.name)
        }
    }

    private fun shareQuestion() {
        // The shared link is built from the forum question id alone.
        shareLinkViaIntent("https://study.example/" + "/forum/" + forumQuestionId)
    }

    private fun addToBookmarks() {
        // Needs both the question key and the discussion id, so it does nothing until a discussion
        // has arrived.
        discussion?.let {
            presenter.updateBookmarkStatus(forumQuestion.key, it.id)
        }
    }

    /**
     * The font panel and the normal actions are mutually exclusive. Opening shows only the apply
     * item and disables the toolbar scroll flags, and closing reverses both.
     */
    private fun updateToolbarMenu(visible: Boolean) {
        fontMenuVisible = visible

        val toolbar: Toolbar? = this.toolbar
        // The toolbar may be unavailable, so the menu change is skipped in that case while the
        // flag is still recorded.
        if (toolbar != null) {
            toolbar.apply {
                menu.findItem(R.id.applyFontSize).isVisible = visible
                menu.findItem(R.id.addBookmark).isVisible = !visible
                menu.findItem(R.id.share).isVisible = !visible
                menu.findItem(R.id.more).isVisible = !visible
                if (visible) {
                    disableScrollFlags()
                } else {
                    enableScrollFlags()
                }
            }
        }
        // Re-lays out the app bar so the scroll-flag change takes effect.
        appBarLayout?.requestLayout()
    }

    private fun applyFontSize() {
        // Only this path calls commitFontSize; closing through back calls closeFontSizePanel
        // without it.
        fontSizeController?.commitFontSize()
        closeFontSizePanel()
    }

    private fun openDiscussions() {
        discussion?.let {
            Intent(this, DiscussionsActivity::class.java).run {
                putExtra("extra.DISCUSSION", it)
                startActivity(this)
            }
        }
    }

    /**
     * Maps star ratings to like statuses: 1 AWFUL, 2 DISLIKE, 4 LIKE, 5 HOT. A rating of 3, or any
     * other value, sends nothing. Example: 4 sends "LIKE" for the discussion id.
     */
    private fun sendRating(rating: Int) {
        discussion?.let { disc ->
            when (rating) {
                1 -> presenter.addDiscussionLikes(disc.id, "AWFUL")
                2 -> presenter.addDiscussionLikes(disc.id, "DISLIKE")
                4 -> presenter.addDiscussionLikes(disc.id, "LIKE")
                5 -> presenter.addDiscussionLikes(disc.id, "HOT")
            }
        }
    }

    private fun showMoreMenu() {
        // The popup is anchored to the view of the toolbar's more item and does nothing if that
        // view is not found. The item ids 1 to 4 are local to this popup and are matched in the
        // listener below.
        findViewById<View>(R.id.more)?.run {
            PopupMenuWrapper(context, this).apply {
                getMenu().run {
                    add(
                        Menu.NONE,
                        1,
                        Menu.NONE,
                        getString(R.string.context_menu_font_size)
                    )
                    add(
                        Menu.NONE,
                        2,
                        Menu.NONE,
                        getString(R.string.context_menu_rate_post)
                    )
                    // Delete and edit are always added but shown only for the question's author.
                    add(
                        Menu.NONE,
                        3,
                        Menu.NONE,
                        getString(R.string.context_menu_delete)
                    ).isVisible = ownQuestion
                    add(
                        Menu.NONE,
                        4,
                        Menu.NONE,
                        getString(R.string.context_menu_edit)
                    ).isVisible = ownQuestion
                }

                show()
                setMenuListener { menuItem ->
                    when (menuItem.itemId) {
                        2 -> {
                            showRatingDialog()
                        }
                        1 -> {
                            showFontSizePanel()
                        }
                        3 -> {
                            // The presenter deletes by id and answers through
                            // showDeletedForumQuestion, which broadcasts and finishes.
                            presenter.deleteForumQuestion(forumQuestion.id)
                        }
                        4 -> {
                            openEditActivity()
                        }

                    }
                }
            }
        }
    }

    private fun openEditActivity() {
        Intent(this, ForumQuestionAddEditActivity::class.java).run {
            putExtra("extra.FORUM_QUESTION", forumQuestion)
            startActivity(this)
            // Finishing after starting the editor means returning from it does not come back to
            // this screen.
            finish()
        }
    }

    private fun showFontSizePanel() {
        val toolbar = this.toolbar
        updateToolbarMenu(true)

        // A new panel is attached to the toolbar on each call; live font changes go to the web
        // view through showCurrentUserId.
        fontSizeController = FontSizeLayout(this).apply {
            attachTo(toolbar)
            setOnFontChangeListener { newFontSize ->
                showCurrentUserId(newFontSize)
            }
            getFontSize()
        }
    }

    private fun finishWithResult() {
        // Broadcasts the current question under the changed action so listening screens can
        // update; it is skipped when no question was ever loaded, but the activity always
        // finishes.
        if (::forumQuestion.isInitialized) Intent().apply {
            action = "action.FORUM_QUESTION_CHANGED"
            putExtra("extra.FORUM_QUESTION", forumQuestion)
            LocalBroadcastManager.getInstance(this@ForumQuestionActivity).sendBroadcast(this)
        }
        finish()
    }

    private fun closeFontSizePanel() {
        // Nulls the controller after detaching and before restoring the menu, so handleBack treats
        // the panel as closed.
        fontSizeController?.run {
            detachFrom(this@ForumQuestionActivity.toolbar)
            fontSizeController = null
        }
        updateToolbarMenu(false)
    }

    private fun handleBack() {
        // Back works in priority order. Example: with the sheet expanded and the font panel open,
        // the first press collapses the sheet, the second closes the panel, and the third
        // broadcasts and exits.
        when {
            sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            fontSizeController != null -> {
                closeFontSizePanel()
            }
            else -> {
                finishWithResult()
            }
        }
    }

    override fun showAuthorActions() {
        // Set after the presenter checks the author of the question; nothing here resets it to
        // false.
        ownQuestion = true
    }
}
