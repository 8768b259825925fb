/*
 * Runs one quiz as a series of questions, sending each chosen answer to QuizAppPresenter and
 * drawing what the presenter sends back through the QuizView callbacks. The presenter is attached
 * in onResume and detached in onDestroy, and the first resume asks it for the quiz data, which
 * arrives in showQuestions. Only the unanswered questions are kept in a list that shrinks as
 * answers come back through showQuestionResult, while a progress strip, a result screen for test
 * quizzes and a completion screen are built in code into one content container. A bottom sheet of
 * like options, a rating dialog and a toolbar menu feed likes, bookmarks and navigation to
 * discussions back to the presenter. The quiz, the current result, the picked answer, the two
 * flags and the index are saved through viewState and read back in onViewStateRestored under the
 * same keys.
 */
package ru.lanrafen.android.ui.quizzes.app.quiz

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hitechrush.jaxarush.R
import java.util.Locale
import org.koin.android.ext.android.getKoin
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LikeAdapter
import ru.lanrafen.android.dialog.RatingDialog
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.getToolbarHeight
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.isVisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.shareLinkViaIntent
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.core.getAwfulLikeItems
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.quiz.Answer
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion
import ru.lanrafen.android.domain.entity.quiz.QuizQuestionResult
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.webview.AppWebView
import ru.lanrafen.android.popupmenu.PopupMenuWrapper

class QuizAppActivity : BaseActivity(), QuizView {

    /**
     * Assigned in setupBottomSheet during onCreate; every reader runs from a click, a back press
     * or a menu action, all of which follow that setup.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Stays null until the presenter calls showDiscussion; every like, bookmark, discussions and
     * comment-count action does nothing while it is null.
     */
    private var discussion: Discussion? = null
    /**
     * Set from the launch intent or the saved bundle in onViewStateRestored, and replaced by
     * showQuiz.
     */
    private lateinit var quiz: Quiz
    /**
     * Holds only the questions still marked PRISTINE; each answered question is removed, so
     * positions here do not match the quiz's own order.
     */
    private var questions: MutableList<QuizQuestion>? = null
    /**
     * Non-null only while a test question's result screen is shown; submitAnswer and showQuestions
     * use it to tell that screen from a question screen.
     */
    private var questionResult: QuizQuestionResult? = null
    /**
     * The answer picked on the current question; cleared on every move between questions and after
     * each answer is checked.
     */
    private var selectedAnswer: Answer? = null
    private var quizFinished: Boolean = false
    private var quizStarted: Boolean = false
    /**
     * Index into questions, not into the full quiz; it is saved, but the list itself is rebuilt
     * from the presenter after recreation.
     */
    private var questionIndex: Int = 0
    /**
     * Questions already answered, correct or wrong, counted over the whole quiz; it drives the
     * progress strip and the finish check.
     */
    private var answeredCount: Int = 0

    /**
     * Size of the whole quiz, answered questions included; set only in showQuestions.
     */
    private var questionsTotal: Int = 0
    /**
     * Finished page loads on the completion screen, compared against wrongQuestionTitles.size.
     */
    private var wrongTitlesShown: Int = 0
    /**
     * These four track the page loads of the current question so that checkAllLoaded fires only
     * when title, content and every answer have loaded; pickedAnswersCount counts finished answer
     * pages, not picks.
     */
    private var titleLoaded: Boolean = false
    private var contentLoaded: Boolean = false
    private var answersCount: Int = 0
    private var pickedAnswersCount: Int = 0
    /**
     * Titles of wrongly answered questions, seeded from WRONG questions in showQuestions and
     * extended by collectWrongTitle, then listed by showQuiz.
     */
    private var wrongQuestionTitles: MutableList<String> = mutableListOf()

    /**
     * Resolved from Koin on first use; mode NONE skips locking, so the first access has to come
     * from a single thread.
     */
    private val presenter: QuizAppPresenter by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<QuizAppPresenter>()
    }

    /**
     * Must run while questionIndex still points at the answered question. Example: with [A, B, C]
     * and index 1, B is removed and the index becomes 0, so the following moveToNextQuestion lands
     * on C at index 1.
     */
    private fun dropCurrentQuestion() {
        questions?.removeAt(questionIndex)
        questionIndex--
    }

    /**
     * With no answer selected, the next button sends nothing. From the result screen it shows the
     * question already at the index, otherwise it skips to the following question. Otherwise the
     * presenter is asked to check the answer, and the result comes back
     * through showQuestionResult.
     */
    private fun submitAnswer() {
        val question = questions?.get(questionIndex)
        val answer = selectedAnswer
        if (answer != null && question != null) {
            // The checked result comes back through showQuestionResult, which advances the index.
            getQuizPresenter().setQuestionAnswer(quiz.id, question.id, answer.id)
        } else {
            // With no result showing, the user pressed next without picking an answer, so the
            // question is skipped; on the result screen showQuestionResult has already moved the
            // index, and moving again would skip a question.
            if (questionResult == null) {
                moveToNextQuestion()
            }
            questionResult = null
            showQuestion()
        }
    }

    /**
     * The dialog's click lambda is not saved with the fragment, so after recreation it is looked
     * up by the same tag showRatingDialog uses and given a new listener.
     */
    private fun restoreFragmentListener() {
        val fragment = supportFragmentManager.findFragmentByTag(RatingDialog::class.java.name)
        if (fragment != null) {
            (fragment as RatingDialog).setListener { rating -> rateQuizBy(rating) }
        }
    }

    /**
     * Expanding the sheet turns the up button into a close icon and sets a title; collapsing puts
     * back the arrow and clears it. Other states such as dragging leave the toolbar alone.
     */
    private fun setupBottomSheet() {
        sheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(ViewIds.bottomSheetLikes))
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }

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
        })
    }

    /**
     * Both navigation buttons collapse the sheet before changing the question.
     */
    private fun setupButtons() {
        findViewById<LinearLayout>(ViewIds.quizLikesButton).setOnClickListener {
            // The status image is visible only after showLikesCount or showLikeStatus, so a tap
            // then removes the like; otherwise it opens the like options.
            if (findViewById<ImageView>(ViewIds.quizLikeStatus).isVisible()) {
                discussion?.let {
                    getQuizPresenter().removeDiscussionLikes(it.id)
                }
            } else {
                if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
        findViewById<LinearLayout>(ViewIds.quizCommentsButton).setOnClickListener {
            openDiscussionsScreen()
        }
        // Moves back with wrap-around, which also drops any picked answer and any result screen.
        findViewById<LinearLayout>(ViewIds.previousQuestionButton).setOnClickListener {
            collapseSheet()
            moveToPreviousQuestion()
            showQuestion()
        }
        findViewById<LinearLayout>(ViewIds.nextQuestionButton).setOnClickListener {
            collapseSheet()
            submitAnswer()
        }
    }

    /**
     * Picking an item sends its status and closes the sheet, but only once the discussion is
     * known.
     */
    private fun setupLikesList() {
        val likeAdapter = LikeAdapter()
        likeAdapter.addLikeItems(getAwfulLikeItems())
        likeAdapter.setListener { likeItem ->
            discussion?.let {
                sendLikeStatus(it.id, likeItem.status)
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
        findViewById<RecyclerView>(ViewIds.likesRecyclerView).adapter = likeAdapter
    }

    /**
     * The public link is the string resource formatted with the quiz key.
     */
    private fun shareQuiz() {
        val externalUrl = getString(R.string.share_quizzes_link, quiz.key)
        shareLinkViaIntent(externalUrl)
    }

    /**
     * Item ids 1 and 2 exist only in this menu and are matched in the listener below; with no
     * anchor view the menu is not shown.
     */
    private fun showMoreMenu() {
        val anchor = findViewById<View>(R.id.more) ?: return
        val menuWrapper = PopupMenuWrapper(anchor.context, anchor)
        val menu = menuWrapper.getMenu()
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.context_menu_rate_quiz))
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.context_menu_quiz_discussion))
        menuWrapper.show()
        menuWrapper.setMenuListener { item ->
            when (item.itemId) {
                1 -> {
                    showRatingDialog()
                }
                2 -> {
                    openDiscussionsScreen()
                }
            }
        }
    }

    /**
     * Stores the result so submitAnswer and a restored showQuestions know the result screen is up.
     * The progress strip is redrawn first with the already increased answeredCount.
     */
    private fun showResult(quizQuestionResult: QuizQuestionResult?) {
        questionResult = quizQuestionResult
        buildProgressBar()
        // A null result or a null isCorrect both choose the wrong-answer layout.
        val layoutId = if (quizQuestionResult?.isCorrect == true) {
            R.layout.layout_app_quiz_test_result_correct
        } else {
            R.layout.layout_app_quiz_test_result_wrong
        }

        val resultView = layoutInflater.inflate(layoutId, null, false)
        val explanation = quizQuestionResult?.explanation
        // The explanation page shows the content when it starts loading and calls cancelRequests
        // when it finishes.
        if (explanation != null) {
            val appWebView = resultView.findViewById<AppWebView>(R.id.webViewExplanation)
            appWebView.run {
                setOnPageStartedListener { showContent() }
                setOnPageFinishedListener { cancelRequests() }
                loadContent(explanation, isQuizQuestion = true, textAlign = "center")
            }
        }

        findViewById<LinearLayout>(ViewIds.quizContentContainer).run {
            removeAllViews()
            addView(resultView)
        }

        // -1 is MATCH_PARENT for both sides; the view is then shifted up by the toolbar height.
        val linearParams = LinearLayout.LayoutParams(-1, -1)
        linearParams.gravity = Gravity.CENTER
        resultView.layoutParams = linearParams
        val toolbarHeight = getToolbarHeight()
        resultView.y = -toolbarHeight.toFloat()
    }

    /**
     * Builds the question view off-screen, wires its pages and answer taps, then swaps it into the
     * content container. Nothing is shown when the list is null.
     */
    private fun showQuestion() {
        buildProgressBar()
        val question = questions?.get(questionIndex)
        question?.let {
            // Load tracking is reset before any page starts, so callbacks from the earlier
            // question cannot count toward this one.
            titleLoaded = false
            contentLoaded = false
            answersCount = 0
            pickedAnswersCount = 0
            cancelRequests()
            showContent()
            val view = layoutInflater.inflate(R.layout.layout_app_quiz_content, null, false)
            val questionTitle = view.findViewById<AppWebView>(R.id.webViewTitle)
            questionTitle.run {
                setOnPageFinishedListener {
                    titleLoaded = true
                    checkAllLoaded()
                }
                loadContent(question.title, isQuizQuestion = true)
            }
            val questionContent = view.findViewById<AppWebView>(R.id.webViewContent)
            // An empty content string counts as already loaded, since no page callback will ever
            // set the flag.
            if (question.content.isEmpty()) {
                contentLoaded = true
                questionContent.gone()
            } else {
                questionContent.visible()
                questionContent.run {
                    setOnPageFinishedListener {
                        contentLoaded = true
                        checkAllLoaded()
                    }
                    loadContent(question.content, isQuizQuestion = true)
                }
            }
            var radioButton: RadioButton
            val answersContainer = view.findViewById<LinearLayout>(R.id.questionAnswersContainer)
            answersContainer.removeAllViews()
            val answers = mutableListOf<RadioButton>()
            // Set before the loop so checkAllLoaded compares against the full answer count even if
            // some pages finish early.
            answersCount = question.answers.size
            question.answers.forEachIndexed { i, answer ->
                val childView = layoutInflater.inflate(R.layout.layout_app_quiz_answer_view, null, false)
                val cardViewLP = LinearLayout.LayoutParams(-1, -2)
                cardViewLP.setMargins(0, dpToPixels(8F).toInt(), 0, 0)
                childView.layoutParams = cardViewLP
                radioButton = childView.findViewById(R.id.answerRadioButton)

                // Taps on the card pick the answer; returning true consumes every event, so the
                // card's own click handling does not run.
                childView.findViewById<View>(R.id.answerContainer).setOnTouchListener { v, event ->
                    v.performClick()
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Only unanswered questions accept a pick; selecting unchecks every radio
                        // button first, so one answer at most is checked.
                        if (question.userAnswerStatus == "PRISTINE") {
                            answers.forEach { it.isChecked = false }
                            answers[i].isChecked = true
                            selectedAnswer = answer
                            findViewById<LinearLayout>(ViewIds.nextQuestionButton).visible()
                        }
                    }
                    true
                }
                childView.findViewById<AppWebView>(R.id.webViewAnswer).run {
                    setOnPageFinishedListener {
                        // Each finished answer page counts once; with three answers,
                        // checkAllLoaded passes only after the third page.
                        pickedAnswersCount++
                        checkAllLoaded()
                    }
                    loadContent(answer.content, isQuizQuestion = true)
                    var fromX = 0F
                    var fromY = 0F
                    // Let the parent scroll vertically while horizontal drags stay in the web view
                    setOnTouchListener { v, event ->
                        v.performClick()
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                fromX = event.x
                                fromY = event.y
                            }
                            MotionEvent.ACTION_MOVE -> {
                                val toX = event.x
                                val toY = event.y
                                val dx = fromX - toX
                                val dy = fromY - toY
                                if (Math.abs(dy) > Math.abs(dx)) {
                                    v.parent.requestDisallowInterceptTouchEvent(false)
                                } else {
                                    v.parent.requestDisallowInterceptTouchEvent(true)
                                }
                            }
                        }
                        if (event.action == MotionEvent.ACTION_UP) {
                            if (question.userAnswerStatus == "PRISTINE") {
                                answers.forEach { it.isChecked = false }
                                answers[i].isChecked = true
                                selectedAnswer = answer
                                findViewById<LinearLayout>(ViewIds.nextQuestionButton).visible()
                            }
                        }
                        // After the scroll and pick handling the event still goes to the web view
                        // itself.
                        onTouchEvent(event)
                        true
                    }
                }
                // Buttons are added in answer order, so answers[i] in the touch handlers is this
                // answer's own button.
                answers.add(radioButton)
                // Re-checks the answer kept across recreation, matched by id because the restored
                // object is a different instance.
                if (selectedAnswer != null && selectedAnswer?.id == answer.id) {
                    radioButton.isChecked = true
                }
                answersContainer.addView(childView)
            }
            findViewById<LinearLayout>(ViewIds.quizContentContainer).run {
                removeAllViews()
                addView(view)
            }
        }
    }

    /**
     * Marked finished before branching so a later showQuestions goes straight back here; test
     * quizzes ask the presenter for the finish result by key, others show the congratulations
     * view.
     */
    private fun finishQuiz() {
        quizFinished = true
        if (quiz.type == "TEST") {
            getQuizPresenter().getQuizFinishTest(quiz.key)
        } else {
            showCongrats()
        }
    }

    /**
     * Hides the progress strip, shrinks the app bar to the toolbar height and centres the view
     * under it; INVISIBLE keeps the navigation buttons' space in the layout.
     */
    private fun showCongrats() {
        findViewById<LinearLayout>(ViewIds.questionsProgressContainer).gone()
        val toolbarHeight = getToolbarHeight()
        findViewById<AppBarLayout>(ViewIds.appBarLayout).layoutParams.height = toolbarHeight
        val congratsView = layoutInflater.inflate(R.layout.layout_app_quiz_congrats, null, false)
        findViewById<LinearLayout>(ViewIds.quizContentContainer).run {
            removeAllViews()
            addView(congratsView)
        }
        val linearParams = LinearLayout.LayoutParams(-1, -1)
        linearParams.gravity = Gravity.CENTER
        congratsView.layoutParams = linearParams
        congratsView.y = -toolbarHeight.toFloat()
        val nextQuestionButton = findViewById<LinearLayout>(ViewIds.nextQuestionButton)
        nextQuestionButton.invisible()
        val previousQuestionButton = findViewById<LinearLayout>(ViewIds.previousQuestionButton)
        previousQuestionButton.invisible()
    }

    /**
     * The tag is the class name, which restoreFragmentListener uses to find the dialog after
     * recreation.
     */
    private fun showRatingDialog() {
        val dialog = RatingDialog.newInstance(
            getString(R.string.dialog_rating_quiz_title),
            getString(R.string.dialog_rating_quiz_message)
        )
        dialog.setListener { rateQuizBy(it) }
        dialog.show(supportFragmentManager, RatingDialog::class.java.name)
    }

    private fun toggleBookmark() {
        discussion?.let {
            getQuizPresenter().updateBookmarkStatus(quiz.key, it.id)
        }
    }

    /**
     * Each segment width is the container width split by the question count, minus its two 3 dp
     * margins. Example: 1000 px wide, 10 questions, 3 dp = 6 px gives 100 - 12 = 88 px per
     * segment, 100 px with margins.
     */
    private fun buildProgressBar() {
        findViewById<LinearLayout>(ViewIds.questionsProgressContainer).removeAllViews()
        val linearWidth = findViewById<LinearLayout>(ViewIds.questionsProgressContainer).width
        val newWidth = linearWidth / questionsTotal - dpToPixels(3F).toInt().times(2)
        val height = dpToPixels(8F).toInt()

        for (i in 0 until questionsTotal) {
            val imageView = ImageView(this)
            val linearLP = LinearLayout.LayoutParams(newWidth, height)
            linearLP.setMargins(dpToPixels(3F).toInt(), 0, dpToPixels(3F).toInt(), 0)
            imageView.layoutParams = linearLP
            // With 5 questions and 2 answered, segments 0 and 1 show as done, 2 as current and 3
            // and 4 as pending.
            when {
                i < answeredCount -> imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_step_question_progress_selected_1))
                i == answeredCount -> imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_step_question_current))
                else -> imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_step_question_progress_1))
            }
            findViewById<LinearLayout>(ViewIds.questionsProgressContainer).addView(imageView)
        }
    }

    /**
     * Reads the question at questionIndex, so it must run before dropCurrentQuestion removes it; a
     * null isCorrect is not counted as wrong.
     */
    private fun collectWrongTitle(quizQuestionResult: QuizQuestionResult) {
        if (quizQuestionResult.isCorrect == false) {
            val question = questions?.get(questionIndex)
            val title = question?.title
            if (question != null && title != null) {
                wrongQuestionTitles.add(title)
            }
        }
    }

    /**
     * Calls cancelRequests only once the title, the content and every answer page have loaded.
     */
    private fun checkAllLoaded() {
        if (titleLoaded && contentLoaded && pickedAnswersCount == answersCount) {
            cancelRequests()
        }
    }

    /**
     * Wraps from the first question to the last; with a null list neither the index nor the picked
     * answer changes.
     */
    private fun moveToPreviousQuestion() {
        questions?.let {
            if (questionIndex == 0) {
                questionIndex = it.lastIndex
            } else {
                questionIndex--
            }
            selectedAnswer = null
            questionResult = null
        }
    }

    private fun getQuizPresenter(): QuizAppPresenter {
        return presenter
    }

    /**
     * With the sheet expanded, back or the close icon only collapses it; otherwise the screen
     * finishes with RESULT_OK and an empty intent.
     */
    private fun exitQuiz() {
        if (sheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
            val data = Intent()
            setResult(Activity.RESULT_OK, data)
            finish()
        } else {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun collapseSheet() {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Wraps from the last question to the first. After dropCurrentQuestion the index may be -1,
     * which this turns into 0.
     */
    private fun moveToNextQuestion() {
        questions?.let {
            if (it.lastIndex == questionIndex) {
                questionIndex = 0
            } else {
                questionIndex++
            }
            selectedAnswer = null
            questionResult = null
        }
    }

    /**
     * Passes the discussion under "extra.DISCUSSION"; nothing happens until the discussion is
     * known.
     */
    private fun openDiscussionsScreen() {
        discussion?.let {
            val intent = Intent(this, DiscussionsActivity::class.java)
            intent.putExtra("extra.DISCUSSION", it)
            startActivity(intent, null)
        }
    }

    /**
     * Ratings 1, 2, 4 and 5 map to AWFUL, DISLIKE, LIKE and HOT; a rating of 3 or any other value
     * sends nothing.
     */
    private fun rateQuizBy(rating: Int) {
        discussion?.let {
            when (rating) {
                1 -> sendLikeStatus(it.id, "AWFUL")
                2 -> sendLikeStatus(it.id, "DISLIKE")
                4 -> sendLikeStatus(it.id, "LIKE")
                5 -> sendLikeStatus(it.id, "HOT")
            }
        }
    }

    private fun sendLikeStatus(discussionId: Int, likeStatus: String) {
        getQuizPresenter().addDiscussionLikes(discussionId, likeStatus)
    }

    /**
     * Used as the anchor for the bookmark snackbars.
     */
    override fun getRootView(): View? {
        return findViewById<CoordinatorLayout>(ViewIds.quizRootLayout)
    }

    override fun showQuestionResult(quizQuestionResult: QuizQuestionResult) {
        // Order matters: the wrong title is read and the question removed while the index still
        // points at it, then the count goes up before the finish check.
        collectWrongTitle(quizQuestionResult)
        dropCurrentQuestion()
        selectedAnswer = null
        // Example: in a 5-question quiz with 4 already answered, the count reaches 5 and the quiz
        // finishes instead of moving on.
        answeredCount++
        if (answeredCount == questionsTotal) {
            finishQuiz()
        } else {
            moveToNextQuestion()
            // Test quizzes show the result screen, with the index already on the next question;
            // other quizzes go straight to that question.
            if (quiz.type == "TEST") {
                showResult(quizQuestionResult)
            } else {
                showQuestion()
            }
        }
    }

    /**
     * A fresh start reads the quiz from the launch intent. A restore reads every field back under
     * the same keys that viewState writes.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val extras = intent.extras
            if (extras != null) {
                quiz = extras.getParcelableNotNull("extra.QUIZ")
            }
        } else {
            // The listener is restored first, before the fields are read back.
            restoreFragmentListener()
            quiz = savedInstanceState.getParcelableNotNull("extra.QUIZ")
            questionResult = savedInstanceState.getParcelable("extra.QUIZ_QUESTION_RESULT")
            selectedAnswer = savedInstanceState.getParcelable("extra.QUIZ_SELECTED_ANSWER")
            quizStarted = savedInstanceState.getBoolean("extra.QUIZ_START")
            quizFinished = savedInstanceState.getBoolean("extra.QUIZ_FINISH")
            questionIndex = savedInstanceState.getInt("extra.QUIZ_QUESTION_INDEX")
        }
    }

    /**
     * Rebuilds all progress state from the server statuses. Example: 10 questions with 3 CORRECT,
     * 2 WRONG and 5 PRISTINE give a 5-item list, 2 wrong titles, answeredCount 5 and
     * questionsTotal 10.
     */
    override fun showQuestions(quizQuestions: List<QuizQuestion>) {
        quizStarted = true
        questions = quizQuestions.filter { it.userAnswerStatus == "PRISTINE" }.toMutableList()
        wrongQuestionTitles = quizQuestions.filter { it.userAnswerStatus == "WRONG" }.map { it.title }.toMutableList()

        // Statuses other than these three count toward the total but fall into neither list.
        answeredCount = quizQuestions.count { it.userAnswerStatus == "CORRECT" || it.userAnswerStatus == "WRONG" }
        questionsTotal = quizQuestions.size

        // Finishes when everything is answered or when a restored flag says the quiz was already
        // finished; otherwise a saved test result is shown again, or else the question at the
        // restored index.
        if (answeredCount == questionsTotal) {
            finishQuiz()
        } else if (quizFinished) {
            finishQuiz()
        } else {
            if (quiz.type == "TEST" && questionResult != null) {
                showResult(questionResult)
            } else {
                showQuestion()
            }
        }
    }

    /**
     * Builds a new bundle on each read, with keys that must match those read in
     * onViewStateRestored.
     */
    override val viewState: Bundle get() {
        return Bundle().apply {
            putParcelable("extra.QUIZ", quiz)
            putParcelable("extra.QUIZ_QUESTION_RESULT", questionResult)
            putParcelable("extra.QUIZ_SELECTED_ANSWER", selectedAnswer)
            putBoolean("extra.QUIZ_START", quizStarted)
            putBoolean("extra.QUIZ_FINISH", quizFinished)
            putInt("extra.QUIZ_QUESTION_INDEX", questionIndex)
        }
    }

    /**
     * Builds the completion summary: a passed or failed icon and status chosen by resultStatus
     * "PASSED", the score, the attempt count, the reward and the wrong question titles.
     */
    override fun showQuiz(quiz: Quiz) {
        this.quiz = quiz
        findViewById<LinearLayout>(ViewIds.questionsProgressContainer).gone()
        val toolbarHeight = getToolbarHeight()
        findViewById<AppBarLayout>(ViewIds.appBarLayout).layoutParams.height = toolbarHeight
        // The page counter restarts for the titles loaded below.
        wrongTitlesShown = 0
        cancelRequests()
        showContent()
        val completeView = layoutInflater.inflate(R.layout.layout_app_quiz_compete, null, false)
        val completeViewIcon = completeView.findViewById<ImageView>(R.id.appQuizCompleteIcon)
        if (quiz.userQuiz.resultStatus == "PASSED") {
            completeViewIcon.setBackgroundResource(R.drawable.quiz_app_result_passed)
        } else {
            completeViewIcon.setBackgroundResource(R.drawable.quiz_app_result_failed)
        }
        val completeViewStatus = completeView.findViewById<TextView>(R.id.appQuizCompleteStatus)
        if (quiz.userQuiz.resultStatus == "PASSED") {
            completeViewStatus.setTextAppearance(completeViewStatus.context, R.style.QuizAppCompleteStatusPassedTextAppearance)
            completeViewStatus.text = getString(R.string.app_quiz_passed)
        } else {
            completeViewStatus.setTextAppearance(completeViewStatus.context, R.style.QuizAppCompleteStatusFailedTextAppearance)
            completeViewStatus.text = getString(R.string.app_quiz_failed)
        }
        // Formatted with the default locale as passed over total, for example "7 / 10".
        val completedQuestionResult = String.format(Locale.getDefault(), "%d / %d", quiz.userQuiz.questionsPassedCount, quiz.userQuiz.questionsTotalCount)
        completeView.findViewById<TextView>(R.id.appQuizResultValue).text = completedQuestionResult
        val completedAttempts = quiz.userQuiz.attempt
        completeView.findViewById<TextView>(R.id.appQuizAttemptsValue).text = completedAttempts.toString()
        completeView.findViewById<TextView>(R.id.appQuizRewardValue).text = quiz.reward.toString()
        val completedWrongQuestionsContainer = completeView.findViewById<LinearLayout>(R.id.wrongQuestionsContainer)
        completedWrongQuestionsContainer.removeAllViews()
        // Each wrong title loads in its own web view. cancelRequests has already been called
        // above, so an empty list needs no page callback.
        wrongQuestionTitles.forEach {
            val wrongQuestionTitleView = layoutInflater.inflate(R.layout.layout_app_quiz_wrong_question_title, null, false)
            val cardViewLP = LinearLayout.LayoutParams(-1, -2)
            cardViewLP.setMargins(dpToPixels(8F).toInt(), dpToPixels(4F).toInt(), dpToPixels(8F).toInt(), dpToPixels(4F).toInt())
            wrongQuestionTitleView.layoutParams = cardViewLP
            val wrongQuestionTitle = wrongQuestionTitleView.findViewById<AppWebView>(R.id.webViewQuestionWrongTitle)
            wrongQuestionTitle.run {
                // cancelRequests runs again only when the last title page has finished loading.
                setOnPageFinishedListener {
                    wrongTitlesShown++
                    if (wrongTitlesShown == wrongQuestionTitles.size) {
                        cancelRequests()
                    }
                }
                loadContent(it, isQuizQuestion = true)
            }
            completedWrongQuestionsContainer.addView(wrongQuestionTitleView)
        }
        findViewById<LinearLayout>(ViewIds.quizContentContainer).run {
            removeAllViews()
            addView(completeView)
        }
        val nextQuestionButton = findViewById<LinearLayout>(ViewIds.nextQuestionButton)
        nextQuestionButton.invisible()
        val previousQuestionButton = findViewById<LinearLayout>(ViewIds.previousQuestionButton)
        previousQuestionButton.invisible()
    }

    /**
     * The bookmark item stays hidden from onCreateOptionsMenu until one of these two callbacks
     * reports its state.
     */
    override fun showUnbookmarked() {
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark).icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark)
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark).isVisible = true
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    /**
     * The bookmark snackbars show only when the root layout is found.
     */
    override fun enableBookmark() {
        getRootView()?.run {
            showSuccessSnackbar(getString(R.string.bookmark_quiz_added))
        }
    }

    override fun showBookmarked() {
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark).icon = ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added)
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark).isVisible = true
    }

    override fun showCommentsCount(commentsCount: Int) {
        findViewById<ImageView>(ViewIds.quizCommentsIcon).setBackgroundResource(R.drawable.ic_comment_white)
        findViewById<TextView>(ViewIds.quizCommentsCount).text = commentsCount.toString()
    }

    override fun disableBookmark() {
        getRootView()?.run {
            showErrorSnackbar(getString(R.string.bookmark_quiz_removed))
        }
    }

    /**
     * Hiding the status image makes the likes button open the sheet instead of removing the like.
     */
    override fun showNoLikeStatus() {
        findViewById<ImageView>(ViewIds.quizLikeStatus).gone()
        findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_like_white)
    }

    /**
     * Showing the status image makes the next tap on the likes button remove the like.
     */
    override fun showLikesCount(likesCount: Int) {
        findViewById<ImageView>(ViewIds.quizLikeStatus).visible()
        findViewById<TextView>(ViewIds.quizLikesCount).text = likesCount.toString()
    }

    /**
     * Negative statuses use the dislike icon and HOT and LIKE use the like icon; DISLIKE and LIKE
     * clear the extra badge with resource 0, and unknown values hide the badge.
     */
    override fun showLikeStatus(likeStatus: String) {
        findViewById<ImageView>(ViewIds.quizLikeStatus).visible()
        when (likeStatus) {
            "AWFUL" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(R.drawable.ic_awful)
            }
            "BORING" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(R.drawable.ic_boring)
            }
            "DISLIKE" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(0)
            }
            "EASY" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(R.drawable.ic_easy)
            }
            "HARD" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(R.drawable.ic_hard)
            }
            "HOT" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_like)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(R.drawable.ic_hot)
            }
            "LIKE" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_like)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(0)
            }
            "UNCLEAR" -> {
                findViewById<ImageView>(ViewIds.quizLikeIcon).setBackgroundResource(R.drawable.ic_dislike)
                findViewById<ImageView>(ViewIds.quizLikeStatus).setBackgroundResource(R.drawable.ic_unclear)
            }
            else -> {
                findViewById<ImageView>(ViewIds.quizLikeStatus).gone()
            }
        }
    }

    /**
     * Goes through exitQuiz so an open sheet closes before the screen does.
     */
    override fun onBackPressed() {
        exitQuiz()
    }

    /**
     * setupBottomSheet assigns sheetBehavior here; the click listeners set up just before it read
     * the field only when clicked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_app)
        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar))
        setupButtons()
        setupBottomSheet()
        setupLikesList()
    }

    /**
     * The bookmark item starts hidden until the presenter reports the bookmark state.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_quiz_app, menu)
        menu.findItem(R.id.addBookmark).isVisible = false
        return true
    }

    /**
     * Detaches the view so the presenter stops calling back into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        getQuizPresenter().setView(null)
    }

    /**
     * The home button goes through exitQuiz, so while the sheet is expanded its close icon
     * collapses the sheet instead of leaving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.more -> showMoreMenu()
            R.id.share -> shareQuiz()
            R.id.addBookmark -> toggleBookmark()
            android.R.id.home -> exitQuiz()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // The view is attached before any request, so the presenter's answers reach this activity.
        getQuizPresenter().setView(this)
        // The full quiz load runs once, while isReady is true, and clearing the flag means
        // later resumes only refresh the comments count.
        if (isReady) {
            isReady = false
            getQuizPresenter().getQuizData(quiz, quizStarted)
        } else {
            discussion?.let {
                getQuizPresenter().getCommentsCount(it.id)
            }
        }
    }
}
