/*
 * Drives the quiz screens end to end on a simulated host: each test signs a user into the
 * inherited server, launches an activity through Host, acts on real views and waits with
 * Host.runUntil until the expected text or server state appears. The helpers chain together.
 * openCatalogue waits for the first list load, openQuiz clicks a row and follows the quiz it
 * starts, and answer picks and sends. The start-quiz tests instead track whichever single activity
 * is resumed, because that flow crosses several screens the test never holds. Assertions read both
 * the views and the server's recorded quizzes, bookmarks and quests.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.viewpager.widget.ViewPager
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import ru.lanrafen.android.extensions.FragmentAdapter
import org.robolectric.Shadows.shadowOf
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.auth.AuthActivity
import ru.lanrafen.android.ui.billing.BillingActivity
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.ui.quizzes.app.QuizzesAppActivity
import ru.lanrafen.android.ui.quizzes.start.QuizStartActivity
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.discussions
import ru.lanrafen.stub.quizzes

@RunWith(HostRunner::class)
class QuizTest : StandInTest() {

    /**
     * Collects the texts Host finds visible on the activity; most waits and assertions match whole
     * strings against this list.
     */
    private fun texts(activity: Activity) = Host.visibleTexts(activity)

    /**
     * Launches the catalogue and blocks until "Classes exam" is visible, which marks the first
     * quiz list as loaded before callers look up rows or search.
     */
    private fun openCatalogue() = Host.launch(Intent(app, QuizzesAppActivity::class.java)).also { Host.runUntil { "Classes exam" in texts(it) } }

    /** Taps the catalogue's row of [title] and opens the quiz it starts, once the quiz has loaded. */
    private fun openQuiz(catalogue: Activity, title: String): Activity {
        // The quiz list lives inside the fragment of the pager's current page, so the adapter is
        // asked for that page's fragment and its view; only rows already laid out as children can
        // be found and clicked.
        val pager = catalogue.findViewById<ViewPager>(R.id.viewPager)
        val list = (pager.adapter as FragmentAdapter).getItem(pager.currentItem).requireView().findViewById<RecyclerView>(R.id.quizzesRecyclerView)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.quizTitle).text == title }.performClick()
        // Host.follow returns the activity the click started; a visible addBookmark item is taken
        // as the sign that the quiz has loaded, since callers next read its toolbar and answers.
        return Host.follow()!!.also { quiz ->
            Host.runUntil { quiz.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.addBookmark)?.isVisible == true }
        }
    }

    /** Picks the shown question's answer [index] and sends it. */
    private fun answer(quiz: Activity, index: Int) {
        // The answer is picked by sending its container a lone ACTION_UP event at the origin
        // rather than a click; the level test's helper clicks instead.
        quiz.findViewById<LinearLayout>(R.id.questionAnswersContainer).getChildAt(index).findViewById<View>(R.id.answerContainer)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        quiz.findViewById<View>(R.id.nextQuestionButton).performClick()
    }

    @Test
    fun theCatalogueListsQuizzesAndSearchesThem() {
        Host.signIn(server)
        val catalogue = openCatalogue()
        assertTrue(texts(catalogue).containsAll(listOf("Java syntax test", "Loops quiz")))

        // Search opens from the toolbar item, then the query is set and submitted through
        // onEditorAction with action id 0.
        shadowOf(catalogue).clickMenuItem(R.id.search)
        catalogue.findViewById<EditText>(R.id.searchEditText).apply { setText("loop") }.onEditorAction(0)
        // Waiting for an entry to disappear, not for one to appear, proves the filtered list
        // replaced the full one; "loop" keeps only "Loops quiz".
        Host.runUntil { "Java syntax test" !in texts(catalogue) }
        assertTrue("Loops quiz" in texts(catalogue))
        assertFalse("Classes exam" in texts(catalogue))
    }

    @Test
    fun aTestQuizShowsEachAnswersResultThenTheFinalResultAndIsTakenAgainOnceClosed() {
        val user = Host.signIn(server)
        val catalogue = openCatalogue()
        // The first answer is right, the second wrong.
        fun take(): Activity = openQuiz(catalogue, "Java syntax test").also { quiz ->
            answer(quiz, 0)
            Host.runUntil { "Correct!" in texts(quiz) }
            // After the first answer the screen shows its result before moving on, so
            // nextQuestionButton is pressed a second time to reach the next question.
            quiz.findViewById<View>(R.id.nextQuestionButton).performClick()
            answer(quiz, 0)
            // The wrong second answer leaves one of two right, which ends this quiz as failed.
            Host.runUntil { "Quiz failed" in texts(quiz) }
        }
        val quiz = take()
        // Worked through: one right of two gives "1 / 2", this first try is attempt "1", and the
        // single wrong answer is the one row under wrong questions.
        assertEquals("1 / 2", quiz.findViewById<TextView>(R.id.appQuizResultValue).text)
        assertEquals("1", quiz.findViewById<TextView>(R.id.appQuizAttemptsValue).text)
        assertEquals(1, quiz.findViewById<LinearLayout>(R.id.wrongQuestionsContainer).childCount)
        // The server keeps the attempt per user and quiz 301, with both sent answers in its map.
        assertEquals(mapOf(1 to 11, 2 to 21), server.quizzes.attempts.getValue(user to 301).answers)

        // Back to the catalogue, whose tabs reload: the quiz has left the available ones and is closed.
        quiz.onBackPressed()
        // Results are not delivered by the host, so the quiz's result code and intent are handed
        // back to the catalogue by hand, which makes its tabs reload.
        shadowOf(catalogue).receiveResult(quiz.intent, shadowOf(quiz).resultCode, shadowOf(quiz).resultIntent)
        Host.runUntil { "Java syntax test" !in texts(catalogue) }
        // Page 2 of the pager is the tab of closed quizzes; false skips the scroll animation.
        catalogue.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, false)
        Host.runUntil { "Java syntax test" in texts(catalogue) }
        // The closed tab's row shows the score in the compact "1/2" form.
        assertTrue("1/2" in texts(catalogue))

        // Opened from the closed tab, it starts a new attempt at the first question.
        assertEquals("2", take().findViewById<TextView>(R.id.appQuizAttemptsValue).text)
    }

    @Test
    fun aQuizIsBookmarkedLikedSharedAndEndsInCongratulations() {
        val user = Host.signIn(server)
        val quiz = openQuiz(openCatalogue(), "Loops quiz")

        shadowOf(quiz).clickMenuItem(R.id.addBookmark)
        // The bookmark is checked at the server: the wait ends once the user's bookmarks hold a
        // QUIZ entry for quiz 302.
        Host.runUntil { server.discussions.bookmarks[user.id].orEmpty().any { it.type == "QUIZ" && it.entityId == 302 } }

        quiz.findViewById<View>(R.id.quizLikesButton).performClick()
        // Half a second of host time lets the likes list open and bind before its first holder is
        // looked up.
        Host.run(500)
        // Clicking the first row of the likes list sets the like; a count of "1" and a visible
        // like status confirm it.
        quiz.findViewById<RecyclerView>(R.id.likesRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.runUntil { quiz.findViewById<TextView>(R.id.quizLikesCount).text == "1" }
        assertEquals(View.VISIBLE, quiz.findViewById<View>(R.id.quizLikeStatus).visibility)

        shadowOf(quiz).clickMenuItem(R.id.share)
        // Sharing starts a wrapping intent; the intent actually shared is its EXTRA_INTENT, whose
        // EXTRA_TEXT must be the quiz's public link.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://learning-platform.example/quizzes/loops-quiz", shared.getStringExtra(Intent.EXTRA_TEXT))

        // Answer 1 finishes this quiz with the congratulation text.
        answer(quiz, 1)
        Host.runUntil { "Well done, the quiz is complete!" in texts(quiz) }
    }

    /**
     * Returns the one resumed activity that is not finishing, or null while none or several are
     * resumed, such as mid-transition; view and clickWhenShown build on this so the start-quiz
     * tests need no activity references.
     */
    private fun resumed() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).singleOrNull { !it.isFinishing }
    private fun <T : View> view(id: Int): T? = resumed()?.findViewById(id)
    private fun clickWhenShown(id: Int) {
        // Polling until the view exists covers both a screen still starting and a view not yet
        // inflated.
        Host.runUntil { view<View>(id) != null }
        view<View>(id)!!.performClick()
    }

    /** Walks the start quiz from its welcome page (in English) to the level test's first question. */
    private fun toLevelTest(open: () -> Unit = { Host.launch(Intent(app, QuizStartActivity::class.java)) }) {
        // The default opener launches the start quiz directly; the first-start test passes one
        // that goes through the splash and walkthrough instead.
        open()
        clickWhenShown(R.id.startQuiz1)
        // A short run lets the next page bind its list before its third row is clicked.
        Host.run(100)
        view<RecyclerView>(R.id.recyclerView)!!.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Each card is clicked once it appears, in this order, as each choice reveals the next
        // page; startQuiz2 leads into the level test.
        listOf(R.id.javaDeveloperCard, R.id.gameStyleCard, R.id.motivationYesCard, R.id.quizThemeLight, R.id.experienceYesCard,
            R.id.startQuiz2).forEach { clickWhenShown(it) }
        Host.runUntil { view<View>(R.id.findOutLevelTitle) != null }
    }

    /** Picks the level test question's answer [index] (1 is the right one) and goes on; returns the next question. */
    private fun answerLevelQuestion(index: Int): String? {
        // The current title is kept so the wait below can tell that a new question replaced it;
        // two equal titles in a row would stall that wait.
        val title = view<TextView>(R.id.findOutLevelTitle)!!.text.toString()
        view<LinearLayout>(R.id.questionAnswersContainer)!!.getChildAt(index).findViewById<View>(R.id.answerContainer).performClick()
        view<View>(R.id.nextQuestionButton)!!.performClick()
        Host.runUntil { view<TextView>(R.id.findOutLevelTitle)?.text?.toString() != title }
        // Null once the level test has ended and no title remains.
        return view<TextView>(R.id.findOutLevelTitle)?.text?.toString()
    }

    @Test
    fun theStartQuizEndsInRegistrationAndMarksTheQuizFinished() {
        // The app's first start: the splash, then the walkthrough's start button.
        toLevelTest {
            // The splash runs for three seconds of host time before moving on; each follow takes
            // the activity just started, first the walkthrough and then the start quiz.
            Host.launchApp()
            Host.run(3000)
            Host.follow()!!.findViewById<View>(R.id.startButton).performClick()
            Host.follow()
        }
        // Ten right answers complete the level test; the returned titles are not needed here.
        repeat(10) { answerLevelQuestion(1) }
        val start = resumed()!!
        clickWhenShown(R.id.getCourse)
        // The purchase screen comes between the quiz and registration; leaving it unpaid goes on to registration.
        var purchase = shadowOf(start).nextStartedActivityForResult
        // nextStartedActivityForResult consumes what it returns, so the lambda checks the last
        // read start and, if its request code is not 98, reads again and reports false until the
        // purchase request appears.
        Host.runUntil { purchase?.requestCode == 98 || false.also { purchase = shadowOf(start).nextStartedActivityForResult } }
        assertEquals(BillingActivity::class.java.name to 98, purchase!!.intent.component!!.className to purchase!!.requestCode)
        // Cancelling the purchase is what sends the start quiz on to registration and finishes it.
        shadowOf(start).receiveResult(purchase!!.intent, Activity.RESULT_CANCELED, null)
        Host.runUntil { start.isFinishing }

        // The registration screen is read from the application's list of started activities.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("extra.SHOW_REGISTRATION_FRAGMENT", false))
        assertTrue(preferences.isStartQuizFinished() && preferences.hasSubscription() && !preferences.isQuizStarted())
        assertEquals("ENGLISH", runBlocking { preferences.getAppLanguage() })
        assertEquals(listOf("QUEST_JAVA_CORE"), server.quizzes.assignedQuests.values.toList())
    }

    @Test
    fun theLevelTestsFirstAnswerPicksTheNextQuestions() {
        toLevelTest()
        // A right first answer (index 1) moves from the 10 to 12 sums to the 25 to 27 sums; each
        // step draws one of three questions.
        assertTrue(view<TextView>(R.id.findOutLevelTitle)!!.text.toString() in listOf("10 + 10 = ?", "11 + 11 = ?", "12 + 12 = ?"))
        assertTrue(answerLevelQuestion(1) in listOf("25 + 25 = ?", "26 + 26 = ?", "27 + 27 = ?"))
        // Finishing the screen leaves no resumed activity, so the second walk starts fresh and
        // resumed() again finds a single one.
        resumed()!!.finish()

        toLevelTest()
        // A wrong first answer (index 0) drops the next question to "1 + 1 = ?".
        assertEquals("1 + 1 = ?", answerLevelQuestion(0))
    }

    @Test
    fun aHelpQuestionsDetailsTakeTheFontSizeSetOnThem() {
        Host.signIn(server)
        // The question is fetched through the Repository registered in Koin, so the screen gets
        // the same kind of object it receives in its extra.
        val question = runBlocking { KoinContextHandler.get().get<Repository>().getQuestion(1) }
        val screen = Host.launch(Intent(app, QuestionActivity::class.java).putExtra("extra.QUESTION", question))
        Host.runUntil { question.title in texts(screen) }
        assertTrue(texts(screen).containsAll(listOf("Mentor Max", "Kazan")))

        shadowOf(screen).clickMenuItem(R.id.more)
        // The overflow menu is a popup whose content is either a ListView or a container holding
        // one as its first child, so both shapes are handled.
        val menu = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        // Item 0 is the entry that brings up the seek bar used next.
        menu.performItemClick(menu.getChildAt(0), 0, 0)
        // With the bar at 8, applying stores font size 18 and sets the web view's text zoom to
        // 110.
        screen.findViewById<SeekBar>(R.id.seekBar).progress = 8
        shadowOf(screen).clickMenuItem(R.id.applyFontSize)
        assertEquals(18, preferences.getFontSize())
        assertEquals(110, screen.findViewById<WebView>(R.id.webView).settings.textZoom)
    }
}
