/*
 * Shows one community post: the activity takes a Post from its launch extras or saved state, binds
 * its header fields and content into a web view, and hands loading, group membership, voting and
 * bookmarking to an injected PostPresenter, which answers through the PostView methods. onResume
 * attaches the activity to the presenter and either runs the first full load or only refreshes the
 * comment count; onDestroy detaches it. A bottom sheet lists the vote options, and a font-size
 * panel can take the place of the toolbar actions for a while. handleBack closes the sheet first,
 * then the panel, before leaving the screen. The discussion delivered by the presenter is shared
 * state: voting, bookmarking and opening comments all do nothing until it arrives.
 */
package ru.lanrafen.android.ui.community.posts.post

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.actvitiy_post.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LikeAdapter
import ru.lanrafen.android.dialog.RatingDialog
import ru.lanrafen.android.fontsize.FontSizeLayout
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.isVisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.shareLinkViaIntent
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.core.getOffTopicLikeItems
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.groups.GroupMember
import ru.lanrafen.android.domain.entity.groups.MeGroup
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.utils.glide.GlideOptions as ImageLoadOptions
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import java.util.Locale

class PostActivity : BaseActivity(), PostView {

    /**
     * Resolved lazily by Koin; it holds this view from each onResume until onDestroy clears it.
     */
    private val presenter: PostPresenter by inject()

    /**
     * Assigned in setupBottomSheet during onCreate; handleBack, the likes click handler and the
     * web view scroll callback all read it.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>
    /**
     * Non-null exactly while a panel is attached to the toolbar, and handleBack relies on that to
     * decide whether back closes the panel.
     */
    private var fontSizePanel: FontSizeLayout? = null

    /**
     * Mirrors whether the panel is open and is saved in viewState, so onCreateOptionsMenu can
     * reopen the panel after the activity is recreated.
     */
    private var showFontSizeView = false
    /**
     * Must be assigned by onViewStateRestored or showPost before bindPost reads it in onCreate;
     * otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var post: Post
    /**
     * Stays null until the presenter calls showDiscussion.
     */
    private var discussion: Discussion? = null


    override fun getRootView(): View? {
        return llRoot
    }

    /**
     * With no saved state the post comes from the launch intent, and if that intent has no extras
     * the post stays unassigned. With saved state the post and the panel flag come from the
     * bundle, and any RatingDialog restored by the fragment manager gets its listener set again so
     * its rating reaches this instance's ratePost.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        when (savedInstanceState) {
            null -> {
                val extras = intent.extras
                if (extras != null) {
                    post = extras.getParcelableNotNull("extra.POST")
                }
            }
            else -> {
                restoreRatingListener()
                post = savedInstanceState.getParcelableNotNull("extra.POST")
                showFontSizeView = savedInstanceState.getBoolean("extra.SHOW_FONT_SIZE_VIEW")
            }
        }
    }

    /**
     * The keys must match the ones read in onViewStateRestored.
     */
    override val viewState: Bundle get() {
        return Bundle().apply {
            putParcelable("extra.POST", post)
            putBoolean("extra.SHOW_FONT_SIZE_VIEW", showFontSizeView)
        }
    }

    /**
     * setContentView must come first because the synthetic view accessors used below look views up
     * in this layout. bindPost registers a scroll callback that reads sheetBehavior, which is only
     * assigned by the following setupBottomSheet call.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actvitiy_post)
        setupToolbar(toolbar)
        bindPost()
        setupBottomSheet()
        setupLikesList()
        setupClickListeners()
        eventTracker.logContentTypeEvent("post", post.id)
    }

    /**
     * Routed through handleBack so that an open sheet or font panel is closed before the screen is
     * left.
     */
    override fun onBackPressed() {
        handleBack()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_post, menu)
        // The panel is reopened only after inflation, because updateToolbarMenu looks up items
        // from R.menu.menu_post.
        if (showFontSizeView) showFontSizePanel()
        return true
    }

    /**
     * Every branch, including unknown ids, returns true, so the superclass handler is never
     * called.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            handleBack()
            true
        }
        R.id.share -> {
            sharePost()
            true
        }
        R.id.addBookmark -> {
            bookmarkPost()
            true
        }
        R.id.more -> {
            showMoreMenu()
            true
        }
        R.id.applyFontSize -> {
            applyFontSize()
            true
        }
        else -> true
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // The full load of post, discussion, bookmark status and saved presenter state runs only
        // on a resume that finds isReady set. Other resumes only re-request the comment count, and
        // only once a discussion is known.
        if (isReady) {
            isReady = false // Поставили відмітку, щоб дані більше НЕ завантажували
            presenter.getPost(post.key)
            presenter.getDiscussion(post.id)
            presenter.getBookmarkStatus(post.key)
            presenter.restoreState()
        } else {
            discussion?.let { presenter.getCommentsCount(it.id) }
        }
    }

    /**
     * Membership is requested only while the group has no meGroupInfo; showMemberAdded fills that
     * field, so later taps send nothing.
     */
    private fun joinGroup() {
        val group = post.originalGroupInfo
        if (group.meGroupInfo == null) {
            presenter.addMemberToGroup(group.key)
        }
    }


    private fun sharePost() {
        // Logs the share, then shares a link made from a fixed base address, the posts path and
        // the post key.
        eventTracker.logTypedMethodEvent(post.id, "post", "unknown")
        shareLinkViaIntent("https://community.example/" + "groups/posts/" + post.key)
    }

    private fun showMoreMenu() {
        // The popup is anchored to the toolbar's more action view, and nothing is shown if that
        // view is not found. The added item ids 1 and 2 are what the listener below maps to the
        // font panel and the rating dialog.
        findViewById<View>(R.id.more)?.let {
            val popupMenu = PopupMenuWrapper(it.context, it)
            popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.context_menu_font_size))
            popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.context_menu_rate_post))
            popupMenu.show()
            popupMenu.setMenuListener {
                when (it.itemId) {
                    1 -> showFontSizePanel()
                    2 -> showRatingDialog()
                }
            }
        }
    }

    private fun showFontSizePanel() {
        // Switches the toolbar actions first, then attaches a new panel whose reported sizes are
        // previewed through showPosition.
        updateToolbarMenu(true)
        fontSizePanel = FontSizeLayout(this).apply {
            attachTo(toolbar)
            setOnFontChangeListener { showPosition(it) }
            getFontSize()
        }
    }

    private fun showRatingDialog() {
        // The dialog's tag is its class name, which restoreRatingListener uses to find it again
        // after recreation.
        RatingDialog.newInstance(
            getString(R.string.dialog_rating_post_title),
            getString(R.string.dialog_rating_post_message)
        ).apply {
            setListener { ratePost(it) }
            show(supportFragmentManager, RatingDialog::class.java.name)
        }
    }

    private fun ratePost(rating: Int) {
        // Maps the star rating to a vote status: 1 to AWFUL, 2 to DISLIKE, 4 to LIKE and 5 to HOT.
        // Any other value, for example 3, sends nothing, and nothing is sent at all before the
        // discussion is known.
        discussion?.let {
            when (rating) {
                1 -> presenter.addDiscussionLikes(it.id, "AWFUL")
                2 -> presenter.addDiscussionLikes(it.id, "DISLIKE")
                4 -> presenter.addDiscussionLikes(it.id, "LIKE")
                5 -> presenter.addDiscussionLikes(it.id, "HOT")
                else -> {
                }
            }
        }
    }

    private fun closeFontSizePanel() {
        // Detaches before clearing the reference, then updateToolbarMenu restores the normal
        // actions and resets showFontSizeView.
        fontSizePanel?.detachFrom(toolbar)
        fontSizePanel = null
        updateToolbarMenu(false)
    }

    private fun applyFontSize() {
        // The size is committed only here; closing the panel with back goes straight to
        // closeFontSizePanel and commits nothing.
        fontSizePanel?.commitFontSize()
        closeFontSizePanel()
    }

    private fun handleBack() {
        // Priority order: an expanded vote sheet is collapsed first, then an open font panel is
        // closed, and only otherwise does default back handling run.
        when {
            sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED ->
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            fontSizePanel != null -> closeFontSizePanel()
            else -> super.onBackPressed()
        }
    }

    private fun updateToolbarMenu(showFontSizePanel: Boolean) {
        // The apply action is visible exactly when bookmark, share and more are hidden; if the
        // toolbar is null, only the flag changes.
        this.showFontSizeView = showFontSizePanel
        toolbar?.let {
            val toolbarMenu = it.menu
            toolbarMenu.findItem(R.id.applyFontSize).isVisible = showFontSizePanel
            toolbarMenu.findItem(R.id.addBookmark).isVisible = !showFontSizePanel
            toolbarMenu.findItem(R.id.share).isVisible = !showFontSizePanel
            toolbarMenu.findItem(R.id.more).isVisible = !showFontSizePanel
        }
    }

    private fun openDiscussions() {
        // Does nothing until a discussion has loaded; the current post is stored on eventTracker
        // before DiscussionsActivity starts with the discussion as an extra.
        discussion?.let { d ->
            eventTracker.currentPost = post
            Intent(this, DiscussionsActivity::class.java).also {
                it.putExtra("extra.DISCUSSION", d)
                startActivity(it, null)
            }
        }
    }

    private fun bindPost() {
        postTitle.text = post.title
        postDisplayName.text = post.authorInfo.displayName

        // Example: level 5 with city Oslo gives "5 <level text>, Oslo"; with an empty city the
        // text is "5 <level text>" with no comma part.
        if (post.authorInfo.city.isNotEmpty()) {
            postCityLevel.text = String.format(
                Locale.getDefault(),
                "%d %s, %s",
                post.authorInfo.level,
                getString(R.string.level),
                post.authorInfo.city
            )
        } else {
            postCityLevel.text = String.format(
                Locale.getDefault(),
                "%d %s",
                post.authorInfo.level,
                getString(R.string.level)
            )
        }

        groupTitle.text = String.format(
            Locale.getDefault(),
            "%s %s",
            getString(R.string.post_from_group),
            post.originalGroupInfo.title
        )

        groupUsersCount.text = String.format(
            Locale.getDefault(),
            "%d %s",
            post.originalGroupInfo.usersCount,
            getString(R.string.group_users)
        )

        showPost(post)

        webView.apply {
            // Keeps the web view's top offset equal to the app bar height plus the app bar's
            // current translationY.
            viewTreeObserver.addOnGlobalLayoutListener {
                setTop(appBarLayout.height + appBarLayout.translationY.toInt())
            }
            // t is the vertical scroll offset that the web view reports.
            setOnScrollChangedCallback { t ->
                //закриваємо панель при скролінгу статті
                if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
                // Past the app bar height, the scroll is forwarded to the web view's coordinator
                // behavior as a vertical nested pre-scroll of t pixels.
                if (t > appBarLayout.height) {
                    (webView.layoutParams as CoordinatorLayout.LayoutParams).behavior
                        ?.onNestedPreScroll(webView.parent as CoordinatorLayout, webView, webView, 0, t, IntArray(0), 0)
                }
                // While the view still sits below the top of the coordinator, its own scroll
                // position is reset to zero.
                if (t != 0 && webView.top != 0) scrollTo(0, 0)
            }
            setSpecificScroll(true)
            // Content is shown as soon as the page starts loading, and cancelRequests runs when it
            // finishes.
            setOnPageStartedListener { showContent() }
            setOnPageFinishedListener { cancelRequests() }
        }

        groupMemberStatus.setOnClickListener { joinGroup() }

        when {
            // The avatar is loaded only for a non-empty URL; otherwise the image view keeps what
            // the layout gives it.
            post.authorInfo.pictureUrl.isNotEmpty() -> Glide.with(this)
                .load(post.authorInfo.pictureUrl)
                .apply(ImageLoadOptions.getCircleCropWithPlaceholder())
                .into(ivAuthorAvatar)
        }
    }

    /**
     * The presenter also calls this with fresh data, so it replaces the stored post, reloads the
     * content and styles the membership button as member or join.
     */
    override fun showPost(post: Post) {
        this.post = post
        webView.loadContent(post.content)
        if (post.originalGroupInfo.isGroupMember()) {
            groupMemberStatus.text = getString(R.string.member)
            groupMemberStatus.setBackgroundResource(R.drawable.bg_group_member)
            groupMemberStatus.setTextColor(ContextCompat.getColor(this, R.color.group_member_text))
        } else {
            groupMemberStatus.text = getString(R.string.join)
            groupMemberStatus.setBackgroundResource(R.drawable.bg_group_add)
            groupMemberStatus.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    /**
     * Updates the button without a reload and records the new membership in the post, so joinGroup
     * stops sending requests, then broadcasts the change.
     */
    override fun showMemberAdded(groupMember: GroupMember) {
        groupMemberStatus.text = getString(R.string.member)
        groupMemberStatus.setBackgroundResource(R.drawable.bg_group_member)
        groupMemberStatus.setTextColor(ContextCompat.getColor(this, R.color.group_member_text))
        post.originalGroupInfo.meGroupInfo = MeGroup(groupMember.id, groupMember.status)
        notifyGroupMemberChanged()
    }

    override fun showCommentsAndLikes(commentsCount: Int, likesCount: Int) {
        // Only logs the read event with the counts; nothing on screen changes.
        eventTracker.logArticleRead(post.key, post.title, commentsCount, likesCount)
    }

    override fun showBookmarked() {
        toolbar.menu.findItem(R.id.addBookmark).icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added)
    }

    override fun showNotBookmarked() {
        toolbar.menu.findItem(R.id.addBookmark).icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark)
    }

    override fun showPosition(value: Int) {
        webView.setTextSize(value)
    }

    /**
     * Positive statuses (LIKE, HOT, OSCAR) use the like icon and the others the dislike icon. The
     * status view shows an extra badge for every known status except plain LIKE and DISLIKE, where
     * background 0 clears it. Unknown statuses hide the view, and the likes click handler then
     * treats that as no vote.
     */
    override fun showLikesStatus(status: String) {
        postLikeStatus.let {
            it.visible()
            when (status) {
                "LIKE" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_like)
                    it.setBackgroundResource(0)
                }
                "HOT" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_like)
                    it.setBackgroundResource(R.drawable.ic_hot)
                }
                "OSCAR" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_like)
                    it.setBackgroundResource(R.drawable.ic_oscar)
                }
                "DISLIKE" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(0)
                }
                "DIRTY" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(R.drawable.ic_dirty)
                }
                "OUTDATED" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(R.drawable.ic_outdated)
                }
                "OFFTOPIC" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(R.drawable.ic_offtopic)
                }
                "SPAM" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(R.drawable.ic_spam)
                }
                "FOUL" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(R.drawable.ic_foul)
                }
                "FAKE" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(R.drawable.ic_fake)
                }
                "ABUSE" -> {
                    tvLike?.setBackgroundResource(R.drawable.ic_dislike)
                    it.setBackgroundResource(R.drawable.ic_abuse)
                }
                else -> {
                    it.gone() // остальные статусы
                }
            }
        }
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    override fun showLikesCount(likesCount: Int) {
        // Making postLikeStatus visible also means the next tap on likes removes the vote instead
        // of opening the sheet.
        postLikeStatus.visible()
        postLikesCount.text = likesCount.toString()
    }

    override fun showLikesEmpty() {
        // Hiding the status view switches the likes tap back to opening the vote sheet.
        postLikeStatus.gone()
        tvLike.setBackgroundResource(R.drawable.ic_like_white)
    }

    override fun showBookmarkSaved() {
        getRootView()?.showSuccessSnackbar(getString(R.string.bookmark_post_added))
    }

    override fun showBookmarkRemoved() {
        // Removal is reported with the error-styled snackbar.
        getRootView()?.showErrorSnackbar((getString(R.string.bookmark_post_removed)))
    }

    override fun showCommentsCount(commentsCount: Int) {
        postCommentsCount?.text = commentsCount.toString()
        tvComment?.setBackgroundResource(R.drawable.ic_comment_white)
    }

    private fun setupClickListeners() {
        // The visibility of postLikeStatus serves as the record of whether the current user has
        // already voted.
        likes.setOnClickListener {
            // Если голос уже стоит, клик снимает его
            if (postLikeStatus.isVisible()) {
                discussion?.let {
                    presenter.removeDiscussionLikes(it.id)
                }
            }
            // Иначе открываем панель выбора голоса
            else {
                with(sheetBehavior) {
                    // The sheet is expanded only from collapsed or hidden, and the bottom bar is
                    // hidden while it is open; bottomSheetCallback shows the bar again when the
                    // sheet closes.
                    if (state == BottomSheetBehavior.STATE_COLLAPSED || state == BottomSheetBehavior.STATE_HIDDEN) {
                        state = BottomSheetBehavior.STATE_EXPANDED // 3
                        postBottomView.gone()
                    }
                }
            }
        }

        comments.setOnClickListener { openDiscussions() }
    }

    private fun setupBottomSheet() {
        sheetBehavior = BottomSheetBehavior.from(bottomSheetLikes)
        // Because the callback is on the behavior, the toolbar follows every state change,
        // including ones made by dragging the sheet.
        sheetBehavior.addBottomSheetCallback(bottomSheetCallback)
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        @SuppressLint("SwitchIntDef")
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                // Если область открыта
                BottomSheetBehavior.STATE_EXPANDED -> {
                    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                    toolbarTitle.text = getString(R.string.toolbar_likes)
                }
                // Если область закрыта
                BottomSheetBehavior.STATE_COLLAPSED,
                BottomSheetBehavior.STATE_HIDDEN -> {
                    supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
                    toolbarTitle.text = ""
                    postBottomView.visible()
                }
            }
        }
    }

    private fun setupLikesList() {
        // Picking an item sends its status as the vote and collapses the sheet, but only once a
        // discussion exists; before that the sheet stays open and nothing is sent.
        rvLikes.adapter = LikeAdapter().apply {
            addLikeItems(getOffTopicLikeItems())
            setListener { likeItem ->
                discussion?.let {
                    presenter.addDiscussionLikes(it.id, likeItem.status)
                    sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }
    }

    private fun bookmarkPost() {
        // Needs both the post key and the discussion id, so bookmarking does nothing until the
        // discussion has loaded.
        discussion?.let {
            presenter.updateBookmarkStatus(key = post.key, id = it.id)
        }
    }

    private fun restoreRatingListener() {
        supportFragmentManager.findFragmentByTag(RatingDialog::class.java.name)?.let {
            (it as RatingDialog).setListener { ratePost(it) }
        }
    }

    private fun notifyGroupMemberChanged() {
        // Receivers registered with LocalBroadcastManager for this action get the group key under
        // extra.GROUP_KID.
        val groupKid = post.originalGroupInfo.key
        Intent().also {
            it.action = "action.GROUP_MEMBER_STATUS_CHANGED"
            it.putExtra("extra.GROUP_KID", groupKid)
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }
    }
}
