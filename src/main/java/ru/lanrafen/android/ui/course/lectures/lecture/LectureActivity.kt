/*
 * Shows one lecture, its tasks and quizzes, likes, comments and bookmark, and moves to
 * neighbouring lectures. The screen calls LecturePresenter and gets results back through the
 * LectureView callbacks, which store the current lecture, its discussion and its neighbours. Like,
 * comments and bookmark act only after showDiscussion has given a discussion. The next button
 * finishes with a result asking to go back to the quests once no next lecture is known. Several
 * callbacks only forward numbers to eventTracker.
 */
package ru.lanrafen.android.ui.course.lectures.lecture

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.achievements.AchievementsListView
import ru.lanrafen.android.adapter.QuizAdapter
import ru.lanrafen.android.adapter.TaskAdapter
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.core.showTaskActivity
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showPriceSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.quizzes.app.quiz.QuizAppActivity
import ru.lanrafen.android.ui.webview.AppWebView

/**
 * Lecture screen: opens the lecture on the server through LecturePresenter and shows its content,
 * the lesson's tasks and quizzes, likes, comments, bookmark and the neighbouring lectures.
 */
class LectureActivity : BaseActivity(), LectureView {

    /**
     * Resolved lazily from Koin on first use.
     */
    private val presenter: LecturePresenter by inject()
    private val taskAdapter = TaskAdapter(true)
    private val quizAdapter = QuizAdapter(true)

    /**
     * First set from the intent extra, then replaced each time showLectureItem delivers the
     * lecture loaded from the server.
     */
    private lateinit var lecture: Lecture
    /**
     * Stays null until showDiscussion, so like, comments and bookmark do nothing before then.
     */
    private var discussion: Discussion? = null
    private var previousLecture: Lecture? = null
    // Null once the server has no next lecture: the next button then leads back to the quests.
    private var nextLecture: Lecture? = null
    /**
     * Empty means not liked. A tap then adds a like; any other value makes a tap remove it.
     */
    private var likeStatus = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lecture)
        // The !! makes a launch without "extra.LECTURE" crash at once.
        lecture = intent.getParcelableExtra("extra.LECTURE")!!
        setupToolbar(findViewById(R.id.toolbar))
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setupSwipeRefreshLayout()
            // Refreshes by key, so it reloads whatever lecture showLectureItem last set.
            setOnRefreshListener { presenter.refreshLecture(lecture.key) }
        }
        taskAdapter.setListener { showTaskActivity(it) }
        findViewById<RecyclerView>(R.id.tasksList).adapter = taskAdapter
        quizAdapter.setListener { startActivity(Intent(this, QuizAppActivity::class.java).putExtra("extra.QUIZ", it)) }
        findViewById<RecyclerView>(R.id.quizzesList).adapter = quizAdapter
        // Does nothing until showLectureTitle has given a previous lecture.
        findViewById<View>(R.id.previousButton).setOnClickListener { previousLecture?.let { presenter.openLecture(it) } }
        findViewById<View>(R.id.nextButton).setOnClickListener {
            nextLecture?.let { presenter.openLecture(it) } ?: run {
                // The caller reads "extra.IS_BACK_TO_QUESTS" to return to the quests.
                setResult(RESULT_OK, Intent().putExtra("extra.IS_BACK_TO_QUESTS", true))
                finish()
            }
        }
        findViewById<View>(R.id.likeButton).setOnClickListener {
            discussion?.let {
                // The like type sent is always "LIKE".
                if (likeStatus.isEmpty()) presenter.addDiscussionLikes(it.id, "LIKE")
                else presenter.removeDiscussionLikes(it.id)
            }
        }
        findViewById<View>(R.id.commentsButton).setOnClickListener {
            discussion?.let { startActivity(Intent(this, DiscussionsActivity::class.java).putExtra("extra.DISCUSSION", it)) }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is set again on every resume, so the presenter always reports to this instance.
        presenter.setView(this)
        // The first resume with isReady set loads the level and the lecture. isReady is then
        // cleared, so later resumes only refresh the comment count.
        if (isReady) {
            isReady = false
            presenter.showUserLevel()
            presenter.openLecture(lecture)
        } else {
            // Back from the discussion: its comments may have changed.
            discussion?.let { presenter.getCommentsCount(it.id) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter release what it holds once the screen is gone.
        presenter.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_lecture, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The bookmark is kept on the lecture's discussion, so it waits for showDiscussion.
            R.id.addBookmark -> discussion?.let { presenter.updateBookmarkStatus(lecture.key, it.id) }
            else -> return super.onOptionsItemSelected(item)
        }
        // The bookmark item counts as handled even when no discussion is loaded yet.
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The snackbar helpers anchor to this root; getRootView can return null.
     */
    override fun getRootView(): View? = findViewById<CoordinatorLayout>(R.id.rootLayout)

    private fun setBookmarkIcon(icon: Int) {
        // Reads the toolbar's menu, so the menu must already be inflated when this runs.
        findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.addBookmark).icon = ContextCompat.getDrawable(this, icon)
    }

    // Called for a lecture this screen opened on the server: the lists showing it get its new state.
    override fun showLectureContent(lecture: Lecture) {
        // Other screens listening locally for "action.LECTURE_CHANGED" get the updated lecture.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("action.LECTURE_CHANGED").putExtra("extra.LECTURE", lecture))
    }

    // The shown lecture changes only here, once the server has given the lecture.
    override fun showLectureItem(lecture: Lecture) {
        this.lecture = lecture
        // The bookmark state is fetched again for each lecture shown.
        presenter.getBookmarkStatus(lecture.key)
        findViewById<TextView>(R.id.toolbarTitle).text = lecture.title
        findViewById<AppWebView>(R.id.webView).loadContent(lecture.content)
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    override fun setPageCount(pages: Int) {
        // The given number is written to the likes counter.
        findViewById<TextView>(R.id.likesCount).text = pages.toString()
    }

    override fun hideRetry() {
        // Clears the like state and shows the white like icon, so the next tap adds a like.
        likeStatus = ""
        findViewById<ImageView>(R.id.likeIcon).setImageResource(R.drawable.ic_like_white)
    }

    override fun showMessage(message: String) {
        // Stores the message as the like state and shows the filled icon, so the next tap removes
        // the like.
        likeStatus = message
        findViewById<ImageView>(R.id.likeIcon).setImageResource(R.drawable.ic_like)
    }

    override fun showLectureCount(count: Int) {
        // The comment count, also refreshed when the screen resumes.
        findViewById<TextView>(R.id.commentsCount).text = count.toString()
    }

    override fun showLectureTitle(lecture: Lecture) {
        // Stores the lecture that the previous button will open and shows the button.
        previousLecture = lecture
        findViewById<View>(R.id.previousButton).visible()
    }

    override fun openLecture(lecture: Lecture) {
        previousLecture = null
        // invisible keeps the button's layout space, unlike gone, so the bar does not shift.
        findViewById<View>(R.id.previousButton).invisible()
    }

    override fun showLectureDetails(lecture: Lecture) {
        // The next button opens this lecture.
        nextLecture = lecture
        findViewById<TextView>(R.id.nextButton).apply {
            text = getString(R.string.lecture_next)
            visible()
        }
    }

    override fun showNextLecture(lecture: Lecture) {
        // With nextLecture null, the next button's handler finishes the screen toward the quests
        // instead.
        nextLecture = null
        findViewById<TextView>(R.id.nextButton).apply {
            text = getString(R.string.lecture_back_to_quests)
            visible()
        }
    }

    override fun showTasks(tasks: List<Task>) {
        taskAdapter.setTasks(tasks)
        val tasksList = findViewById<RecyclerView>(R.id.tasksList)
        tasksList.visible()
        // The tip points at the next button and at the task list shown just before it.
        tooltipManager.showLectureNextTip(findViewById(R.id.nextButton), tasksList)
    }

    override fun hideLoading() {
        // Hides the task list.
        findViewById<RecyclerView>(R.id.tasksList).gone()
    }

    override fun showQuizzes(quizzes: List<Quiz>) {
        quizAdapter.replaceQuizzes(quizzes)
        findViewById<RecyclerView>(R.id.quizzesList).visible()
    }

    override fun showCompleted() {
        findViewById<RecyclerView>(R.id.quizzesList).gone()
    }

    override fun showAchievements(achievements: List<Achievement>, pages: Int) {
        // The Int passed here becomes the profile id the achievement dialog is given.
        AchievementsListView(this, findViewById<LinearLayout>(R.id.achievementContainer), pages) {
            // Each tapped achievement is reported to the presenter by id.
            presenter.setAchievementReported(it)
        }.showAchievements(achievements)
    }

    override fun hideAchievements() {
        // Hides the whole achievement container.
        findViewById<LinearLayout>(R.id.achievementContainer).gone()
    }

    override fun onLectureOpened() {
        // Achievements are fetched only after the lecture has been opened on the server.
        presenter.getAchievements()
    }

    override fun showSuccess() {
        showError("NOT_ENOUGH_DARK_MATTER")
    }

    override fun showError() {
        // Shows the bookmark-added message as a success snackbar.
        getRootView()?.showSuccessSnackbar(getString(R.string.bookmark_lecture_added))
    }

    override fun showRetry() {
        // Shows the bookmark-removed message as an error snackbar.
        getRootView()?.showErrorSnackbar(getString(R.string.bookmark_lecture_removed))
    }

    /**
     * Shows the added bookmark icon.
     */
    override fun clearLectures() = setBookmarkIcon(R.drawable.ic_bookmark_added)

    /**
     * Shows the plain bookmark icon.
     */
    override fun showLoading() = setBookmarkIcon(R.drawable.ic_bookmark)

    override fun setCurrentLecture(position: Int) {
        // The value is passed to the web view as its text size.
        findViewById<AppWebView>(R.id.webView).setTextSize(position)
    }

    override fun showLecturePrice(price: Int) {
        getRootView()?.showPriceSnackbar(price)
    }

    /**
     * This callback and the ones below it only hand their number or title to eventTracker.
     */
    override fun showPosition(position: Int) = eventTracker.logStreakDays(position)

    override fun setScore(amount: Int) = eventTracker.logLevelUp(amount)

    override fun showEmptyState() = eventTracker.logSessionStart()

    override fun setLectureProgress(progress: Int) = eventTracker.logBadgeEarned(progress)

    override fun showTitle(questTitle: String) = eventTracker.logLectureComplete(questTitle)

    override fun scrollToLecture(position: Int) = eventTracker.logIntEvent(position)

    /**
     * These callbacks have no effect on this screen.
     */
    override fun showLecture(lecture: Lecture) = Unit

    override fun showQuizError() = Unit

    override fun setLectureStatus(status: Int) = Unit
}
