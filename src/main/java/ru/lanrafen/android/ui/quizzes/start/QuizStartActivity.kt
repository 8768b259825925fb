/*
 * Runs a multi-screen onboarding quiz inside one container. The integer step picks which screen
 * showCurrentStep inflates: welcome, language, four preference questions, an intro, ten level-test
 * questions, a progress animation and a final course screen. Taps send answers to a
 * QuizStartPresenter resolved from Koin, and the presenter reports back through the QuizScreen
 * callbacks; showResult is what records an answer and moves to the next step. The level test walks
 * a DecisionTree built from the question list at step 8, with blockPosition indexing the question
 * shown inside the current tree node. The step, questions, tree, quiz and finish flag go into
 * viewState and come back in onViewStateRestored; onQuizFinished starts BillingActivity, whose
 * result opens AuthActivity and finishes this one.
 */
package ru.lanrafen.android.ui.quizzes.start

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LanguageAdapter
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.core.makeLocaleLanguages as getLocaleLanguages
import ru.lanrafen.android.domain.entity.additional.tree.decision.DecisionTree
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.domain.entity.quiz.QuizQuestion
import ru.lanrafen.android.ui.auth.AuthActivity
import ru.lanrafen.android.ui.billing.BillingActivity
import ru.lanrafen.android.widgets.progress.CircularProgressView

/**
 * Implements QuizScreen, so the presenter drives it through showQuiz, showQuestions, showResult
 * and onQuizFinished, while every screen change goes through advanceStep and showCurrentStep.
 */
class QuizStartActivity : BaseActivity(), QuizScreen {

    /**
     * Set by showQuestions. The first-part screens read fixed indices 0, 1, 2, 3 and 5, and
     * buildDecisionTree splits the same list into blocks of three, so its order matters.
     */
    private var questions: List<QuizQuestion>? = null
    /**
     * Built once, when step 8 is first shown, and saved in viewState, so a recreated activity
     * continues with the same randomly drawn tree instead of drawing a new one.
     */
    private var decisionTree: DecisionTree? = null
    /**
     * Its id is sent with every answer; while it is null, the question screens render nothing and
     * no answer can be sent.
     */
    private var quiz: Quiz? = null
    /**
     * Chosen on the language screen and applied only when advanceStep reaches step 2.
     */
    private var locale: Locale? = null
    /**
     * Index of the current screen, 0 to 19, mapped to a layout by showCurrentStep; steps 8 to 17
     * are the ten level-test questions.
     */
    private var step: Int = 0
    /**
     * Index into the current tree node's question list; it stays 0 for single-question nodes and
     * counts up through multi-question nodes.
     */
    private var blockPosition: Int = 0
    /**
     * Set by the theme taps before the answer is sent, then passed to the presenter when the step
     * reaches 6.
     */
    private var darkTheme: Boolean = false
    /**
     * Read back from saved state; when true, onCreate clears it and calls assignQuest once.
     */
    private var quizFinished: Boolean = false

    /**
     * The presenter is resolved from Koin on first use. The lazy value is not synchronised, so it
     * must only be touched from the main thread.
     */
    private val quizPresenterLazy = lazy(LazyThreadSafetyMode.NONE) { getKoin().get<QuizStartPresenter>() }

    /**
     * Looked up on every access, so it only works after setContentView in onCreate; each screen
     * clears its children and adds one inflated layout.
     */
    private val container: FrameLayout
        get() = findViewById(ViewIds.quizContainer)

    /**
     * Runs inside advanceStep after the increment, so it fires only on the move from the language
     * screen (1) to the career screen (2), and only if a language was picked.
     */
    private fun applyLocale() {
        if (step == 2 && locale != null) {
            updateLocale(locale!!)
        }
    }

    /**
     * Fires on the move from the theme screen (5) to step 6 and pushes whatever value the theme
     * tap stored.
     */
    private fun notifyThemeSelected() {
        if (step == 6) {
            quizPresenter.setDarkTheme(darkTheme)
        }
    }

    /**
     * The flag is cleared before assignQuest, so a viewState written later saves false and a
     * further recreation does not call it again.
     */
    private fun restoreQuizFinish() {
        if (quizFinished) {
            quizFinished = false
            quizPresenter.assignQuest()
        }
    }

    /**
     * Needs questions to hold at least 45 items, because fifteen blocks of three are read with
     * indices up to 2; a shorter list throws IndexOutOfBoundsException. If questions is null, an
     * empty tree is still created and this method does not try again.
     */
    private fun buildDecisionTree() {
        if (decisionTree == null) {
            decisionTree = DecisionTree()
            questions?.let {
                // Level numbers are written into the question objects themselves: block k (from 0)
                // gets level k+1, so with 45 questions items 0-2 get level 1 and items 42-44 get
                // level 15.
                val blocks = it.chunked(3)
                var level = 1
                blocks.forEach { list ->
                    list.forEach { question -> question.level = level }
                    Log.wtf("decision", "level: $level list: $list")
                    level++
                }

                //allocate questions to specific blocks
                val poolNodeOne = blocks[0]
                val poolNodeTwo = blocks[1]
                val poolNodeThree = blocks[2]
                val poolNodeFour = blocks[3]
                val poolNodeFive = blocks[4]
                val poolNodeSix = blocks[5]
                val poolNodeSeven = blocks[6]
                val poolNodeEight = blocks[7]
                val poolNodeNine = blocks[8]
                val poolNodeTen = blocks[9]
                val poolNodeEleven = blocks[10]
                val poolNodeTwelve = blocks[11]
                val poolNodeThirteen = blocks[12]
                val poolNodeFourteen = blocks[13]
                val poolNodeFifteen = blocks[14]

                //create tree structure
                //root node
                decisionTree?.createRoot(1, listOf(poolNodeFour[(0..2).random()]))

                // The list for node 3 holds all nine questions of levels 1 to 3.
                decisionTree?.addIncorrectNode(1, 3, listOf(poolNodeOne[0], poolNodeOne[1], poolNodeOne[2],
                    poolNodeTwo[0], poolNodeTwo[1], poolNodeTwo[2],
                    poolNodeThree[0], poolNodeThree[1], poolNodeThree[2]))
                // Node 2 holds one random level-9 question.
                decisionTree?.addCorrectNode(1, 2, listOf(poolNodeNine[(0..2).random()]))

                // Node 4 holds one random level-12 question.
                decisionTree?.addCorrectNode(2, 4, listOf(poolNodeTwelve[(0..2).random()]))
                val pairFive = randomIndexPair()
                val pairSix = randomIndexPair()
                val pairSeven = randomIndexPair()
                val pairEight = randomIndexPair()
                // Two distinct questions from each of levels 5 to 8, eight in total.
                decisionTree?.addIncorrectNode(2, 5, listOf(poolNodeFive[pairFive.first],
                    poolNodeFive[pairFive.second],
                    poolNodeSix[pairSix.first],
                    poolNodeSix[pairSix.second],
                    poolNodeSeven[pairSeven.first],
                    poolNodeSeven[pairSeven.second],
                    poolNodeEight[pairEight.first],
                    poolNodeEight[pairEight.second]))

                val pairThirteen = randomIndexPair()
                val pairFourteen = randomIndexPair()
                // Two distinct questions from each of levels 13 and 14, plus all three of level
                // 15: seven in total.
                decisionTree?.addCorrectNode(4, 6, listOf(poolNodeThirteen[pairThirteen.first],
                    poolNodeThirteen[pairThirteen.second],
                    poolNodeFourteen[pairFourteen.first],
                    poolNodeFourteen[pairFourteen.second],
                    poolNodeFifteen[0],
                    poolNodeFifteen[1],
                    poolNodeFifteen[2]))
                val pairNine = randomIndexPair()
                val pairTen = randomIndexPair()
                // Two distinct questions from each of levels 9 and 10, plus all three of level 11:
                // seven in total.
                decisionTree?.addIncorrectNode(4, 7, listOf(poolNodeNine[pairNine.first],
                    poolNodeNine[pairNine.second],
                    poolNodeTen[pairTen.first],
                    poolNodeTen[pairTen.second],
                    poolNodeEleven[0],
                    poolNodeEleven[1],
                    poolNodeEleven[2]))
            }
            decisionTree?.print()
        }
    }

    // Two random indices in 0..2 that differ from each other
    private fun randomIndexPair(): Pair<Int, Int> {
        val first = (0..2).random()
        var second = (0..2).random()
        // On a clash, 0 or 1 moves up and 2 moves down, so both values stay in 0..2: (1,1) becomes
        // (1,2) and (2,2) becomes (2,1). Pairs are not equally likely; with first 0, the second
        // ends as 1 two times in three.
        if (first == second) {
            when (first) {
                0, 1 -> second++
                2 -> second--
            }
        }
        return Pair(first, second)
    }

    /**
     * The increment comes first so the theme and locale checks see the new step; the screen is
     * then rendered for it.
     */
    private fun advanceStep() {
        step++
        notifyThemeSelected()
        applyLocale()
        showCurrentStep()
    }

    /**
     * finish() follows the start, so going back from AuthActivity does not return to the quiz.
     */
    private fun openAuth() {
        val intent = Intent(this, AuthActivity::class.java).apply {
            putExtra("extra.SHOW_REGISTRATION_FRAGMENT", true)
            putExtra("extra.REGISTRATION_AFTER_START_QUIZ", true)
        }
        startActivity(intent, null)
        finish()
    }

    /**
     * Called from showResult before the step advances, and does nothing while the tree is still
     * null during the first part. Only answers to single-question nodes reach setDecision, and
     * blockPosition then restarts at 0 for the next list. Inside a multi-question node an answer
     * only moves blockPosition on; after the last one (for example 9 in the nine-question list at
     * step 17) the next screen is the animation, which does not read it.
     */
    private fun recordAnswer(isCorrectAnswer: Boolean) {
        if (decisionTree != null) {
            if (decisionTree?.getCurrentQuestions()?.size == 1) {
                blockPosition = 0
                decisionTree?.setDecision(isCorrectAnswer)
            } else {
                blockPosition++
            }
            Log.wtf("decision", "block position: $blockPosition")
            decisionTree?.getCurrentQuestions()?.forEach {
                Log.wtf("decision", "block: $it")
            }
        }
    }

    /**
     * Step numbers above 19 render nothing and leave the current views in place.
     */
    private fun showCurrentStep() {
        when (step) {
            0 -> showWelcomeStep()
            1 -> showLanguageStep()
            2 -> showCareerPathStep()
            3 -> showLearningStyleStep()
            4 -> showMotivationStep()
            5 -> showThemeStep()
            6 -> showExperienceStep()
            7 -> showFindOutLevelIntro()
            // The tree is built before the first level-test question because that screen reads its
            // current questions; after restoration the saved tree is reused.
            8 -> {
                buildDecisionTree()
                showFindOutLevelQuestion()
            }
            in 9..17 -> showFindOutLevelQuestion()
            18 -> showCourseAnimationStep()
            19 -> showCourseCreatedStep()
            else -> {}
        }
    }

    /**
     * If the first question or the quiz id is missing, nothing is removed or added and the
     * previous screen stays visible. The question needs at least four answers, and answer i is
     * bound to the i-th option below.
     */
    private fun showCareerPathStep() {
        val question = questions?.get(0)
        val quizId = quiz?.id

        if (question != null && quizId != null) {
            container.removeAllViews()
            val view = layoutInflater.inflate(R.layout.layout_start_quiz_career_path, null, false)

            view.findViewById<TextView>(R.id.careerTitle).apply {
                text = parseHtmlContent(question.title)
            }

            view.findViewById<TextView>(R.id.javaDeveloper).apply {
                val answer = question.answers[0]
                text = parseHtmlContent(answer.content)
            }

            // A tap only sends the answer; the step changes later, because advanceStep is reached
            // only from showResult, the welcome button and the finished animation.
            view.findViewById<View>(R.id.javaDeveloperCard).setOnClickListener {
                eventTracker.logSubscriptionStart("Java Developer")
                val answer = question.answers[0]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<TextView>(R.id.androidDeveloper).apply {
                val answer = question.answers[1]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.androidDeveloperCard).setOnClickListener {
                eventTracker.logSubscriptionStart("Android Developer")
                val answer = question.answers[1]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<TextView>(R.id.qaEngineer).apply {
                val answer = question.answers[2]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.qaEngineerCard).setOnClickListener {
                eventTracker.logSubscriptionStart("QA Automation")
                val answer = question.answers[2]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            // Unlike the three cards, this text is set without parseHtmlContent, and the click
            // listener is on the text view itself.
            view.findViewById<TextView>(R.id.decideLater).apply {
                val answer = question.answers[3]
                text = answer.content

                setOnClickListener {
                    eventTracker.logSubscriptionStart("Later")
                    quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
                }
            }

            container.addView(view)
        }
    }

    /**
     * Picking a language stores its locale for applyLocale and starts the first quiz part with its
     * key; the screen stays until the presenter calls back.
     */
    private fun showLanguageStep() {
        container.removeAllViews()
        val view = layoutInflater.inflate(R.layout.layout_choose_language_jr, null, false)

        val adapter = LanguageAdapter(
            getLocaleLanguages(this@QuizStartActivity),
            R.layout.item_lagnuage_jr
        )
        adapter.setListener {
            locale = it.locale
            quizPresenter.startQuizFirstPart(it.key)
            eventTracker.logLanguageChange(it.key)
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            this.adapter = adapter
        }

        container.addView(view)
    }

    /**
     * assignQuest here is the same call restoreQuizFinish makes after recreation.
     */
    private fun showCourseCreatedStep() {
        container.removeAllViews()
        val view = layoutInflater.inflate(R.layout.layout_start_quiz_course_created, null, false)

        view.findViewById<View>(R.id.getCourse).setOnClickListener {
            eventTracker.logCheckoutStart()
            quizPresenter.assignQuest()
        }

        container.addView(view)
    }

    /**
     * This step advances on its own: one second after the listener reports completed, advanceStep
     * moves from 18 to 19, the course-created screen.
     */
    private fun showCourseAnimationStep() {
        container.removeAllViews()
        val view = layoutInflater.inflate(R.layout.layout_start_quiz_create_course_animation, null, false)
        val progressView = view.findViewById<CircularProgressView>(R.id.progressView)
        val progressCount = view.findViewById<TextView>(R.id.progressCount)

        progressView.setOnProgressListener { progress, completed ->
            progressCount.text = progress.toString()
            if (completed) {
                progressView.postDelayed({
                    advanceStep()
                }, 1000L)
            }
        }

        container.addView(view)
    }

    /**
     * Used for steps 8 to 17, so questionIndex runs 0 to 9. The question comes from the tree's
     * current list at blockPosition, so recordAnswer must already have handled the previous
     * answer.
     */
    private fun showFindOutLevelQuestion() {
        container.removeAllViews()
        val view = layoutInflater.inflate(R.layout.layout_start_quiz_find_out_level_question, null, false)

        val questionsProgressContainer = view.findViewById<LinearLayout>(R.id.questionsProgressContainer)
        val questionIndex = step - 8

        // Question's progress indicator
        (0 until 10).forEach { index ->
            val progressImage = ImageView(this)

            // Ten segments of 26 by 8 dp with 3 dp on each side; only the one at questionIndex
            // uses the selected drawable, so step 12 highlights the fifth.
            val params = LinearLayout.LayoutParams(
                dpToPixels(26f).toInt(),
                dpToPixels(8f).toInt()
            )
            params.setMargins(
                dpToPixels(3f).toInt(),
                0,
                dpToPixels(3f).toInt(),
                0
            )
            progressImage.layoutParams = params

            if (questionIndex == index) {
                progressImage.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.bg_step_question_progress_selected)
                )
            } else {
                progressImage.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.bg_step_question_progress)
                )
            }
            questionsProgressContainer.addView(progressImage)
        }

        // Null when the tree is null; get throws if blockPosition is past the end of the current
        // list.
        val question = decisionTree?.getCurrentQuestions()?.get(blockPosition)
        val quizId = quiz?.id

        // Without a question or quiz id, the progress row is still shown but no title or answers.
        if (question != null && quizId != null) {
            view.findViewById<TextView>(R.id.findOutLevelTitle).apply {
                text = parseHtmlContent(question.title)
            }

            val nextQuestion = view.findViewById<TextView>(R.id.nextQuestionButton)
            val answersContainer = view.findViewById<LinearLayout>(R.id.questionAnswersContainer)
            // Holds the chosen answer's id, not its position, with -1 for nothing chosen yet; it
            // is shared by every answer listener and the next button of this render only.
            var chosenAnswer = -1
            val answers = mutableListOf<RadioButton>()
            for ((index, answer) in question.answers.withIndex()) {
                val answerView =
                    layoutInflater.inflate(R.layout.layout_start_quiz_answer_view, null, false)

                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(
                    0,
                    dpToPixels(16f).toInt(),
                    0,
                    0
                )
                answerView.layoutParams = params

                answerView.findViewById<TextView>(R.id.answerContent).apply {
                    text = parseHtmlContent(answer.content)
                }

                // Radio button of this answer
                val radioButton = answerView.findViewById<RadioButton>(R.id.answerRadioButton)

                // Clicking the answer container selects this answer
                val answerContainer = answerView.findViewById<View>(R.id.answerContainer)
                // The tag carries the answer id so the listener can read it from the clicked view.
                answerContainer.tag = answer.id
                answerContainer.setOnClickListener { v ->
                    // Handle radio button selection
                    chosenAnswer = v.tag as Int
                    nextQuestion.isClickable = true
                    nextQuestion.background = ContextCompat.getDrawable(
                        this@QuizStartActivity,
                        R.drawable.bg_question_next_button_enable
                    )
                    // Uncheck all other radio buttons
                    answers.asSequence().filter { it != v }.forEach {
                        // v is the answer container, never one of the radio buttons, so the filter
                        // keeps them all: every button is unchecked and the chosen one is checked
                        // again just below.
                        it.isChecked = false
                    }

                    // Set the current radio button as checked
                    answers[index].isChecked = true
                }
                // Buttons are added in answer order, so answers[index] in the listener above is
                // this answer's own button; the listener only runs after the loop has filled the
                // list.
                answers.add(radioButton)

                // Add the answer view to the answers container
                answersContainer.addView(answerView)
            }

            // A tap before any selection does nothing. logPointsEarned gets the question number
            // counted from 1, so 1 at step 8 and 10 at step 17.
            nextQuestion.setOnClickListener {
                if (chosenAnswer != -1) {
                    eventTracker.logPointsEarned(questionIndex + 1)
                    quizPresenter.setQuestionAnswer(quizId, question.id, chosenAnswer)
                }
            }
        }

        container.addView(view)
    }

    /**
     * The move to step 8, which builds the tree, only comes later through showResult.
     */
    private fun showFindOutLevelIntro() {
        container.removeAllViews()
        val view = layoutInflater.inflate(R.layout.layout_start_quiz_find_out_level, null, false)

        view.findViewById<View>(R.id.startQuiz2).setOnClickListener {
            eventTracker.logTrialEnd()
            quizPresenter.startQuizSecondPart()
        }

        container.addView(view)
    }

    /**
     * Screen order and answer order differ: game uses answer 1, classic answer 2 and plot answer
     * 0. As in the career step, missing data leaves the old screen in place.
     */
    private fun showLearningStyleStep() {
        val question = questions?.get(1)
        val quizId = quiz?.id

        if (question != null && quizId != null) {
            container.removeAllViews()
            val view = layoutInflater.inflate(R.layout.layout_start_quiz_learning_style, null, false)

            view.findViewById<TextView>(R.id.learningStyleTitle).apply {
                text = parseHtmlContent(question.title)
            }

            view.findViewById<TextView>(R.id.gameStyle).apply {
                val answer = question.answers[1]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.gameStyleCard).setOnClickListener {
                eventTracker.logLevelStart("SYNTAX.NONE")
                val answer = question.answers[1]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<TextView>(R.id.classicStyle).apply {
                val answer = question.answers[2]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.classicStyleCard).setOnClickListener {
                eventTracker.logLevelStart("SYNTAX.NEW")
                val answer = question.answers[2]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<TextView>(R.id.plotStyle).apply {
                val answer = question.answers[0]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.plotStyleCard).setOnClickListener {
                eventTracker.logLevelStart("SYNTAX.PRO")
                val answer = question.answers[0]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            container.addView(view)
        }
    }

    /**
     * Reads question 2 and its first three answers in option order; missing data leaves the old
     * screen in place.
     */
    private fun showMotivationStep() {
        val question = questions?.get(2)
        val quizId = quiz?.id

        if (question != null && quizId != null) {
            container.removeAllViews()
            val view = layoutInflater.inflate(R.layout.layout_start_quiz_motivation, null, false)

            view.findViewById<TextView>(R.id.motivationTitle).apply {
                text = parseHtmlContent(question.title)
            }

            view.findViewById<TextView>(R.id.motivationYes).apply {
                val answer = question.answers[0]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.motivationYesCard).setOnClickListener {
                eventTracker.logSubscriptionRenew("YES Always")
                val answer = question.answers[0]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<TextView>(R.id.motivationYesWhen).apply {
                val answer = question.answers[1]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.motivationYesWhenCard).setOnClickListener {
                eventTracker.logSubscriptionRenew("YES")
                val answer = question.answers[1]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<TextView>(R.id.motivationNo).apply {
                val answer = question.answers[2]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.motivationNoCard).setOnClickListener {
                eventTracker.logSubscriptionRenew("NO")
                val answer = question.answers[2]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            container.addView(view)
        }
    }

    /**
     * Reads question 5 and its first two answers; no screen here reads index 4.
     */
    private fun showExperienceStep() {
        val question = questions?.get(5)
        val quizId = quiz?.id

        if (question != null && quizId != null) {
            container.removeAllViews()
            val view = layoutInflater.inflate(R.layout.layout_start_quiz_programming_experience, null, false)

            view.findViewById<TextView>(R.id.experienceTitle).apply {
                text = parseHtmlContent(question.title)
            }

            view.findViewById<TextView>(R.id.experienceNo).apply {
                val answer = question.answers[0]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.experienceNoCard).setOnClickListener {
                eventTracker.logSearchTerm("zero")
                val answer = question.answers[0]
                // Only the "no experience" answer goes through
                // assignQuestWithLastQuestionAnswer. The other answer uses setQuestionAnswer.
                quizPresenter.assignQuestWithLastQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<TextView>(R.id.experienceYes).apply {
                val answer = question.answers[1]
                text = parseHtmlContent(answer.content)
            }

            view.findViewById<View>(R.id.experienceYesCard).setOnClickListener {
                eventTracker.logSearchTerm("non_zero")
                val answer = question.answers[1]
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            container.addView(view)
        }
    }

    /**
     * darkTheme is set before the answer is sent, so the value is in place when showResult moves
     * to step 6. The option views keep their layout text; only the title comes from the question.
     */
    private fun showThemeStep() {
        val question = questions?.get(3)
        val quizId = quiz?.id

        if (question != null && quizId != null) {
            container.removeAllViews()
            val view = layoutInflater.inflate(R.layout.layout_start_quiz_theme, null, false)

            view.findViewById<TextView>(R.id.quizThemeTitle).apply {
                text = parseHtmlContent(question.title)
            }

            view.findViewById<View>(R.id.quizThemeLight).setOnClickListener {
                darkTheme = false
                val answer = question.answers[0]
                eventTracker.logLevelComplete("Light")
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            view.findViewById<View>(R.id.quizThemeDark).setOnClickListener {
                darkTheme = true
                val answer = question.answers[1]
                eventTracker.logLevelComplete("Dark")
                quizPresenter.setQuestionAnswer(quizId, question.id, answer.id)
            }

            container.addView(view)
        }
    }

    /**
     * The only first-part screen that advances directly, without waiting for the presenter.
     */
    private fun showWelcomeStep() {
        container.removeAllViews()
        val view = layoutInflater.inflate(R.layout.layout_start_quiz_welcome, null, false)

        view.findViewById<View>(R.id.startQuiz1).setOnClickListener {
            eventTracker.logTrialStart()
            advanceStep()
        }

        container.addView(view)
    }

    /**
     * Only stored; the question screens read its id when they render.
     */
    override fun showQuiz(quiz: Quiz) {
        this.quiz = quiz
    }

    private val quizPresenter: QuizStartPresenter
        get() = quizPresenterLazy.value

    override fun getRootView(): View {
        return container
    }

    /**
     * Request code 98 is what onActivityResult matches.
     */
    override fun onQuizFinished() {
        // The purchase screen comes first; its result (request 98) opens registration.
        startActivityForResult(Intent(this, BillingActivity::class.java), 98)
    }

    /**
     * The keys must match those written in viewState.
     */
    override fun onViewStateRestored(savedState: Bundle?) {
        // getInt and getBoolean give 0 and false for absent keys, so a bundle without them
        // restarts at step 0.
        if (savedState != null) {
            questions = savedState.getParcelableArrayList<QuizQuestion>("extra.QUIZ_QUESTIONS")
            decisionTree = savedState.getParcelable("extra.DECISION_TREE")
            quiz = savedState.getParcelable("extra.QUIZ")
            step = savedState.getInt("extra.QUIZ_PROGRESS")
            blockPosition = savedState.getInt("extra.QUESTIONS_BLOCK_POSITION")
            quizFinished = savedState.getBoolean("extra.QUIZ_FINISH")
        }
    }

    /**
     * buildDecisionTree reads this list only while the tree is null, so a later replacement does
     * not change a tree already built.
     */
    override fun showQuestions(quizQuestions: List<QuizQuestion>) {
        questions = quizQuestions
    }

    /**
     * The safe cast stores null when the held list is not an ArrayList. Only these six values are
     * written, so locale and darkTheme hold their defaults after restoration.
     */
    override val viewState: Bundle get() {
        return Bundle().apply {
            putParcelableArrayList("extra.QUIZ_QUESTIONS", questions as? ArrayList<QuizQuestion>)
            putParcelable("extra.DECISION_TREE", decisionTree)
            putParcelable("extra.QUIZ", quiz)
            putInt("extra.QUIZ_PROGRESS", step)
            putInt("extra.QUESTIONS_BLOCK_POSITION", blockPosition)
            putBoolean("extra.QUIZ_FINISH", quizFinished)
        }
    }

    /**
     * Order matters: recordAnswer moves the tree and blockPosition first, and advanceStep then
     * renders the next screen from them; the reverse order would show the question just answered.
     */
    override fun showResult(isCorrectAnswer: Boolean) {
        recordAnswer(isCorrectAnswer)
        advanceStep()
    }

    /**
     * resultCode and data are not checked, so any result from BillingActivity, a cancel included,
     * opens registration.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            98 -> openAuth()
        }
    }

    /**
     * showCurrentStep renders whatever step is held at this point; restoreQuizFinish then calls
     * assignQuest if the saved flag was set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz_start)
        showCurrentStep()
        restoreQuizFinish()
    }

    /**
     * quizPresenter is lazy, so if nothing used it before, this call first resolves it from Koin.
     */
    override fun onDestroy() {
        super.onDestroy()
        quizPresenter.setView(null)
    }

    /**
     * The view is attached on every resume and cleared only in onDestroy.
     */
    override fun onResume() {
        super.onResume()
        quizPresenter.setView(this)
    }
}
