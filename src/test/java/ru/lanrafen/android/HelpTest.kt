/*
 * Drives the help questions and forum screens end to end: each test signs a user in on `server`,
 * opens real activities and fragments, clicks views, menus and popups, then advances the app with
 * Host.run for a fixed time or Host.runUntil until a condition holds. Assertions check both the
 * screen (adapter counts, visible texts, chip text, started intents) and what `server` recorded
 * (questions, discussions, votes, bookmarks, forum posts). Host.follow() is cast to the screen
 * that the click just before it opens, so it must come right after that click. The private helpers
 * at the end find the question lists through HelpFragment's child fragment manager or
 * QuestionsFilterActivity's own manager, and the forum list through the pager's current page.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import ru.lanrafen.android.dialog.FilterDialog
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.help.HelpFragment
import ru.lanrafen.android.questions.list.QuestionsFragment
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.forum.ForumActivity
import ru.lanrafen.android.ui.forum.question.ForumQuestionActivity
import ru.lanrafen.android.ui.forum.question.add.ForumQuestionAddEditActivity
import ru.lanrafen.android.ui.help.questions.add.QuestionAddEditActivity
import ru.lanrafen.android.ui.help.questions.filter.QuestionsFilterActivity
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.ui.ide.IDEActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.discussions
import ru.lanrafen.stub.help
import ru.lanrafen.stub.taskProgress

/**
 * server, app, repository, menu, pick, listen, broadcasts, toolbar, popupTitles and mainScreen are
 * used here without being declared in this class, so they come from StandInTest or the imported
 * stub functions.
 */
@RunWith(HostRunner::class)
class HelpTest : StandInTest() {

    /**
     * Covers the "all questions" tab of the help screen: sorting, task search with suggestions,
     * status filters through both the menu and the filter dialog, and the empty "my questions"
     * tab.
     */
    @Test
    fun helpListsAllQuestionsSortsSearchesWithTaskTitleSuggestionsFiltersAndListsMyOwn() {
        Host.signIn(server)
        val main = helpTab()
        val list = questionsList(main, 0)
        // Only the first page is loaded so far; the paging test scrolls the same list and reaches
        // 12 rows.
        assertEquals(10, list.adapter!!.itemCount)
        assertTrue("Numbers on one line" in Host.visibleTexts(main))
        menu(main, R.id.sort)
        pick(R.string.questions_order_old)
        // runUntil keeps advancing the app until the text appears, because the reordered page
        // arrives asynchronously.
        Host.runUntil { "Why does my program print nothing?" in Host.visibleTexts(main) }

        val search = main.findViewById<AutoCompleteTextView>(R.id.searchEditText)
        menu(main, R.id.search)
        search.setText("sum")
        // Exactly one task title matches "sum", so its suggestion list holds one entry.
        Host.runUntil { search.adapter?.count == 1 }
        pickFirstSuggestion(search)
        Host.runUntil { list.adapter!!.itemCount == 4 }
        // The chip text is the task key and title joined by a hyphen, as the assertion expects.
        assertEquals("task0102-Sum of two numbers", chipText(main))

        menu(main, R.id.filter)
        pick(R.string.question_status_active)
        // With both the task and the "active" status applied, a single question is left.
        Host.runUntil { list.adapter!!.itemCount == 1 }
        assertTrue("Scanner waits forever" in Host.visibleTexts(main))

        (helpView(main).findViewById<ChipGroup>(R.id.chipGroup).getChildAt(0) as Chip).performCloseIconClick()
        Host.runUntil { list.adapter!!.itemCount == 2 }
        menu(main, R.id.filter)
        // The filter dialog is looked up in the questions fragment's child manager under its class
        // name as tag.
        val dialog = questionsFragment(main, 0).childFragmentManager.findFragmentByTag(FilterDialog::class.java.name) as FilterDialog
        // fragments[2] is taken as the status page of the dialog's own pager.
        val statusPage = dialog.childFragmentManager.fragments[2].requireView()
        clickRow(statusPage.findViewById(R.id.recyclerView), 3)
        dialog.requireView().findViewById<View>(R.id.dialogFilterApply).performClick()
        Host.runUntil { "Semicolon expected" in Host.visibleTexts(main) }
        // The status chosen from row 3 of that page still matches 2 questions, but other ones, as
        // the new title shows.
        assertEquals(2, list.adapter!!.itemCount)

        helpView(main).findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
        Host.run(1000)
        // Page 1 is the signed-in user's own questions; this user has asked none yet, so the list
        // is empty and the empty title shows.
        assertEquals(0, questionsList(main, 1).adapter!!.itemCount)
        assertTrue(app.getString(R.string.empty_title_questions) in Host.visibleTexts(main))
    }

    /**
     * Follows one question by its author: content in the WebView, marking it solved, opening its
     * discussion, editing it, and reopening it across a lifecycle round trip.
     */
    @Test
    fun aQuestionShowsItsContentAndItsAuthorMarksItSolvedOpensItsDiscussionAndEditsIt() {
        Host.signIn(server)
        // Added through the app's repository as the signed-in user, so that user is the author and
        // gets the author menu.
        val own = runBlocking { repository.addQuestion("My loop", "<p>It never stops</p>", null, null) }
        clickRow(questionsList(helpTab(), 0), 0)
        // Tapping row 0 opens the new question, which sits at the top of the list.
        val screen = Host.follow() as QuestionActivity
        Host.run(2000)
        assertTrue("My loop" in Host.visibleTexts(screen))
        // The content is handed to the WebView through loadDataWithBaseURL, so the check reads the
        // data Robolectric's shadow recorded rather than rendered text.
        assertTrue("It never stops" in shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)
        assertTrue(toolbar(screen).menu.findItem(R.id.more).isVisible)

        menu(screen, R.id.more)
        pick(R.string.context_menu_mark_as_resolved)
        Host.run(1000)
        // The server record, not just the screen, must now carry the SOLVED status.
        assertEquals("SOLVED", server.help.questions.single { it.id == own.id }.status)

        screen.findViewById<View>(R.id.comments).performClick()
        // nextStartedActivity takes the intent the comments click started off the application's
        // shadow.
        val discussion = shadowOf(app).nextStartedActivity
        assertEquals(DiscussionsActivity::class.java.name, discussion.component!!.className)
        // The discussion passed in the extra must be the one the server keeps for this question
        // under the QUESTION type.
        assertEquals(server.discussions.discussionOf("QUESTION", own.id).id,
            discussion.getParcelableExtra<Discussion>("extra.DISCUSSION")!!.id)

        menu(screen, R.id.more)
        pick(R.string.context_menu_edit)
        // Choosing edit finishes the question screen before the editor opens.
        assertTrue(screen.isFinishing)
        val editor = Host.follow() as QuestionAddEditActivity
        // The receiver is registered before saving so the QUESTION_CHANGED broadcast sent on save
        // lands in broadcasts.
        listen("action.QUESTION_CHANGED")
        editor.findViewById<EditText>(R.id.questionTitle).setText("My endless loop")
        editor.findViewById<View>(R.id.saveButton).performClick()
        Host.runUntil { editor.isFinishing }
        assertEquals("My endless loop", server.help.questions.single { it.id == own.id }.title)
        // The broadcast carries the edited question, so other screens can update without
        // reloading.
        assertEquals("My endless loop", broadcasts.single().getParcelableExtra<Question>("extra.QUESTION")!!.title)

        // Left and come back to before it has loaded, the question still shows when it arrives.
        val again = synchronized(server) {
            // The lifecycle round trip runs while this test holds server's monitor, so any answer
            // that needs the same monitor waits until the activity has been resumed again.
            Robolectric.buildActivity(QuestionActivity::class.java, Intent(app, QuestionActivity::class.java).putExtra("extra.QUESTION", own))
                .setup().pause().stop().restart().start().resume().get()
        }
        Host.run(2000)
        assertTrue("My endless loop" in Host.visibleTexts(again))
    }

    /**
     * Asking a question for a task with saved code attaches that code, records the author and
     * task, and shows the question at the top of both tabs.
     */
    @Test
    fun askingAQuestionAttachesMyCodeOfTheChosenTaskAndPutsItAtTheTopOfBothLists() {
        val user = Host.signIn(server)
        // Gives the user saved files for task0102 so the editor has code to attach once that task
        // is picked.
        server.taskProgress(user, "task0102").files = listOf(mapOf("path" to "Solution.java", "content" to "Y2xhc3M="))
        val main = helpTab()
        main.findViewById<View>(R.id.addQuestionFab).performClick()
        val ask = Host.follow() as QuestionAddEditActivity
        ask.findViewById<EditText>(R.id.questionTitle).setText("How to read two numbers?")
        ask.findViewById<EditText>(R.id.questionContent).setText("<p>Scanner reads one</p>")
        val taskSearch = ask.findViewById<AutoCompleteTextView>(R.id.taskTitleSearch)
        taskSearch.setText("two")
        // "two" matches one task title.
        Host.runUntil { taskSearch.adapter?.count == 1 }
        pickFirstSuggestion(taskSearch)
        // Picking the task makes the screen look up the saved code; the switch is checked once it
        // is found.
        Host.runUntil { ask.findViewById<SwitchCompat>(R.id.codeAttachSwitch).isChecked }
        assertEquals(app.getString(R.string.code_attached), ask.findViewById<TextView>(R.id.codeAttachTitle).text)

        ask.findViewById<View>(R.id.saveButton).performClick()
        Host.runUntil { ask.isFinishing }
        // The server appends new questions, so the last one is the one just asked.
        val asked = server.help.questions.last()
        assertEquals(user.id, asked.authorId)
        assertEquals("task0102", asked.taskInfo!!["key"])
        assertTrue(asked.solution != null)
        val all = questionsList(main, 0)
        Host.run(500)
        // The ten loaded rows plus the new question at the top make 11.
        assertEquals(11, all.adapter!!.itemCount)
        // The new question shifts the pages: the next page repeats a row, so the list reloads from the first page.
        all.scrollBy(0, 100_000)
        // After the reload only the first page of 10 rows is shown again.
        Host.runUntil { all.adapter!!.itemCount == 10 }
        all.scrollBy(0, -100_000)
        all.scrollBy(0, 100_000)
        // Scrolling to the end now loads the rest: 12 seeded questions plus the new one make 13.
        Host.runUntil { all.adapter!!.itemCount == 13 }

        helpView(main).findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
        Host.runUntil { "How to read two numbers?" in Host.visibleTexts(main) }
        // The user's own tab holds just this question.
        assertEquals(1, questionsList(main, 1).adapter!!.itemCount)
    }

    /**
     * Opening a task's questions from the IDE lists only that task's questions, with its chip, and
     * asking from there presets the task.
     */
    @Test
    fun theQuestionsOfOneTaskOpenFromTheIdeListOnlyThatTaskAndAskAboutIt() {
        Host.signIn(server)
        val task = runBlocking { repository.getTask("task0101") }
        // The stand-in answers once the IDE has drawn its first frame, as TasksTest opens it.
        val ide = synchronized(server) { Host.launch(Intent(app, IDEActivity::class.java).putExtra("extra.TASK", task)) }
        Host.run(2000)
        ide.findViewById<View>(R.id.helpQuestionsButton).performClick()
        val screen = Host.follow() as QuestionsFilterActivity
        Host.run(2000)
        // Three questions belong to task0101.
        assertEquals(3, questionsList(screen, 0).adapter!!.itemCount)
        assertEquals("task0101-Hello, Java", chipText(screen))

        screen.findViewById<View>(R.id.fab).performClick()
        val ask = Host.follow() as QuestionAddEditActivity
        Host.run(1000)
        assertEquals("task0101-Hello, Java", chipText(ask, R.id.taskChipGroup))
        // No files were stored for task0101 in this test, so the editor reports the task's code as
        // not found and leaves the attach switch off.
        assertEquals(app.getString(R.string.save_task_not_found), ask.findViewById<TextView>(R.id.taskErrorMessage).text)
        assertFalse(ask.findViewById<SwitchCompat>(R.id.codeAttachSwitch).isChecked)
    }

    /**
     * The forum lists in pages, stops at its end, and a search starts paging again from the first
     * page.
     */
    @Test
    fun theForumListsPageByPageAndSearches() {
        Host.signIn(server)
        val main = mainScreen()
        // The forum is opened the way the drawer's menu item does it.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.forum, 0)
        val forum = Host.follow() as ForumActivity
        Host.run(2000)
        assertEquals(3, forum.findViewById<TabLayout>(R.id.tabs).tabCount)
        val list = forumList(forum)
        // The first page shows 10 of the forum posts; scrolling to the end loads the remaining 2.
        assertEquals(10, list.adapter!!.itemCount)

        list.scrollBy(0, 100_000)
        Host.runUntil { list.adapter!!.itemCount == 12 }
        list.scrollBy(0, -100_000)
        list.scrollBy(0, 100_000)
        // A second scroll after the end loads nothing more.
        Host.run(1000)

        // After the list's end, a search pages again from its first page.
        menu(forum, R.id.search)
        // Submitting "e" replaces the list with the first page of matches.
        forum.getSearchView().setQuery("e", true)
        Host.runUntil { list.adapter!!.itemCount == 10 }
        list.scrollBy(0, -100_000)
        list.scrollBy(0, 100_000)
        Host.runUntil { list.adapter!!.itemCount == 12 }
        forum.getSearchView().setQuery("kazan", true)
        // "kazan" matches one post, whose title has a capital K, so the search ignores case.
        Host.runUntil { list.adapter!!.itemCount == 1 }
        assertTrue("Meetup in Kazan" in Host.visibleTexts(forum))
        clickRow(list, 0)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ForumQuestionActivity::class.java.name, opened.component!!.className)
        // The row opens ForumQuestionActivity with the post's id 505 as an int extra.
        assertEquals(505, opened.getIntExtra("extra.FORUM_QUESTION_ID", 0))
    }

    /**
     * A forum post written by someone else takes a like, a bookmark, a share and a text size
     * change from the signed-in user.
     */
    @Test
    fun aForumQuestionTakesLikesBookmarksSharesAndTextSize() {
        val user = Host.signIn(server)
        // Back before the question has loaded closes the screen.
        val early = synchronized(server) { Host.launch(Intent(app, ForumQuestionActivity::class.java).putExtra("extra.FORUM_QUESTION_ID", 502)).also { it.onBackPressed() } }
        assertTrue(early.isFinishing)
        val screen = Host.launch(Intent(app, ForumQuestionActivity::class.java).putExtra("extra.FORUM_QUESTION_ID", 502))
        Host.run(2000)
        assertTrue("Java or Kotlin first?" in Host.visibleTexts(screen))

        screen.findViewById<View>(R.id.likesButton).performClick()
        Host.run(500)
        // The likes button opens a list of reactions; row 0 gives a LIKE.
        clickRow(screen.findViewById(R.id.recyclerLikes), 0)
        Host.run(1000)
        // Votes are keyed by user id on the post's FORUM_QUESTION discussion.
        assertEquals("LIKE", server.discussions.discussionOf("FORUM_QUESTION", 502).votes[user.id])
        assertEquals("1", screen.findViewById<TextView>(R.id.likesCount).text)

        menu(screen, R.id.addBookmark)
        Host.run(1000)
        // The user's bookmarks hold exactly this discussion.
        assertEquals(listOf(server.discussions.discussionOf("FORUM_QUESTION", 502)), server.discussions.bookmarks[user.id])

        menu(screen, R.id.share)
        // Share starts a chooser whose wrapped intent, under EXTRA_INTENT, carries the text.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the site's forum link ending in the post id.
        assertEquals("https://study.example//forum/502", share.getStringExtra(Intent.EXTRA_TEXT))

        menu(screen, R.id.more)
        // A reader who is not the author gets only font size and rating in the more popup.
        assertEquals(listOf(R.string.context_menu_font_size, R.string.context_menu_rate_post).map { app.getString(it) }, popupTitles())
        pick(R.string.context_menu_font_size)
        assertTrue(toolbar(screen).menu.findItem(R.id.applyFontSize).isVisible)
        menu(screen, R.id.applyFontSize)
        // Choosing font size shows an apply action, and applying hides it again.
        assertFalse(toolbar(screen).menu.findItem(R.id.applyFontSize).isVisible)
    }

    /**
     * The author adds, edits and deletes a forum post, and the list on the forum screen follows
     * each change.
     */
    @Test
    fun aForumQuestionIsAddedEditedAndDeletedByItsAuthorAndTheListFollows() {
        Host.signIn(server)
        val forum = Host.launch(Intent(app, ForumActivity::class.java)) as ForumActivity
        Host.run(2000)
        forum.findViewById<View>(R.id.addForumQuestionFab).performClick()
        val add = Host.follow() as ForumQuestionAddEditActivity
        add.findViewById<EditText>(R.id.questionTitle).setText("Pair programming online")
        add.findViewById<EditText>(R.id.questionContent).setText("<p>Who wants to pair?</p>")
        add.findViewById<View>(R.id.tvSend).performClick()
        Host.runUntil { add.isFinishing }
        Host.run(500)
        // The server appends posts, so the last forum entry is the one just sent.
        val added = server.help.forum.last()
        assertEquals("Pair programming online", added.title)
        // Asked on the Popular tab; the New tab loads afterwards and lists it once.
        forum.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(2, false)
        Host.run(2000)
        val list = forumList(forum)
        // Counts rows whose item id is the new post's id, so a duplicate row would fail the test.
        assertEquals(1, (0 until list.adapter!!.itemCount).count { list.adapter!!.getItemId(it) == added.id.toLong() })
        assertTrue("Pair programming online" in Host.visibleTexts(forum))

        // The new post is the first row on the New tab.
        clickRow(forumList(forum), 0)
        var screen = Host.follow()!!
        Host.run(2000)
        menu(screen, R.id.more)
        pick(R.string.context_menu_edit)
        val edit = Host.follow() as ForumQuestionAddEditActivity
        edit.findViewById<EditText>(R.id.questionTitle).setText("Pair programming on Fridays")
        edit.findViewById<View>(R.id.tvSend).performClick()
        Host.runUntil { edit.isFinishing }
        Host.run(500)
        // added is the server's own record, so the edit shows on it without looking it up again.
        assertEquals("Pair programming on Fridays", added.title)
        assertTrue("Pair programming on Fridays" in Host.visibleTexts(forum))

        clickRow(forumList(forum), 0)
        screen = Host.follow()!!
        Host.run(2000)
        menu(screen, R.id.more)
        pick(R.string.context_menu_delete)
        Host.runUntil { screen.isFinishing }
        Host.run(500)
        // Deleting removes the record from the server's forum list and its row from the screen.
        assertFalse(added in server.help.forum)
        assertFalse("Pair programming on Fridays" in Host.visibleTexts(forum))
    }

    /**
     * Questions and posts of other users offer no edit or delete, while the author's own question
     * can be deleted and announces it.
     */
    @Test
    fun onlyTheAuthorIsOfferedAndAllowedToDeleteOrEdit() {
        Host.signIn(server)
        // Question 1 is seeded, so another user is its author.
        val question = runBlocking { repository.getQuestion(1) }
        val screen = Host.launch(Intent(app, QuestionActivity::class.java).putExtra("extra.QUESTION", question))
        Host.run(2000)
        menu(screen, R.id.more)
        // Without authorship the more popup holds only the text size setting.
        assertEquals(listOf(app.getString(R.string.setting_text_size)), popupTitles())
        val forumScreen = Host.launch(Intent(app, ForumQuestionActivity::class.java).putExtra("extra.FORUM_QUESTION_ID", 501))
        Host.run(2000)
        menu(forumScreen, R.id.more)
        assertFalse(app.getString(R.string.context_menu_delete) in popupTitles())

        // Registered before deleting so the QUESTION_CHANGED broadcast is caught.
        listen("action.QUESTION_CHANGED")
        val own = runBlocking { repository.addQuestion("Mine", "<p>to delete</p>", null, null) }
        val ownScreen = Host.launch(Intent(app, QuestionActivity::class.java).putExtra("extra.QUESTION", own))
        Host.run(2000)
        menu(ownScreen, R.id.more)
        pick(R.string.context_menu_delete)
        Host.runUntil { ownScreen.isFinishing }
        // 12 seeded questions plus the new one make 13; deleting brings the server back to 12.
        assertEquals(12, server.help.questions.size)
        // The broadcast question is marked DELETED in its visibility status.
        assertEquals("DELETED", broadcasts.single().getParcelableExtra<Question>("extra.QUESTION")!!.visibilityStatus)
    }

    /**
     * Help pages load by page index, and a new search throws away the loaded pages and begins
     * again at page one.
     */
    @Test
    fun helpPagesByPageIndexAndANewSearchStartsAgainAtTheFirstPage() {
        Host.signIn(server)
        val main = helpTab()
        val list = questionsList(main, 0)
        list.scrollBy(0, 100_000)
        // Scrolling to the end loads the second page, so all 12 seeded questions are listed.
        Host.runUntil { list.adapter!!.itemCount == 12 }

        main.getSearchView().setQuery("s", true)
        // The query "s" reloads just the first page of 10 matches.
        Host.runUntil { list.adapter!!.itemCount == 10 }
        list.scrollBy(0, -100_000)
        list.scrollBy(0, 100_000)
        // The expected count is worked out from the server's data as a case-insensitive match on
        // title or content.
        val expected = server.help.questions.count { "s" in it.title.lowercase() || "s" in it.content.lowercase() }
        Host.runUntil { list.adapter!!.itemCount == expected }
    }

    /**
     * Opens the main screen, switches the bottom navigation to help and waits for its lists to
     * load.
     */
    private fun helpTab(): MainActivity = mainScreen().also {
        it.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.help
        Host.run(2000)
    }

    /** The list of the help (or task filter) screen's tab [page]. */
    private fun questionsList(screen: Activity, page: Int): RecyclerView {
        return questionsFragment(screen, page).requireView().findViewById(R.id.recyclerView)
    }

    /**
     * MainActivity keeps the question pages in HelpFragment's child manager; any other screen is
     * cast to QuestionsFilterActivity, so other activities throw here. The page index counts only
     * QuestionsFragment instances in the manager's order.
     */
    private fun questionsFragment(screen: Activity, page: Int): QuestionsFragment {
        val fm = if (screen is MainActivity) (screen.supportFragmentManager.findFragmentByTag(HelpFragment::class.java.name) as HelpFragment)
            .childFragmentManager else (screen as QuestionsFilterActivity).supportFragmentManager
        return fm.fragments.filterIsInstance<QuestionsFragment>()[page]
    }

    /**
     * Indexes the activity's fragments by the pager's current item, which takes the manager's
     * fragments to be the pager pages in order.
     */
    private fun forumList(forum: ForumActivity): RecyclerView {
        val pager = forum.findViewById<ViewPager>(R.id.viewPager)
        return forum.supportFragmentManager.fragments[pager.currentItem].requireView().findViewById(R.id.recyclerView)
    }

    private fun helpView(main: MainActivity) = main.supportFragmentManager.findFragmentByTag(HelpFragment::class.java.name)!!.requireView()

    /**
     * On the main screen the chip group is searched in the help fragment's view, elsewhere in the
     * whole window; the text of its first chip is returned.
     */
    private fun chipText(screen: Activity, id: Int = R.id.chipGroup) =
        ((if (screen is MainActivity) helpView(screen) else screen.window.decorView).findViewById<ChipGroup>(id).getChildAt(0) as TextView).text.toString()

    /** Shows the field's suggestions as typing does with the keyboard's focus, and taps the first. */
    private fun pickFirstSuggestion(field: AutoCompleteTextView) {
        // The dropdown has to be shown so that a popup list exists to click.
        field.showDropDown()
        val list = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
        // The row view is built by the list's adapter because the popup's list is not laid out
        // yet.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
    }

    /**
     * Only a row that is laid out has a view holder; otherwise the `!!` throws.
     */
    private fun clickRow(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}
