package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.dialog.AddDirDialog
import ru.lanrafen.android.dialog.AddFileDialog
import ru.lanrafen.android.dialog.CongratulationsDialog
import ru.lanrafen.android.dialog.RecommendationDialog
import ru.lanrafen.android.dialog.RenameDialog
import ru.lanrafen.android.dialog.SubscriptionDialog
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.tasks.TasksFragment
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.ide.IDEActivity
import ru.lanrafen.android.ui.ide.conditions.ConditionsFragment
import ru.lanrafen.android.ui.ide.project.TaskFilesFragment
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.tasks.tabs.TasksPagerFragment
import ru.lanrafen.android.ui.tasks.typing.TaskTypingActivity
import ru.lanrafen.android.ui.tasks.video.TaskVideoExoPlayerActivity
import ru.lanrafen.android.ui.tasks.video.TaskVideoYoutubeActivity
import ru.lanrafen.android.widgets.syntaxhighlight.SyntaxHighlighter
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.SeedTask
import ru.lanrafen.stub.User
import ru.lanrafen.stub.discussions
import ru.lanrafen.stub.taskProgress
import ru.lanrafen.stub.tasks

@RunWith(HostRunner::class)
class TasksTest : StandInTest() {

    /**
     * Tests change its fields or studyFormat before opening a screen, so the change is already in
     * place when that screen first loads.
     */
    private lateinit var user: User

    @Before
    fun signIn() {
        // JUnit runs the superclass's @Before start first, so server is already set when this
        // sign-in happens.
        user = Host.signIn(server)
    }

    /**
     * runBlocking holds the test thread until the suspending getTask returns, so the Task is in
     * hand before any screen is built with it.
     */
    private fun task(key: String): Task = runBlocking { KoinContextHandler.get().get<Repository>().getTask(key) }

    /**
     * The screen for the task, started as TaskNavigator starts it. The stand-in answers only once the screen has drawn
     * its first frame, as a device's network is slower than that: the answers find the options menu made.
     */
    private fun <T : Activity> open(type: Class<T>, key: String): T = task(key).let { task ->
        synchronized(server) { Robolectric.buildActivity(type, Intent(app, type).putExtra("extra.TASK", task)).setup().get() }
    }

    /** The IDE for the task, on its editor tab once the task's files are shown. */
    private fun openEditor(key: String) = open(IDEActivity::class.java, key).also { ide ->
        Host.runUntil { ide.supportFragmentManager.findFragmentByTag(TaskFilesFragment::class.java.name) != null }
        // Clicked only once TaskFilesFragment has been found, so the editor tab opens on files
        // that are already loaded.
        ide.findViewById<View>(R.id.code).performClick()
        // The nullable type lets the wait poll while the editor view is not inflated yet, instead
        // of throwing.
        Host.runUntil { ide.findViewById<SyntaxHighlighter?>(R.id.codeText) != null }
    }

    /**
     * Counts every adapter item, not just rows laid out. It gives 0 while the fragment has no
     * view, list or adapter, so a wait on it can begin before the list exists.
     */
    private fun count(list: Fragment) = list.view?.findViewById<RecyclerView>(R.id.rvTasks)?.adapter?.itemCount ?: 0

    /** The titles of the rows on screen. */
    private fun titles(list: Fragment): List<String> = list.view?.findViewById<RecyclerView>(R.id.rvTasks)?.let { rv ->
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.taskTitle)?.text?.toString() }
    } ?: listOf()

    /**
     * setText replaces the whole text of the current editor, so earlier code is dropped, not
     * appended to.
     */
    private fun IDEActivity.typeCode(code: String) = findViewById<SyntaxHighlighter>(R.id.codeText).setText(code)

    /**
     * Dialogs are found by their class name used as the fragment tag; the cast throws for an
     * activity that is not a FragmentActivity.
     */
    private fun Activity.dialog(type: Class<*>) =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag(type.name)

    @Test
    fun taskListsShowTasksByStatusSearchFilterOpenATaskAndReloadWhenATaskChanges() {
        val main = Host.launch(Intent(app, MainActivity::class.java)) as MainActivity
        // Setting selectedItemId acts as a tap on the tasks item of the bottom bar.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tasks
        // The pager's fragments in page order; only the first page, index 0, is checked in this
        // test.
        val lists = main.supportFragmentManager.findFragmentByTag(TasksPagerFragment::class.java.name)!!.requireView()
            .findViewById<ViewPager>(R.id.viewPager).getFragmentPagerAdapter().fragments
        // titles reads only the rows laid out, so the full 6 is checked through the adapter count
        // and the top two through their titles.
        Host.runUntil { count(lists[0]) == 6 }
        assertEquals(listOf("Hello, Java", "Sum of two numbers"), titles(lists[0]).take(2))
        val rows = lists[0].requireView().findViewById<RecyclerView>(R.id.rvTasks)
        (2..4).forEach { rows.scrollToPosition(it); Host.run(100); rows.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        // Robolectric hands back the most recent start first, so the three reads come out last to
        // first. reversed restores tap order: row 2 opens typing, row 3 the ExoPlayer video, row 4
        // the YouTube video.
        assertEquals(listOf(TaskTypingActivity::class.java.name, TaskVideoExoPlayerActivity::class.java.name, TaskVideoYoutubeActivity::class.java.name),
            (2..4).map { shadowOf(app).nextStartedActivity.component!!.className }.reversed())

        val search = main.findViewById<EditText>(R.id.searchEditText)
        search.setText("sum")
        // Sends the keyboard's search action to the field, so the search runs through the field's
        // editor-action listener.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Lowercase "sum" matches "Sum of two numbers" and none of the other five, so the match
        // ignores case.
        Host.runUntil { titles(lists[0]) == listOf("Sum of two numbers") }
        main.findViewById<View>(R.id.emptyButton).performClick()
        Host.runUntil { count(lists[0]) == 6 }
        (lists[0] as TasksFragment).onApply("QUEST_JAVA_CORE", "", "")
        // onApply with a quest key and two empty strings narrows the list to the one task of that
        // quest.
        Host.runUntil { titles(lists[0]) == listOf("A cat") }

        // After the filter the only row is at child 0; tapping it starts the IDE for that task.
        lists[0].requireView().findViewById<RecyclerView>(R.id.rvTasks).getChildAt(0).performClick()
        val ide = Host.follow() as IDEActivity
        // The key read back shows the tapped row passed the task itself in the same extra that
        // open uses.
        assertEquals("task0201", ide.intent.getParcelableExtra<Task>("extra.TASK")!!.key)

        server.taskProgress(user, "task0201").status = "SOLVED"
        // The status is changed on the server only; this broadcast is what makes the list fetch
        // again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("action.TASK_CHANGED"))
        // With its one task now SOLVED, the filtered list empties and shows the empty view.
        Host.runUntil { count(lists[0]) == 0 }
        assertEquals(main.getString(R.string.empty_new_tasks_title), lists[0].requireView().findViewById<TextView>(R.id.emptyViewTitle).text)
    }

    @Test
    fun scrollingToTheEndOfATaskListLoadsTheNextPageOnceWithoutRepeatsOrGaps() {
        (1..9).forEach { server.tasks += SeedTask(400 + it, "task090$it", "PRACTIC", "Paged task $it", quest = "QUEST_JAVA_SYNTAX", level = 1, lesson = 1) }
        val main = Host.launch(Intent(app, MainActivity::class.java)) as MainActivity
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.tasks
        val assigned = main.supportFragmentManager.findFragmentByTag(TasksPagerFragment::class.java.name)!!.requireView()
            .findViewById<ViewPager>(R.id.viewPager).getFragmentPagerAdapter().fragments[0]
        // Nine tasks are added, unnumbered above, to the six already there, so 15 in all, but the
        // first load stops at 10: one page. Scrolling to the end must then bring the last 5.
        Host.runUntil { count(assigned) == 10 }
        val rows = assigned.requireView().findViewById<RecyclerView>(R.id.rvTasks)
        // A scroll far past the end lands on the last row, which is what asks for the next page.
        rows.scrollBy(0, 100000)
        Host.runUntil { count(assigned) == 15 }
        // A task change reloads every page loaded so far, the last one included.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("action.TASK_CHANGED"))
        // A fixed wait, since the count stays 15 and gives the wait nothing to watch for.
        Host.run(1000)
        // Item ids must equal the server's task ids in server order, so a reload that lost,
        // repeated or reordered a page fails here.
        assertEquals(server.tasks.map { it.id.toLong() }, (0 until count(assigned)).map { rows.adapter!!.getItemId(it) })
        // A second scroll to the end, with nothing left to load, must add no page and repeat no
        // row; the same check follows.
        rows.scrollBy(0, 100000)
        Host.run(500)
        assertEquals(server.tasks.map { it.id.toLong() }, (0 until count(assigned)).map { rows.adapter!!.getItemId(it) })
    }

    @Test
    fun aCompileErrorShowsInTheConsole() {
        // Running code needs a premium profile; a free one gets the subscription dialog, as
        // aFreeProfileGetsTheSubscriptionDialogAndNoRun checks.
        user.fields["premiumStatus"] = "PREMIUM"
        val ide = openEditor("task0101")
        // The println has no semicolon, which gives the javac message "';' expected".
        ide.typeCode("package com.lanrafen.task.task0101;\n\npublic class Solution {\n    public static void main(String[] args) {\n        System.out.println(\"Hello, Java!\")\n    }\n}")
        ide.findViewById<View>(R.id.runCodeFab).performClick()
        // The output view is looked up nullable, so the wait polls without throwing while the view
        // is absent.
        Host.runUntil(30) { ide.findViewById<TextView?>(R.id.compilerOutput) != null }
        assertTrue(ide.findViewById<TextView>(R.id.compilerOutput).text.contains("';' expected"))
        // A run that fails to compile still moves the task from ASSIGNED to IN_PROGRESS.
        assertEquals("IN_PROGRESS", server.taskProgress(user, "task0101").status)
    }

    @Test
    fun aPassingRunMarksTheTaskSolvedForASubscriber() {
        user.fields["premiumStatus"] = "PREMIUM"
        // Read before the run, so the reward is checked as a difference: a solved task adds 2.
        val blackMatter = user.blackMatter
        val ide = openEditor("task0101")
        ide.typeCode("package com.lanrafen.task.task0101;\n\npublic class Solution {\n    public static void main(String[] args) {\n        System.out.println(\"Hello, Java!\");\n    }\n}")
        ide.findViewById<View>(R.id.runCodeFab).performClick()
        Host.runUntil(30) { ide.dialog(CongratulationsDialog::class.java) != null }
        assertEquals("SOLVED", server.taskProgress(user, "task0101").status)
        assertEquals(blackMatter + 2, user.blackMatter)
        // The console holds the program's output, with the newline println adds.
        assertEquals("Hello, Java!\n", ide.findViewById<TextView>(R.id.consoleOutput).text.toString())
    }

    @Test
    fun aFreeProfileGetsTheSubscriptionDialogAndNoRun() {
        val ide = openEditor("task0101")
        ide.findViewById<View>(R.id.runCodeFab).performClick()
        Host.runUntil { ide.dialog(SubscriptionDialog::class.java) != null }
        // The server counts no attempt, so a free profile's tap never reached a run.
        assertEquals(0, server.taskProgress(user, "task0101").attempts)
        assertEquals("ASSIGNED", server.taskProgress(user, "task0101").status)
    }

    @Test
    fun theRetypeIsComparedLineByLineWithSpacesCollapsed() {
        val typing = open(TaskTypingActivity::class.java, "task0103")
        // Waits for the template text to arrive before any typed text is checked against it.
        Host.runUntil { typing.findViewById<TextView>(R.id.templateCodeText).text.isNotEmpty() }
        val solution = typing.findViewById<SyntaxHighlighter>(R.id.solutionCodeText)
        // Compares ConstantState because getDrawable returns a new Drawable on each call, while
        // drawables from one resource share their ConstantState.
        val background = { typing.findViewById<NestedScrollView>(R.id.solutionBackground).background.constantState }
        solution.setText("for (int i = 0;")
        // "for (int i = 0;" is a right prefix of the template, so the normal background stays.
        assertEquals(ContextCompat.getDrawable(typing, R.drawable.bg_typing_content)!!.constantState, background())
        solution.setText("for (int j")
        // "for (int j" goes wrong at the j, where the earlier prefix had i, so the error
        // background shows at once, with no wait.
        assertEquals(ContextCompat.getDrawable(typing, R.drawable.bg_typing_content_error)!!.constantState, background())
        Host.run(1000)
        // After a second the wrong text has not marked the task solved.
        assertEquals("ASSIGNED", server.taskProgress(user, "task0103").status)

        // Spaces at both ends of a line, a run of spaces inside one and a \r\n line end all still
        // count as the right text.
        solution.setText("  for (int i = 0;   i < 3; i++) {\r\nSystem.out.println(i);\n   }  ")
        Host.runUntil { server.taskProgress(user, "task0103").status == "SOLVED" }
    }

    @Test
    fun watchingTheVideoToTheEndValidatesTheTask() {
        val intent = Intent(app, TaskVideoExoPlayerActivity::class.java).putExtra("extra.TASK", task("task0104"))
        val video = synchronized(server) { Robolectric.buildActivity(TaskVideoExoPlayerActivity::class.java, intent).setup().get() }
        // The test takes no action here: only the wait sees the congratulations dialog and, with
        // it, the solved status.
        Host.runUntil(30) { video.dialog(CongratulationsDialog::class.java) != null }
        assertEquals("SOLVED", server.taskProgress(user, "task0104").status)
    }

    @Test
    fun theYoutubeVideoScreenSaysThePlayerIsUnavailable() {
        val video = open(TaskVideoYoutubeActivity::class.java, "task0105")
        Host.runUntil { Host.visibleTexts(video).contains(video.getString(R.string.error_player_youtube_init)) }
    }

    @Test
    fun theProjectTreeAddsRenamesAndDeletesFilesAndFoldersAndTheEditorFollows() {
        val ide = openEditor("task0101")
        // tab clicks the view and then runs the host, so the project tree is shown before addFab
        // is looked up.
        ide.tab(R.id.project)
        ide.findViewById<View>(R.id.addFab).performClick()
        ide.findViewById<View>(R.id.addFileButton).performClick()
        Host.run(500)
        ide.dialogView(AddFileDialog::class.java).findViewById<EditText>(R.id.fileNameEditText).setText("Cat")
        ide.dialogView(AddFileDialog::class.java).findViewById<View>(R.id.addFileBtn).performClick()
        Host.run(500)
        // The name typed as "Cat" comes back as "Cat.java", listed after Solution.java.
        assertEquals(listOf("Solution.java", "Cat.java"), ide.rows())
        ide.tab(R.id.code)
        // Each entry of files reads "path=content". The text before "=" and after the last "/" is
        // the name, e.g. ".../task0101/Cat.java=..." gives "Cat.java".
        assertEquals(listOf("Solution.java", "Cat.java"), ide.files().map { it.substringBefore('=').substringAfterLast('/') })
        // nextFile then previousFile walk the editor's files in the tree's order, back to where
        // they began.
        shadowOf(ide).clickMenuItem(R.id.nextFile)
        assertEquals("Cat.java", ide.findViewById<TextView>(R.id.toolbarTitle).text)
        shadowOf(ide).clickMenuItem(R.id.previousFile)
        assertEquals("Solution.java", ide.findViewById<TextView>(R.id.toolbarTitle).text)

        ide.tab(R.id.project)
        // A long click on the row shows the rename and delete actions clicked next.
        ide.row("Cat.java").performLongClick()
        ide.findViewById<View>(R.id.rename).performClick()
        Host.run(500)
        ide.dialogView(RenameDialog::class.java).findViewById<EditText>(R.id.newNameEditText).setText("Dog")
        ide.dialogView(RenameDialog::class.java).findViewById<View>(R.id.confirmRenameButton).performClick()
        Host.run(500)
        assertEquals(listOf("Solution.java", "Dog.java"), ide.rows())
        ide.tab(R.id.code)
        // The rename also renames the class inside the file: the body now declares Dog, under the
        // task's package.
        assertTrue(ide.files()[1].endsWith("task0101/Dog.java=package com.lanrafen.task.task0101;\n\npublic class Dog {\n\n}"))

        ide.tab(R.id.project)
        ide.row("Dog.java").performLongClick()
        ide.findViewById<View>(R.id.delete).performClick()
        Host.run(500)
        assertEquals(listOf("Solution.java"), ide.rows())
        ide.tab(R.id.code)
        // The deleted file is gone from the editor as well as from the tree.
        assertEquals(1, ide.files().size)

        ide.tab(R.id.project)
        ide.findViewById<View>(R.id.addFab).performClick()
        ide.findViewById<View>(R.id.addDirButton).performClick()
        Host.run(500)
        ide.dialogView(AddDirDialog::class.java).findViewById<EditText>(R.id.dirNameEditText).setText("util")
        ide.dialogView(AddDirDialog::class.java).findViewById<View>(R.id.addDirBtn).performClick()
        Host.run(500)
        // Folders come before files: the new "util" is listed ahead of Solution.java.
        assertEquals(listOf("util", "Solution.java"), ide.rows())
    }

    @Test
    fun theRightSolutionBackToMyCodeAndResetSwapTheCodeInTheEditor() {
        val ide = openEditor("task0101")
        ide.typeCode("class Mine {}")
        ide.findViewById<View>(R.id.help).performClick()
        // The typed code is set aside while the right solution replaces it; backUserCodeButton
        // brings it back exactly.
        ide.findViewById<View>(R.id.rightSolutionButton).performClick()
        Host.run(500)
        assertTrue(ide.code().contains("System.out.println(\"Hello, Java!\");"))

        ide.findViewById<View>(R.id.help).performClick()
        ide.findViewById<View>(R.id.backUserCodeButton).performClick()
        Host.run(500)
        assertEquals("class Mine {}", ide.code())

        ide.findViewById<View>(R.id.help).performClick()
        ide.findViewById<View>(R.id.resetButton).performClick()
        // Reset loads the starting template with its placeholder comment and leaves
        // backUserCodeButton visible, so the user's own code can still be restored.
        Host.runUntil { ide.code().contains("// write your code here") }
        assertEquals(View.VISIBLE, ide.findViewById<View>(R.id.backUserCodeButton).visibility)
    }

    @Test
    fun aStudyFormatWithoutTheRightSolutionLeavesItsButtonOutOfTheHelp() {
        // Set before the IDE opens, so the help panel is built with it already off.
        user.studyFormat["isShowRightSolutionEnabled"] = false
        val ide = openEditor("task0101")
        ide.findViewById<View>(R.id.help).performClick()
        assertEquals(View.GONE, ide.findViewById<View>(R.id.rightSolutionButton).visibility)
    }

    @Test
    fun editedCodeIsKeptForTheTaskAfterLeavingTheIde() {
        val ide = openEditor("task0101")
        ide.findViewById<View>(R.id.editCodeFab).performClick()
        Host.run(500)
        ide.typeCode("class Kept {}")
        // After two back presses the IDE is finishing; the code typed must then reach a new IDE
        // for the same task.
        ide.onBackPressed()
        ide.onBackPressed()
        assertTrue(ide.isFinishing)
        assertEquals("class Kept {}", openEditor("task0101").code())
        // A fresh IDE for task0101 gets the kept code, while task0102 gets its own code, so kept
        // code is stored for each task separately.
        assertTrue(openEditor("task0102").code().contains("task0102"))
    }

    @Test
    fun aTipOfTheTaskInsertsItsCodeAtTheCursor() {
        val ide = openEditor("task0101")
        ide.findViewById<View>(R.id.editCodeFab).performClick()
        Host.run(500)
        // Once editing starts, the tips are in the last popup shown; the tip's row is the parent
        // of the TextView that holds its code.
        val tips = shadowOf(app).latestPopupWindow.contentView
        (tips.withText("System.out.println();")!!.parent as View).performClick()
        assertTrue(ide.code().contains("System.out.println();"))
    }

    @Test
    fun aWrongOutputFailsTheRequirementWhichShowsItsRecommendation() {
        user.fields["premiumStatus"] = "PREMIUM"
        val ide = openEditor("task0101")
        // Prints "Hi" instead of "Hello, Java!", so the code compiles but fails the output
        // requirement.
        ide.typeCode("package com.lanrafen.task.task0101;\n\npublic class Solution {\n    public static void main(String[] args) {\n        System.out.println(\"Hi\");\n    }\n}")
        ide.findViewById<View>(R.id.runCodeFab).performClick()
        // isShown, unlike visibility, needs the view attached and every parent visible too.
        Host.runUntil(30) { ide.findViewById<View>(R.id.recommendationArrow).isShown }
        ide.findViewById<ViewGroup>(R.id.requirementsList).getChildAt(0).performClick()
        Host.run(500)
        val conditions = ide.supportFragmentManager.findFragmentByTag(ConditionsFragment::class.java.name)!!
        // The recommendation dialog is a child of ConditionsFragment, so it is found in that
        // fragment's childFragmentManager, not the activity's.
        val dialog = conditions.childFragmentManager.findFragmentByTag(RecommendationDialog::class.java.name) as DialogFragment
        assertEquals("Call System.out.println with the text in quotes.", dialog.requireView().findViewById<TextView>(R.id.recommendationDesc).text.toString())
        // Failing a requirement leaves the task IN_PROGRESS, not SOLVED.
        assertEquals("IN_PROGRESS", server.taskProgress(user, "task0101").status)
    }

    @Test
    fun moreTaskDiscussionInTheEditorOpensTheTasksDiscussion() {
        val ide = openEditor("task0101")
        ide.findViewById<View>(R.id.more).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // The item is found by its literal English title, not a string resource as pick uses, so
        // it holds only under English strings.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == "Task discussion" }, 0)
        val started = shadowOf(ide).nextStartedActivity
        assertEquals(DiscussionsActivity::class.java.name, started.component!!.className)
        // The discussion passed in "extra.DISCUSSION" must be the server's discussion of type TASK
        // for this task's numeric id.
        assertEquals(server.discussions.discussionOf("TASK", task("task0101").id).id, started.getParcelableExtra<Discussion>("extra.DISCUSSION")!!.id)
    }

    /**
     * Each tab switch is followed by Host.run, so the tab's views exist before they are looked up.
     */
    private fun IDEActivity.tab(id: Int) {
        findViewById<View>(id).performClick()
        Host.run(500)
    }

    /**
     * A dialog that is not shown yet gives null, and the cast then throws; callers run the host
     * first.
     */
    private fun Activity.dialogView(type: Class<*>) = (dialog(type) as DialogFragment).requireView()

    /**
     * Splits each entry at its first "=", so an "=" inside the code is kept. The files are joined
     * with newlines and their paths dropped.
     */
    private fun IDEActivity.code() = files().joinToString("\n") { it.substringAfter('=') }

    /**
     * Depth-first like find, matching the whole text exactly.
     */
    private fun View.withText(text: String): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }

    /**
     * collectFiles gives each path with its content in Base64. String(bytes) decodes with the
     * platform's default charset.
     */
    private fun IDEActivity.files() = (supportFragmentManager.findFragmentByTag(TaskFilesFragment::class.java.name) as TaskFilesFragment)
        .collectFiles().map { it.path + "=" + String(java.util.Base64.getDecoder().decode(it.content)) }

    /**
     * Only rows laid out on screen, in screen order; each is named by its file or folder TextView,
     * and rows with neither are skipped.
     */
    private fun IDEActivity.rows(): List<String> = findViewById<RecyclerView>(R.id.projectTree).let { rv ->
        (0 until rv.childCount).mapNotNull { (rv.getChildAt(it).findViewById<TextView?>(R.id.fileName) ?: rv.getChildAt(it).findViewById<TextView?>(R.id.dirName))?.text?.toString() }
    }

    /**
     * first throws NoSuchElementException when no laid-out row bears that name.
     */
    private fun IDEActivity.row(name: String) = findViewById<RecyclerView>(R.id.projectTree).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { (it.findViewById<TextView?>(R.id.fileName) ?: it.findViewById<TextView?>(R.id.dirName))?.text == name }
    }
}
