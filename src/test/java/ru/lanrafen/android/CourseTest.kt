/*
 * Covers the course part of the app: quests and their levels on the main screen's course tabs, a
 * level's lecture list with paging and dark matter locks, the all-lectures page with search and
 * filter, the lecture screen, and the tooltip tour across three screens. The private helpers come
 * first. They open the main screen after sign-in, find the course tab fragments, scroll a
 * RecyclerView item into view, and launch the level and lecture screens with parcelable extras
 * fetched from the repository. Other helpers find views laid over the screen, such as the discount
 * banner and the tooltip. Tests assert on the views and on the server's user state (blackMatter,
 * openedLectures), on broadcasts, and on stored preferences.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.lanrafen.android.banner.DiscountBanner
import ru.lanrafen.android.course.lectures.LecturesFragment
import ru.lanrafen.android.course.tabs.CourseTabsFragment
import ru.lanrafen.android.dialog.ActionDialog
import ru.lanrafen.android.dialog.FilterDialog
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.quests.Quest
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.quests.QuestsFragment
import ru.lanrafen.android.tooltip.ToolTipView
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.ui.course.levels.LecturesInLevelActivity
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.webview.AppWebView
import ru.lanrafen.android.widgets.fab.ExtendedFloatingActionButton
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.Place
import ru.lanrafen.stub.places
import ru.lanrafen.stub.SeedLecture

@RunWith(HostRunner::class)
class CourseTest : StandInTest() {

    /**
     * After sign-in the app is launched at its entry screen, which after a while starts the main
     * screen; follow returns that screen.
     */
    private fun openMain(): MainActivity {
        Host.signIn(server)
        Host.launchApp()
        Host.run(3000)
        return Host.follow() as MainActivity
    }

    /**
     * The course tabs fragment is added with its class name as tag.
     */
    private fun courseTabs(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag(CourseTabsFragment::class.java.name) as CourseTabsFragment

    /**
     * Takes the first child fragment of type T among the course tabs' pages.
     */
    private inline fun <reified T> page(main: MainActivity): T = courseTabs(main).childFragmentManager.fragments.filterIsInstance<T>().first()

    /**
     * A row far down has no view holder until scrolled to, so this waits until the list binds it.
     */
    private fun RecyclerView.item(position: Int): View {
        scrollToPosition(position)
        Host.runUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * from skips leading rows, as a level list's header at position 0.
     */
    private fun RecyclerView.titles(id: Int, from: Int = 0) = (from until adapter!!.itemCount).map { item(it).findViewById<TextView>(id).text.toString() }

    /**
     * Indexes into the repository's quests and that quest's levels, so (0, 1) is the second level
     * of the first quest.
     */
    private fun launchLevel(questIndex: Int, levelIndex: Int): LecturesInLevelActivity {
        val quest = runBlocking { repository.getQuests() }[questIndex]
        val level = runBlocking { repository.getQuestLevels(quest.key) }[levelIndex]
        return Host.launch(Intent(app, LecturesInLevelActivity::class.java).putExtra("extra.QUEST", quest).putExtra("extra.QUEST_LEVEL", level))
            as LecturesInLevelActivity
    }

    private fun lecture(key: String): Lecture = runBlocking { repository.getLecture(key) }

    private fun launchLecture(key: String) =
        Host.launch(Intent(app, LectureActivity::class.java).putExtra("extra.LECTURE", lecture(key))) as LectureActivity

    /**
     * Only direct children of the content view are checked, where overlays such as the banner are
     * added.
     */
    private inline fun <reified T> shown(activity: Activity): List<T> =
        activity.findViewById<ViewGroup>(android.R.id.content).let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<T>() }

    /** The tooltip shown over the activity's screen, or null. */
    private fun tooltip(activity: Activity): ToolTipView? {
        // The search goes from the last child back, so the view drawn on top is found first.
        fun find(view: View): ToolTipView? = view as? ToolTipView
            ?: (view as? ViewGroup)?.let { g -> (g.childCount - 1 downTo 0).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)
    }

    private fun ToolTipView.text() = findViewById<TextView>(R.id.toolTipDesc).text.toString()

    /** A tap on the tooltip at ([x], [y]) of its overlay. */
    private fun ToolTipView.tap(x: Float = 1f, y: Float = 1f) {
        // One ACTION_DOWN is all that is sent; the 100 ms run lets the tour move to its next step.
        val time = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        Host.run(100)
    }

    /** A tap on the tooltip inside the highlighted [view]. */
    private fun ToolTipView.tapOn(view: View) {
        // The overlay starts under the status bar, so its height is taken off the screen y: a view
        // at y 300, 40 high, with a 24 status bar is tapped at y 296.
        val xy = IntArray(2).also { view.getLocationOnScreen(it) }
        tap(xy[0] + view.width / 2f, xy[1] - context.getStatusBarHeight() + view.height / 2f)
    }

    @Test
    fun questsShowTheirLevelsTheBannerOnceADayAndALevelOpensItsLectures() {
        val main = openMain()
        val quests = page<QuestsFragment>(main).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        Host.runUntil { quests.adapter!!.itemCount == 2 }
        fun levels() = quests.item(0).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("First steps", "Control flow"), levels().titles(R.id.levelTitle))
        // Progress reads 0 of the level's 3 lectures, with the trailing space the view keeps.
        assertEquals("0/3 ", levels().item(0).findViewById<TextView>(R.id.levelProgressState).text.toString())
        assertEquals(listOf("Java Syntax", "Java Core"), quests.titles(R.id.questTitle))

        Host.runUntil { shown<DiscountBanner>(main).size == 1 }
        shown<DiscountBanner>(main).first().findViewById<View>(R.id.bannerClose).performClick()
        Host.run(500)
        // A lecture read meanwhile reloads the quests.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("action.LECTURE_CHANGED").putExtra("extra.LECTURE", lecture("syntax-0-0")))
        Host.run(2000)
        assertEquals(0, shown<DiscountBanner>(main).size)

        // A tap on a level opens its lectures with both the quest and the level as extras.
        levels().item(1).performClick()
        val level = Host.follow() as LecturesInLevelActivity
        assertEquals("QUEST_JAVA_SYNTAX", level.intent.getParcelableExtra<Quest>("extra.QUEST")!!.key)
        assertEquals("Control flow", level.intent.getParcelableExtra<QuestLevel>("extra.QUEST_LEVEL")!!.title)
    }

    @Test
    fun aLevelListsItsLecturesAndStartOpensTheRecommendedOne() {
        Host.signIn(server)
        val level = launchLevel(0, 0)
        val list = level.findViewById<RecyclerView>(R.id.recyclerView)
        // Four rows are the level header and its three lectures, so titles start at 1.
        Host.runUntil { list.adapter!!.itemCount == 4 }
        assertEquals(listOf("Hello, world", "Variables", "Strings"), list.titles(R.id.lectureTitle, 1))
        assertEquals("First steps", list.item(0).findViewById<TextView>(R.id.levelTitle).text.toString())
        val fab = level.findViewById<ExtendedFloatingActionButton>(R.id.fab)
        assertEquals(level.getString(R.string.start), fab.text.toString())

        // Start opens the recommended lecture, the first one here, and the button then reads
        // resume.
        fab.performClick()
        Host.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        val lecture = Host.follow() as LectureActivity
        assertEquals("syntax-0-0", lecture.intent.getParcelableExtra<Lecture>("extra.LECTURE")!!.key)
        assertEquals(level.getString(R.string.resume), fab.text.toString())
    }

    @Test
    fun aLevelOfMoreThanAPageLoadsItsSecondPageOnceOnScrolling() {
        Host.signIn(server)
        // Nine more lectures in Control flow make eleven: a page of ten and one more.
        val last = server.places.last { it.quest.key == "QUEST_JAVA_SYNTAX" && it.level == 1 }
        // The extra lectures get ids 902 to 910 and keys "syntax-1-2" to "syntax-1-10", placed
        // right after the level's last lecture.
        server.places.addAll(server.places.indexOf(last) + 1, (2..10).map { Place(last.quest, 1, it, SeedLecture(900 + it, "syntax-1-$it", "Extra $it")) })
        val level = launchLevel(0, 1)
        val list = level.findViewById<RecyclerView>(R.id.recyclerView)
        // Eleven rows are the header and the first page of ten lectures.
        Host.runUntil { list.adapter!!.itemCount == 11 }
        list.scrollBy(0, 100000)
        // The second page adds one row, the lecture with id 910.
        Host.runUntil { list.adapter!!.itemCount == 12 && list.adapter!!.getItemId(11) == 910L }
        // The third page is empty: paging stops, nothing more is added.
        repeat(2) { list.scrollBy(0, 100000); Host.run(1000) }
        assertEquals(listOf("Conditions", "Loops") + (2..10).map { "Extra $it" }, list.titles(R.id.lectureTitle, 1))
    }

    @Test
    fun aLockedLectureOpensOnlyWithEnoughDarkMatterAndAfterThePreviousOne() {
        val user = Host.signIn(server)
        // Only the first lecture is opened beforehand.
        runBlocking { repository.openLecture("QUEST_JAVA_SYNTAX", 0, 0) }
        val level = launchLevel(0, 0)
        val list = level.findViewById<RecyclerView>(R.id.recyclerView)
        Host.runUntil { list.adapter!!.itemCount == 4 }

        // Strings: affordable, but Variables before it is not opened.
        list.item(3).performClick()
        Host.runUntil { Host.visibleTexts(level).contains(level.getString(R.string.error_open_lecture)) }
        // The refusal starts no screen.
        assertNull(Host.follow())

        // Variables costs 1: a balance of exactly 1 is enough.
        user.blackMatter = 1
        // The price is met exactly, so the lecture opens.
        list.item(2).performClick()
        Host.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("syntax-0-1", shadowOf(app).nextStartedActivity.getParcelableExtra<Lecture>("extra.LECTURE")!!.key)

        user.blackMatter = 0
        list.item(2).performClick()
        // With no dark matter a dialog offers new tasks instead of the lecture.
        Host.runUntil { level.supportFragmentManager.findFragmentByTag(ActionDialog::class.java.name) != null }
        assertNull(Host.follow())
        val dialog = level.supportFragmentManager.findFragmentByTag(ActionDialog::class.java.name) as ActionDialog
        var openNewTasks = 0
        LocalBroadcastManager.getInstance(level).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { openNewTasks++ }
        }, IntentFilter("action.OPEN_NEW_TASKS"))
        // Its action sends one OPEN_NEW_TASKS broadcast and finishes the level screen.
        dialog.requireView().findViewById<View>(R.id.dialogNoDarkMatterAction).performClick()
        Host.run(200)
        assertEquals(1, openNewTasks)
        assertTrue(level.isFinishing)
    }

    @Test
    fun aLectureWithoutEnoughDarkMatterSaysSoAndTheQuestsLastLectureLeadsBackToTheQuests() {
        val user = Host.signIn(server)
        // Opens Hello world, Variables, Strings and Conditions, leaving Loops as the next lecture
        // of the quest.
        listOf(0 to 0, 0 to 1, 0 to 2, 1 to 0).forEach { (l, n) -> runBlocking { repository.openLecture("QUEST_JAVA_SYNTAX", l, n) } }

        // Loops costs 2; one is left.
        val loops = launchLecture("syntax-1-1")
        Host.runUntil { Host.visibleTexts(loops).contains(loops.getString(R.string.not_enough_dark_matter)) }

        // With the full price paid, Loops opens; it is the quest's last lecture, so next leads
        // back to the quests.
        user.blackMatter = 2
        val paid = launchLecture("syntax-1-1")
        val next = paid.findViewById<TextView>(R.id.nextButton)
        Host.runUntil { next.isShown }
        assertEquals(paid.getString(R.string.lecture_back_to_quests), next.text.toString())
        next.performClick()
        assertTrue(paid.isFinishing)
        // The result tells the caller to go back to the quests.
        assertTrue(shadowOf(paid).resultIntent.getBooleanExtra("extra.IS_BACK_TO_QUESTS", false))
    }

    @Test
    fun allLecturesPageSearchFilterAndOpen() {
        val main = openMain()
        courseTabs(main).selectLectures()
        val fragment = page<LecturesFragment>(main)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Ten lectures fill the first page; scrolling loads two more.
        Host.runUntil { list.adapter!!.itemCount == 10 }
        list.scrollBy(0, 100000)
        Host.runUntil { list.adapter!!.itemCount == 12 }

        val search = main.getSearchView()
        search.open()
        // The search runs on the keyboard's search action, not on each typed letter.
        search.findViewById<EditText>(R.id.searchEditText).apply { setText("loop") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.runUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Loops"), list.titles(R.id.lectureTitle))
        // Clearing the search restores the first page of ten.
        search.findViewById<View>(R.id.emptyButton).performClick()
        Host.runUntil { list.adapter!!.itemCount == 10 }

        shadowOf(main).clickMenuItem(R.id.filter)
        Host.runUntil { fragment.childFragmentManager.findFragmentByTag(FilterDialog::class.java.name)?.view != null }
        val filter = fragment.childFragmentManager.findFragmentByTag(FilterDialog::class.java.name) as FilterDialog
        val quests = filter.childFragmentManager.fragments[0].requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The third quest in the filter list is picked; its seven lectures remain, starting with
        // Classes.
        quests.item(2).performClick()
        filter.requireView().findViewById<View>(R.id.dialogFilterApply).performClick()
        Host.runUntil { list.adapter!!.itemCount == 7 }
        assertEquals("Classes", list.item(0).findViewById<TextView>(R.id.lectureTitle).text.toString())

        list.item(0).performClick()
        Host.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("core-0-0", opened.getParcelableExtra<Lecture>("extra.LECTURE")!!.key)
        // The lecture screen's answer at the quest's end (see the test above), as Android hands it back.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, Intent().putExtra("extra.IS_BACK_TO_QUESTS", true))
        // Receiving the back-to-quests result switches the course tabs to the quests page.
        assertEquals(0, courseTabs(main).requireView().findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun aLectureOpensOnTheServerAndShowsItsContentNeighboursTasksQuizzesLikesBookmarkAndComments() {
        val user = Host.signIn(server)
        runBlocking { repository.openLecture("QUEST_JAVA_SYNTAX", 0, 0) }
        val changed = mutableListOf<String>()
        // Every LECTURE_CHANGED broadcast adds its lecture's key, so the list shows which lectures
        // the screen reported.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { intent.getParcelableExtra<Lecture>("extra.LECTURE")?.let { changed += it.key } }
        }, IntentFilter("action.LECTURE_CHANGED"))

        val screen = launchLecture("syntax-0-1")
        // The quizzes list becomes visible only once the lecture has loaded, so it marks the end
        // of loading.
        Host.runUntil { screen.findViewById<RecyclerView>(R.id.quizzesList).visibility == View.VISIBLE }
        assertTrue("syntax-0-1" in user.openedLectures)
        // Opening Variables costs one dark matter and records it as opened on the server.
        assertEquals(4, user.blackMatter)
        assertEquals(listOf("syntax-0-1"), changed)
        assertEquals("Variables", screen.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertTrue(shadowOf(screen.findViewById<AppWebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("int x = 5;"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.previousButton).visibility)
        assertEquals(screen.getString(R.string.lecture_next), screen.findViewById<TextView>(R.id.nextButton).text.toString())
        val tasks = screen.findViewById<RecyclerView>(R.id.tasksList)
        assertEquals(1, tasks.adapter!!.itemCount)
        // Only the lecture's own quiz of the three.
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.quizzesList).adapter!!.itemCount)

        // A like raises the count to 1; the bookmark is confirmed both on screen and by the
        // repository.
        screen.findViewById<View>(R.id.likeButton).performClick()
        Host.runUntil { screen.findViewById<TextView>(R.id.likesCount).text.toString() == "1" }
        shadowOf(screen).clickMenuItem(R.id.addBookmark)
        Host.runUntil { Host.visibleTexts(screen).contains(screen.getString(R.string.bookmark_lecture_added)) }
        assertTrue(runBlocking { repository.isBookmarkAdded("syntax-0-1") })
        screen.findViewById<View>(R.id.commentsButton).performClick()
        assertEquals(DiscussionsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        // Next loads Strings in the same screen, reports it as changed, and charges one more.
        screen.findViewById<View>(R.id.nextButton).performClick()
        Host.runUntil { screen.findViewById<TextView>(R.id.toolbarTitle).text.toString() == "Strings" }
        assertEquals(listOf("syntax-0-1", "syntax-0-2"), changed)
        assertEquals(3, user.blackMatter)
    }

    @Test
    fun theTooltipTour() {
        val main = openMain()
        Host.runUntil { shown<DiscountBanner>(main).isNotEmpty() }
        shown<DiscountBanner>(main).first().findViewById<View>(R.id.bannerClose).performClick()
        Host.runUntil { tooltip(main) != null }
        // The tour starts once the banner is closed.
        assertEquals(main.getString(R.string.tool_tip_main_screen_desc_0), tooltip(main)!!.text())
        // Four plain taps step through the main screen's first tips, up to the one pointing at a
        // level.
        repeat(4) { tooltip(main)!!.tap() }
        val quests = page<QuestsFragment>(main).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(main.getString(R.string.tool_tip_main_screen_desc_4), tooltip(main)!!.text())
        // A tap inside the highlighted level moves the stored tour position to 5.
        tooltip(main)!!.tapOn(quests.item(0).findViewById<RecyclerView>(R.id.recyclerView).item(0))
        assertEquals(5, preferences.getToolTipPosition())

        val level = launchLevel(0, 0)
        Host.runUntil { tooltip(level) != null }
        assertEquals(level.getString(R.string.tool_tip_lectures_in_level_screen_desc), tooltip(level)!!.text())
        tooltip(level)!!.tapOn(level.findViewById<RecyclerView>(R.id.recyclerView).item(1))
        assertEquals(6, preferences.getToolTipPosition())

        val lecture = launchLecture("syntax-0-0")
        Host.runUntil { tooltip(lecture) != null }
        assertEquals(lecture.getString(R.string.tool_tip_lecture_screen_next_desc), tooltip(lecture)!!.text())
        // The close button is tapped through the overlay, at its own place, which moves the
        // position to 7.
        tooltip(lecture)!!.findViewById<View>(R.id.closeToolTip).let { tooltip(lecture)!!.tapOn(it) }
        assertEquals(7, preferences.getToolTipPosition())
        // The next lecture has a task: the tour's last two steps point at it.
        lecture.findViewById<View>(R.id.nextButton).performClick()
        Host.runUntil { tooltip(lecture)?.text() == lecture.getString(R.string.tool_tip_lecture_screen_task_desc_0) }
        tooltip(lecture)!!.tap()
        assertEquals(lecture.getString(R.string.tool_tip_lecture_screen_task_desc_1), tooltip(lecture)!!.text())
        // The two task steps bring the stored position to 9.
        tooltip(lecture)!!.tapOn(lecture.findViewById(R.id.tasksList))
        assertEquals(9, preferences.getToolTipPosition())
    }
}
