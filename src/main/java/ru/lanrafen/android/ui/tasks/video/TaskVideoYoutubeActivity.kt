/*
 * Shows one video task: its details, an embedded YouTube player, a likes panel in a bottom sheet,
 * bookmarking, sharing, rating and a link to its discussion. The task and video id come from the
 * launch intent or the saved state, and onResume asks the injected presenter for the bookmark
 * status and task info. The presenter answers through the TaskVideoView callbacks: showTask fills
 * the screen and starts the player, and showDiscussion stores the discussion that every like,
 * bookmark, rating and discussions action needs. When the video ends, the player listener asks the
 * presenter to validate the task.
 */
package ru.lanrafen.android.ui.tasks.video

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LikeAdapter
import ru.lanrafen.android.dialog.CongratulationsDialog
import ru.lanrafen.android.dialog.RatingDialog
import ru.lanrafen.android.achievements.AchievementsListView
import ru.lanrafen.android.extensions2.removeAchievementDialog
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.isOrientationLandscape
import ru.lanrafen.android.extensions2.isVisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.shareLinkViaIntent
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.core.getTeacherImage
import ru.lanrafen.android.core.getUnclearLikeItems
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.utils.glide.GlideOptions as ImageLoadOptions
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate")
class TaskVideoYoutubeActivity : BaseActivity(), TaskVideoView,
    YouTubePlayer.OnInitializedListener {

    /**
     * Injected through Koin. It is attached as the view's presenter in onResume and detached in
     * onDestroy, so results that arrive after destruction have no view to update.
     */
    private val presenter: TaskVideoPresenter by inject()
    /**
     * Assigned in setupBottomSheet during onCreate. The back handler, the click and scroll
     * listeners and the like picker all read it afterwards.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Read as task.id at the end of onCreate, so it must be assigned before then. In this class
     * only the restore path, showTask and showValidatedTask assign it.
     */
    private lateinit var task: Task
    /**
     * Stays null until showDiscussion runs. Until then the like, rating, bookmark and discussions
     * actions do nothing.
     */
    private var discussion: Discussion? = null
    /**
     * Stays empty until the intent, saved state or showTask sets it. onInitializationSuccess cues
     * whatever value it holds.
     */
    private var videoId = ""
    /**
     * Set only in onInitializationSuccess and released in onDestroy. While it is null, the
     * fullscreen switch on rotation is skipped.
     */
    private var player: YouTubePlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_youtube_video)
        setupToolbar(findViewById(ViewIds.toolbar))
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.toolbar_task)
        setupClickListeners()
        setupBottomSheet()
        setupScrollListener()
        setupLikesList()
        setupSwipeRefresh()
        // Runs last, so task must already be assigned by the time onCreate gets here.
        eventTracker.logContentTypeEvent("task_video", task.id)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // The flag is cleared before the requests, so later resumes skip them unless the flag is
        // set again.
        if (isReady) {
            isReady = false
            presenter.getBookmarkStatus(task.key)
            presenter.getTaskInfo(task)
        }
    }

    /**
     * With no saved state, the values come from the launch intent. After recreation, they come
     * from the bundle that viewState built.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            intent.extras?.let {
                task = it.getParcelableNotNull("extra.TASK")
                videoId = it.getStringExt("extra.VIDEO_ID")
            }
        } else with(savedInstanceState) {
            // Dialogs that the fragment manager recreates lose their lambda listeners, so both are
            // wired to the presenter again here.
            removeAchievementDialog()
            bindRatingFragment()
            bindCongratulationsFragment()
            // These keys must match the ones written in viewState.
            task = getParcelableNotNull("extra.TASK")
            videoId = getStringExt("extra.VIDEO_ID")
        }
    }

    /**
     * Landscape turns the player fullscreen and portrait turns it back. If the player can't take
     * the call, it is initialized again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            player?.setFullscreen(isOrientationLandscape())
        } catch (e: IllegalStateException) {
            // Плеер ещё не проинициализирован после поворота экрана
            initYoutubePlayer()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_task_video, menu)
        return true
    }

    /**
     * Detaches the view before releasing the player, so presenter results no longer reach this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
        player?.release()
    }

    /**
     * Returns true for every item, including ids not handled here. Home goes through
     * onBackPressed, so while the sheet is open it only collapses the sheet.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            // The bookmark is keyed by task.key plus the discussion id, so the menu item does
            // nothing until a discussion has arrived.
            R.id.addBookmark -> discussion?.let { presenter.updateBookmarkStatus(task.key, it.id) }
            R.id.share -> {
                logShareEvent()
                val link = getString(R.string.share_tasks_link, task.key)
                shareLinkViaIntent(link)
            }
            R.id.more -> showMoreMenu()
        }
        return true
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    /**
     * Uses the same two keys that the restore branch of onViewStateRestored reads.
     */
    override val viewState: Bundle get() = Bundle().apply {
        putParcelable("extra.TASK", task)
        putString("extra.VIDEO_ID", videoId)
    }

    override fun getRootView(): View? = findViewById<LinearLayout>(ViewIds.container)

    /**
     * Does not change any view. It only sends a local "action.TASK_CHANGED" broadcast to receivers
     * in this app.
     */
    override fun hideProgress() {
        Intent().apply {
            action = "action.TASK_CHANGED"
        }.also {
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }
    }

    /**
     * Replaces the stored task without rebinding the views or the player.
     */
    override fun showValidatedTask(task: Task) {
        this.task = task
    }

    override fun showTask(task: Task) {
        this.task = task
        this.videoId = task.videoLink
            .removePrefix("https://youtu.be/")
            .removePrefix("https://www.youtube.com/watch?v=")
        // videoId is set before the player starts, because the success callback cues the video
        // with it.
        bindTaskInfo()
        initYoutubePlayer()
    }

    override fun showAchievements(achievements: List<Achievement>, profileId: Int) {
        val view = findViewById<LinearLayout>(ViewIds.achievementContainer)
        AchievementsListView(this, view, profileId, { presenter.setAchievementReported(it) })
            .showAchievements(achievements)
    }

    /**
     * Continuing the dialog triggers an achievements request. The tag used here lets
     * bindCongratulationsFragment find the dialog again after recreation.
     */
    override fun showRewardDarkMatter(rewardDarkMatter: Int) {
        CongratulationsDialog
            .newInstance(-1, -1.0, rewardDarkMatter, getString(R.string.congratulations_title_video))
            .apply {
                show(supportFragmentManager, CongratulationsDialog::class.java.name)
                setOnContinueListener { presenter.getAchievements() }
            }
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    override fun showBookmarkAdded() {
        getRootView()?.showSuccessSnackbar(getString(R.string.bookmark_task_added))
    }

    override fun showBookmarkRemoved() {
        getRootView()?.showErrorSnackbar(getString(R.string.bookmark_task_removed))
    }

    /**
     * Hides the status icon. Because that icon is hidden, a tap on the like container then opens
     * the picker instead of removing a like.
     */
    override fun showNoLikesStatus() {
        findViewById<ImageView>(ViewIds.taskLikeStatus).gone()
        findViewById<ImageView>(ViewIds.labelLike).setBackgroundResource(R.drawable.ic_like_white)
    }

    @SuppressLint("SetTextI18n")
    override fun showLikesCount(likesCount: Int) {
        findViewById<ImageView>(ViewIds.taskLikeStatus).visible()
        findViewById<TextView>(ViewIds.taskLikesCount).text = likesCount.toString()
    }

    /**
     * Shows the status icon, then chooses icons by status. LIKE and HOT put the like icon on the
     * label, and every other known status puts the dislike icon there. LIKE and DISLIKE clear the
     * status icon's background, while the other statuses set their own drawable. An unknown status
     * hides the status icon again.
     */
    override fun showLikesStatus(status: String) {
        val imageViewId = ViewIds.taskLikeStatus
        findViewById<ImageView>(imageViewId).visible()
        when (status) {
            "LIKE" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_like)
                findViewById<ImageView>(imageViewId).setBackgroundResource(0)
            }
            "DISLIKE" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(imageViewId).setBackgroundResource(0)
            }
            "HOT" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_like)
                findViewById<ImageView>(imageViewId).setBackgroundResource(R.drawable.ic_hot)
            }
            "HARD" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(imageViewId).setBackgroundResource(R.drawable.ic_hard)
            }
            "EASY" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(imageViewId).setBackgroundResource(R.drawable.ic_easy)
            }
            "AWFUL" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(imageViewId).setBackgroundResource(R.drawable.ic_awful)
            }
            "BORING" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(imageViewId).setBackgroundResource(R.drawable.ic_boring)
            }
            "UNCLEAR" -> {
                findViewById<ImageView>(ViewIds.labelLike)
                    .setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(imageViewId).setBackgroundResource(R.drawable.ic_unclear)
            }
            else -> findViewById<ImageView>(imageViewId).gone()
        }
    }

    /**
     * Changes the icon of the addBookmark item that onCreateOptionsMenu inflated into the toolbar
     * menu.
     */
    override fun showBookmarkNotSet() {
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark)
            .icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark)
    }

    override fun showBookmarkSet() {
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark)
            .icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added)
    }

    /**
     * The presenter passes a comment count here, and it is written as plain digits.
     */
    override fun showUpdatedRating(commentsCount: Int) {
        findViewById<TextView>(ViewIds.taskCommentsCount).text = commentsCount.toString()
    }

    /**
     * Ютуб плеер вызывает этот метод при успешной инициализации.
     */
    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider,
        player: YouTubePlayer,
        wasRestored: Boolean
    ) {
        // Флаги управления полноэкранным режимом
        player.setFullscreenControlFlags(5)
        // Kept so that rotation can switch fullscreen and onDestroy can release the player.
        this.player = player
        player.setPlayerStateChangeListener(PlayerListener())
        // A restored player keeps its loaded video and position. Only a fresh player is cued,
        // which loads the video without starting playback.
        if (!wasRestored) {
            player.cueVideo(videoId)
        }
    }

    /**
     * Ютуб плеер вызывает этот метод при ошибке во время инициализации плеера
     */
    override fun onInitializationFailure(
        provider: YouTubePlayer.Provider,
        error: YouTubeInitializationResult
    ) {
        // If the root view is missing, the failure is not shown at all. A disabled YouTube service
        // gets its own message, and every other error gets the generic one.
        getRootView()?.run {
            when {
                error == YouTubeInitializationResult.SERVICE_DISABLED -> {
                    val message = getString(R.string.error_disabled_player_youtube)
                    showErrorSnackbar(message)
                }
                else -> {
                    val message = getString(R.string.error_player_youtube_init)
                    showErrorSnackbar(message)
                }
            }
        }
    }

    /**
     * When the likes sheet is expanded, back only collapses it. In any other state it leaves the
     * screen as usual.
     */
    private fun handleBackPress() {
        when (sheetBehavior.state) {
            BottomSheetBehavior.STATE_EXPANDED -> sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            else -> super.onBackPressed()
        }
    }

    private fun openDiscussions() {
        discussion?.let {
            val intent = Intent(this, DiscussionsActivity::class.java)
            intent.putExtra("extra.DISCUSSION", it)
            startActivity(intent, null)
        }
    }

    /**
     * Maps dialog stars to like statuses: 5 gives HOT, 4 gives LIKE, 2 gives DISLIKE and 1 gives
     * AWFUL. A rating of 3, any other value, or a missing discussion sends nothing.
     */
    private fun sendRating(selectedRating: Int) {
        discussion?.let {
            when (selectedRating) {
                5 -> presenter.addDiscussionLikes(it.id, "HOT")
                4 -> presenter.addDiscussionLikes(it.id, "LIKE")
                2 -> presenter.addDiscussionLikes(it.id, "DISLIKE")
                1 -> presenter.addDiscussionLikes(it.id, "AWFUL")
            }
        }
    }

    /**
     * The safe cast gives null when no dialog with this tag exists, so nothing happens then.
     */
    private fun bindCongratulationsFragment() {
        val dialog = supportFragmentManager
            .findFragmentByTag(CongratulationsDialog::class.java.name)
        (dialog as CongratulationsDialog?)?.setOnContinueListener { presenter.getAchievements() }
    }

    private fun bindRatingFragment() {
        val fragment = supportFragmentManager.findFragmentByTag(RatingDialog::class.java.name)
        (fragment as RatingDialog?)?.setListener { sendRating(it) }
    }

    private fun setupBottomSheet() {
        sheetBehavior = BottomSheetBehavior.from<LinearLayout>(findViewById(ViewIds.bottomSheetLikes))
        // Keeps the toolbar in step with the sheet: expanded shows a close icon and the likes
        // title, and collapsed shows the back arrow and an empty title. Other states leave the
        // toolbar as it is.
        sheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            @SuppressLint("SwitchIntDef")
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
                        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(R.string.toolbar_likes)
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
                        findViewById<TextView>(ViewIds.toolbarTitle).text = ""
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    private fun setupClickListeners() {
        // A visible status icon means a like is already set, so a tap removes it. Otherwise the
        // tap opens the collapsed sheet to choose a like.
        findViewById<LinearLayout>(ViewIds.labelLikeStatusContainer).setOnClickListener {
            when {
                findViewById<ImageView>(ViewIds.taskLikeStatus).isVisible() ->
                    discussion?.let { presenter.removeDiscussionLikes(it.id) }
                sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED ->
                    sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        findViewById<LinearLayout>(ViewIds.discussionsButton).setOnClickListener {
            openDiscussions()
        }
    }

    private fun setupLikesList() {
        val adapter = LikeAdapter()
        adapter.addLikeItems(getUnclearLikeItems())
        // Picking an item sends its status and collapses the sheet. With no discussion yet, the
        // sheet stays open and nothing is sent.
        adapter.setListener { likeItem ->
            discussion?.let {
                presenter.addDiscussionLikes(it.id, likeItem.status)
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
        findViewById<RecyclerView>(ViewIds.likesList).adapter = adapter
    }

    private fun setupScrollListener() {
        val nestedScrollView = findViewById<NestedScrollView>(ViewIds.scrollView)
        // Any scroll of the content collapses an expanded sheet.
        nestedScrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
                if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            })
    }

    private fun setupSwipeRefresh() {
        val swipeRefresh = findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
        swipeRefresh.setupSwipeRefreshLayout()
        // Refreshes by task.key, reading the task current at the moment of the swipe.
        swipeRefresh.setOnRefreshListener { presenter.refreshTaskInfo(task.key) }
    }

    @SuppressLint("SetTextI18n")
    private fun bindTaskInfo() {
        with(task) {
            findViewById<TextView>(ViewIds.taskTitle).text = title
            findViewById<TextView>(ViewIds.taskCondition).text = condition
            findViewById<TextView>(ViewIds.questTitle).text = quest.title
            // For example, level 3 and lesson 2 give "3 <level text>, 2 <lesson text>" with the
            // localized words.
            findViewById<TextView>(ViewIds.questLevelLecture).text = String.format(
                Locale.getDefault(), "%d %s, %d %s", quest.level, getString(R.string.level),
                quest.lesson, getString(R.string.lesson)
            )
            Glide.with(this@TaskVideoYoutubeActivity)
                .load(getTeacherImage(teacher, false))
                .apply(ImageLoadOptions.getCircleCropOptions())
                .into(findViewById<ImageView>(ViewIds.teacherAvatar))
        }
    }

    /**
     * Looks up the player fragment in the layout and starts it with this activity as the listener.
     * An IllegalStateException is only printed, so in that case no callback follows.
     */
    private fun initYoutubePlayer() {
        try {
            (supportFragmentManager
                .findFragmentById(R.id.youtubeFragment) as YouTubePlayerSupportFragment)
                .initialize(getString(R.string.youtube_api_key), this@TaskVideoYoutubeActivity)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    private fun showMoreMenu() {
        val button = findViewById<View>(R.id.more)
        button?.run {
            // Item ids 1 and 2 exist only in this popup and match the branches in the listener
            // below.
            val menu = PopupMenuWrapper(button.context, button)
            menu.getMenu().apply {
                add(Menu.NONE, 1, Menu.NONE, getString(R.string.context_menu_rate_task))
                add(Menu.NONE, 2, Menu.NONE, getString(R.string.context_menu_task_discussion))
            }
            menu.show()
            menu.setMenuListener {
                when (it.itemId) {
                    1 -> showRatingDialog()
                    2 -> openDiscussions()
                }
            }
        }
    }

    private fun showRatingDialog() {
        RatingDialog.newInstance(
            title = getString(R.string.dialog_rating_task_title),
            message = getString(R.string.dialog_rating_task_message)
        ).apply {
            // The listener is attached here, and bindRatingFragment attaches it again by this tag
            // after recreation.
            setListener { sendRating(it) }
            show(supportFragmentManager, RatingDialog::class.java.name)
        }
    }

    private fun logShareEvent() = eventTracker.logTypedMethodEvent(task.id, "task_video", "unknown")

    /**
     * Of all the player state events, only the end of the video and errors are acted on.
     */
    private inner class PlayerListener : YouTubePlayer.PlayerStateChangeListener {

        override fun onLoading() {}

        override fun onLoaded(videoId: String) {}

        override fun onAdStarted() {}

        override fun onVideoStarted() {}

        override fun onVideoEnded() {
            // Reaching the end of the video is what asks the presenter to validate the task.
            presenter.validateTask(task)
        }

        override fun onError(reason: YouTubePlayer.ErrorReason) {
            getRootView()?.showErrorSnackbar(getString(R.string.error_player_youtube))
        }
    }
}
