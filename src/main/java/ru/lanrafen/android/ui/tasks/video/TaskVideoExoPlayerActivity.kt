/*
 * Plays a task's video with ExoPlayer and shows the task's details, likes, bookmark and rating
 * controls, acting as the view that TaskVideoPresenter drives. The presenter pushes data in
 * through the show* callbacks, which store the task and discussion here, and user actions go back
 * to the presenter, most of them only once a discussion has arrived. The player is built in
 * initPlayer, released in onPause after its window and position are saved, and rebuilt in
 * onResume; the same values go into viewState and are read back in onViewStateRestored. Playback
 * reaching its end asks the presenter to validate the task. A bottom sheet of like options opens
 * from the likes row and is collapsed by back, by scrolling or by picking an item.
 */
package ru.lanrafen.android.ui.tasks.video

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.hitechrush.jaxarush.R

import java.util.Locale

import kotlinx.android.synthetic.main.activity_task_exoplayer_video.*
import org.koin.android.ext.android.inject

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
import ru.lanrafen.android.utils.glide.GlideOptions as GlideUtils
import ru.lanrafen.android.popupmenu.PopupMenuWrapper

class TaskVideoExoPlayerActivity : BaseActivity(), TaskVideoView {

    private val presenter: TaskVideoPresenter by inject()
    /**
     * Null while paused: onPause releases the player and clears this, and initPlayer builds a
     * fresh one, so every use goes through a null-safe call.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>
    private lateinit var task: Task
    /**
     * Link handed to initPlayer; it is kept so the player can be rebuilt after onPause or a failed
     * view move on rotation.
     */
    private var videoId = ""
    /**
     * Stays null until the presenter calls showDiscussion, and until then the bookmark, like,
     * rating and discussions actions do nothing.
     */
    private var discussion: Discussion? = null

    /**
     * Saved playback window and position, filled in onPause and by state restore and applied by
     * restorePlaybackPosition when a new player is built.
     */
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    /**
     * Set only when onPause has released a player, so onResume knows to build a new one rather
     * than resume the old one.
     */
    private var playerReleased = false

    /**
     * Called by the presenter with a loaded task: fills the views and starts a new player for the
     * task's video link.
     */
    override fun showTask(task: Task) {
        this.task = task
        this.videoId = task.videoLink
        showTask()
        initPlayer(videoId)
    }

    override fun getRootView() = llTaskVideoRoot

    /**
     * Only replaces the stored task, so later actions use the validated copy without redrawing the
     * screen.
     */
    override fun showValidatedTask(task: Task) {
        this.task = task
    }

    override fun showUpdatedRating(commentsCount: Int) {
        taskCommentsCount.text = commentsCount.toString()
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    override fun showLikesCount(likesCount: Int) {
        taskLikeStatus.visible()
        taskLikesCount.text = likesCount.toString()
    }

    /**
     * The first icon shows like or dislike and the second the specific reaction; LIKE and DISLIKE
     * clear the second with resource 0 but leave it visible. That visibility matters, because the
     * likes row's click listener removes the likes whenever taskLikeStatus is visible. An unknown
     * status hides it and leaves the first icon as it was.
     */
    override fun showLikesStatus(status: String) {
        taskLikeStatus.visible()
        when (status) {
            "LIKE" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_like)
                taskLikeStatus.setBackgroundResource(0)
            }
            "DISLIKE" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_dislike)
                taskLikeStatus.setBackgroundResource(0)
            }
            "AWFUL" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_dislike)
                taskLikeStatus.setBackgroundResource(R.drawable.ic_awful)
            }
            "BORING" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_dislike)
                taskLikeStatus.setBackgroundResource(R.drawable.ic_boring)
            }
            "UNCLEAR" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_dislike)
                taskLikeStatus.setBackgroundResource(R.drawable.ic_unclear)
            }
            "HOT" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_like)
                taskLikeStatus.setBackgroundResource(R.drawable.ic_hot)
            }
            "EASY" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_dislike)
                taskLikeStatus.setBackgroundResource(R.drawable.ic_easy)
            }
            "HARD" -> {
                ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_dislike)
                taskLikeStatus.setBackgroundResource(R.drawable.ic_hard)
            }
            else -> taskLikeStatus.gone()
        }
    }

    /**
     * Hiding taskLikeStatus makes the next tap on the likes row open the sheet instead of removing
     * a like.
     */
    override fun showNoLikesStatus() {
        taskLikeStatus.gone()
        ivTaskDislikeStatus.setBackgroundResource(R.drawable.ic_like_white)
    }

    override fun showBookmarkAdded() {
        getRootView()?.let { it.showSuccessSnackbar(getString(R.string.bookmark_task_added)) }
    }

    override fun showBookmarkRemoved() {
        getRootView()?.let { it.showErrorSnackbar(getString(R.string.bookmark_task_removed)) }
    }

    override fun showBookmarkSet() {
        toolbar.menu
            .findItem(R.id.addBookmark)
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added))
    }

    override fun showBookmarkNotSet() {
        toolbar.menu
            .findItem(R.id.addBookmark)
            .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bookmark))
    }

    /**
     * Pressing continue in the dialog fetches achievements, which then arrive through
     * showAchievements.
     */
    override fun showRewardDarkMatter(rewardDarkMatter: Int) {
        val dialog = CongratulationsDialog.newInstance(
            -1,
            -1.0,
            rewardDarkMatter,
            getString(R.string.congratulations_title_video)
        )
        dialog.show(supportFragmentManager, CongratulationsDialog::class.java.name)
        dialog.setOnContinueListener {
            presenter.getAchievements()
        }
    }

    override fun showAchievements(achievements: List<Achievement>, profileId: Int) {
        // Each achievement the list view reports is passed on to the presenter to be marked as
        // reported.
        AchievementsListView(this, achievementContainer, profileId) {
            presenter.setAchievementReported(it)
        }.showAchievements(achievements)
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    /**
     * Moves the one video view between the landscape and portrait containers without rebuilding
     * the player, so playback continues. The shutter is shown only in landscape.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        try {
            (videoView.parent as ViewGroup).removeView(videoView)

            if (isOrientationLandscape) {
                (playerParent as AspectRatioFrameLayout).addView(
                    videoView,
                    ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                )
                exoShutter.visible()
            } else {
                (notPlayerParent as AspectRatioFrameLayout).addView(
                    videoView,
                    ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                )
                exoShutter.gone()
            }
        } catch (ise: IllegalStateException) {
            initPlayer(videoId)
        }
    }

    /**
     * The setup calls run before any data arrives; their listeners read sheetBehavior, which is
     * assigned in setupBottomSheet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_exoplayer_video)
        setupToolbar(toolbar)
        toolbarTitle.text = getString(R.string.toolbar_task)

        setupClickListeners()
        setupBottomSheet()
        setupScrollListener()
        setupLikesList()
        setupSwipeRefresh()

        // Open task screen logging
        eventTracker
            .logContentTypeEvent("task_video", task.id)

        // Setup video display
        playerParent.setAspectRatio(16f / 9f)
        // Both containers keep a 16:9 frame, so the video keeps its shape in either orientation.
        notPlayerParent.setAspectRatio(16f / 9f)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_task_video, menu)
        return true
    }

    /**
     * Detaching the view keeps presenter results from reaching a destroyed screen; the player is
     * usually already null here because onPause released it.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
        player?.stop()
    }

    /**
     * Always returns true, whichever item was picked.
     */
    override fun onOptionsItemSelected(item: MenuItem) = true.apply {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.more -> showTaskMenu()
            R.id.share -> {
                logShare()
                val shareUrl = getString(R.string.share_tasks_link, task.key)
                shareLinkViaIntent(shareUrl)
            }
            // Bookmarking needs the discussion id, so before showDiscussion the tap does nothing.
            R.id.addBookmark -> discussion
                ?.let { presenter.updateBookmarkStatus(task.key, it.id) }
        }
    }

    /**
     * The position is clamped at 0 so a negative value is never saved; the release frees the
     * decoder while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()
        player?.let {
            resumeWindow = it.currentWindowIndex
            resumePosition = Math.max(0L, it.contentPosition)
            it.release()
            player = null
            playerReleased = true
        }
    }

    /**
     * The view is attached before the requests so their results can be delivered to it.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)

        // Clearing isReady here means the bookmark and task requests are sent once until the flag
        // is set again.
        if (isReady) {
            isReady = false
            presenter.run {
                getBookmarkStatus(task.key)
                getTaskInfo(task)
            }
        }
        // After a release the player is rebuilt, and initPlayer seeks to the saved position;
        // otherwise the existing player just continues.
        if (playerReleased) {
            playerReleased = false
            initPlayer(videoId)
        } else {
            player?.play()
        }
    }

    /**
     * On recreation the fragment manager restores the rating and congratulations dialogs but not
     * their listeners, so they are bound again here. The keys match those written by viewState. On
     * a first start, task and link come from the intent extras and the resume values stay 0.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            removeAchievementDialog()
            bindRatingDialog()
            bindCongratulationsDialog()
            task = it.getParcelableNotNull("extra.TASK")
            videoId = it.getStringExt("extra.VIDEO_ID")
            resumeWindow = it.getInt("extra.RESUME_WINDOW")
            resumePosition = it.getLong("extra.RESUME_POSITION")
        } ?: run {
            intent.extras?.let {
                task = it.getParcelableNotNull("extra.TASK")
                videoId = it.getStringExt("extra.VIDEO_ID")
            }
        }
    }

    /**
     * Any key changed here must be changed in onViewStateRestored as well, or restored values come
     * back empty.
     */
    override val viewState get() = Bundle().apply {
        putParcelable("extra.TASK", task)
        putString("extra.VIDEO_ID", videoId)
        putInt("extra.RESUME_WINDOW", resumeWindow)
        putLong("extra.RESUME_POSITION", resumePosition)
    }

    /**
     * Sends a local broadcast with action "action.TASK_CHANGED", which reaches receivers
     * registered for that action in this process; no view is hidden here.
     */
    override fun hideProgress() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent().apply {
            action = "action.TASK_CHANGED"
        })
    }

    /**
     * Only a fully expanded sheet is collapsed; in any other state back goes to the default
     * handling.
     */
    private fun handleBackPress() {
        when {
            sheetBehavior.state != STATE_EXPANDED -> super.onBackPressed()
            else -> sheetBehavior.state = STATE_COLLAPSED
        }
    }

    /**
     * Each call builds a new player and attaches it to the video view. The saved position is
     * applied after prepare, and playback starts as soon as the player is ready.
     */
    private fun initPlayer(videoLink: String) {
        player = SimpleExoPlayer.Builder(this).build()
        videoView.player = player
        player?.run {
            setMediaItem(MediaItem.fromUri(videoLink))
            prepare()
            restorePlaybackPosition(this)
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        // A video watched to its end asks the presenter to validate the task,
                        // which may bring back showValidatedTask.
                        Player.STATE_ENDED -> {
                            presenter.validateTask(task)
                        }
                        // The progress bar is hidden at the first ready state and is not shown
                        // again by this listener.
                        Player.STATE_READY -> {
                            progressBar.gone()
                        }
                    }
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    getRootView()?.let {
                        it.showErrorSnackbar(getString(R.string.exoplayer_error))
                    }
                }
            })
        }
    }

    /**
     * A visible reaction icon means a status is shown, so a tap removes the likes; otherwise a tap
     * opens the collapsed sheet. When the sheet is already open, the tap does nothing.
     */
    private fun setupClickListeners() {
        llLikes.setOnClickListener {
            when {
                taskLikeStatus.isVisible() -> discussion
                    ?.let { presenter.removeDiscussionLikes(it.id) }
                sheetBehavior.state == STATE_COLLAPSED -> sheetBehavior.state = STATE_EXPANDED
            }
        }
        llReviews.setOnClickListener {
            launchDiscussionsScreen()
        }
    }

    /**
     * Changes in the sheet's state switch the toolbar between a close icon with the likes title
     * and a back arrow with no title.
     */
    private fun setupBottomSheet() {
        sheetBehavior = BottomSheetBehavior.from(bottomSheetLikes)

        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            @SuppressLint("SwitchIntDef")
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    STATE_EXPANDED -> {
                        supportActionBar?.setIcon(R.drawable.ic_close)
                        toolbarTitle.text = getString(R.string.toolbar_likes)
                    }
                    STATE_COLLAPSED -> {
                        supportActionBar?.setIcon(R.drawable.ic_arrow_back)
                        toolbarTitle.text = ""
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })
    }

    /**
     * Opens the discussions screen with the loaded discussion; does nothing before showDiscussion.
     */
    private fun launchDiscussionsScreen() {
        discussion?.let { discussion ->
            val intent = Intent(this, DiscussionsActivity::class.java)
            intent.putExtra("extra.DISCUSSION", discussion)
            startActivity(intent, null)
        }
    }

    private fun logShare() {
        eventTracker
            .logTypedMethodEvent(task.id, "task_video", "unknown")
    }

    /**
     * Any scroll of the content collapses an expanded sheet.
     */
    private fun setupScrollListener() {
        nsvTaskVideo.setOnScrollChangeListener(NestedScrollView
            .OnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
                if (sheetBehavior.state == STATE_EXPANDED) {
                    sheetBehavior.state = STATE_COLLAPSED
                }
            }
        )
    }

    /**
     * Picking a like option sends its status for the discussion and closes the sheet; with no
     * discussion loaded nothing is sent and the sheet stays open.
     */
    private fun setupLikesList() {
        val adapter = LikeAdapter().apply {
            addLikeItems(getUnclearLikeItems())
            setListener { likeItem ->
                discussion?.let {
                    presenter.addDiscussionLikes(it.id, likeItem.status)
                    sheetBehavior.state = STATE_COLLAPSED
                }
            }
        }
        rvLikesList.adapter = adapter
    }

    /**
     * A pull to refresh reloads the task by its key through the presenter.
     */
    private fun setupSwipeRefresh() {
        swipeRefreshLayout.run {
            setupSwipeRefreshLayout()
            setOnRefreshListener {
                presenter.refreshTaskInfo(task.key)
            }
        }
    }

    /**
     * The popup is anchored to the view of the toolbar's more item; if that view can't be found,
     * no menu is shown.
     */
    private fun showTaskMenu() {
        findViewById<View>(R.id.more)?.let { view ->
            val popupMenu = PopupMenuWrapper(view.context, view)
            val menu = popupMenu.getMenu()
            // Item 1 rates the task, item 2 opens its discussion
            menu.add(0, 1, 0, getString(R.string.context_menu_rate_task))
            menu.add(0, 2, 0, getString(R.string.context_menu_task_discussion))
            popupMenu.show()
            popupMenu.setMenuListener { item: MenuItem ->
                when (item.itemId) {
                    1 -> showRatingDialog()
                    2 -> launchDiscussionsScreen()
                }
            }
        }
    }

    /**
     * The dialog is tagged with its class name, which bindRatingDialog uses to find it again after
     * recreation.
     */
    private fun showRatingDialog() {
        val dialog = RatingDialog.newInstance(
            title = getString(R.string.dialog_rating_task_title),
            message = getString(R.string.dialog_rating_task_message)
        )
        dialog.setListener { sendRating(it) }
        dialog.show(supportFragmentManager, RatingDialog::class.java.name)
    }

    /**
     * For example, a rating of 4 sends "LIKE" and a rating of 3 sends nothing.
     */
    private fun sendRating(rating: Int) {
        discussion?.let {
            // Maps the dialog's rating to a like status; other ratings send nothing
            when (rating) {
                1 -> presenter.addDiscussionLikes(it.id, "AWFUL")
                2 -> presenter.addDiscussionLikes(it.id, "DISLIKE")
                4 -> presenter.addDiscussionLikes(it.id, "LIKE")
                5 -> presenter.addDiscussionLikes(it.id, "HOT")
            }
        }
    }

    private fun bindRatingDialog() {
        supportFragmentManager.findFragmentByTag(RatingDialog::class.java.name)?.let {
            (it as RatingDialog).setListener { rating -> sendRating(rating) }
        }
    }

    private fun bindCongratulationsDialog() {
        supportFragmentManager.findFragmentByTag(CongratulationsDialog::class.java.name)?.let {
            (it as CongratulationsDialog).setOnContinueListener { presenter.getAchievements() }
        }
    }

    /**
     * For level 3 and lesson 2 the line reads "3 " and the level string, then ", 2 " and the
     * lesson string. The teacher image is loaded with circle crop.
     */
    private fun showTask() {
        taskTitle.text = task.title
        taskCondition.text = task.condition
        questTitle.text = task.quest.title
        questLevelLecture.text = String.format(
            Locale.getDefault(),
            "%d %s, %d %s",
            task.quest.level, getString(R.string.level),
            task.quest.lesson, getString(R.string.lesson)
        )

        Glide.with(this)
            .load(getTeacherImage(task.teacher, false))
            .apply(GlideUtils.getCircleCropOptions())
            .into(ivTaskTeacherImage)
    }

    /**
     * For example, a player paused at 42000 ms in window 0 seeks back to that point, while a saved
     * position of 0 or an unset window leaves the player at its default start.
     */
    private fun restorePlaybackPosition(exoPlayer: SimpleExoPlayer) {
        if (resumeWindow != C.INDEX_UNSET && resumePosition > 0L) {
            exoPlayer.seekTo(resumeWindow, resumePosition)
        }
    }
}
