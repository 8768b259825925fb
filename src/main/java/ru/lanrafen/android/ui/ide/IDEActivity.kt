/*
 * Runs the task-solving screen: four tab fragments (conditions, project tree, file editor,
 * console) are added hidden and switched with show/hide transactions, alongside two bottom sheets,
 * a tips popup with its own key panel, and a draggable cursor for the editor. An injected
 * presenter is sent task, tip and bookmark requests from onResume and answers through the IdeView
 * methods here, which pass data to whichever fragment is found under its class-name tag. Fields
 * such as navigationItem, editMode, fileList and fileTreeChanged are shared by these paths and are
 * written to viewState and read back in onViewStateRestored. The presenter's view is set in
 * onResume and cleared in onDestroy, and fragment lifecycle callbacks are registered in onResume
 * and unregistered in onStop.
 */
package ru.lanrafen.android.ui.ide

import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.dialog.AddDirDialog
import ru.lanrafen.android.dialog.AddFileDialog
import ru.lanrafen.android.dialog.CongratulationsDialog
import ru.lanrafen.android.dialog.RatingDialog
import ru.lanrafen.android.dialog.SubscriptionDialog
import ru.lanrafen.android.fontsize.FontSizeLayout
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.domain.entity.tasks.TaskTemplate
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.domain.entity.tasks.UserSolution
import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationError
import ru.lanrafen.android.domain.entity.tasks.validation.TaskValidationRequirement
import ru.lanrafen.android.domain.entity.tip.Tip
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.help.questions.filter.QuestionsFilterActivity
import ru.lanrafen.android.ui.ide.conditions.ConditionsFragment
import ru.lanrafen.android.ui.ide.console.ConsoleFragment
import ru.lanrafen.android.ui.ide.project.ProjectFragment
import ru.lanrafen.android.ui.ide.project.TaskFilesFragment
import ru.lanrafen.android.extensions2.getParcelableArrayListNotNull
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.hideVisibleFragment
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.isVisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.disableScrollFlags
import ru.lanrafen.android.extensions2.enableScrollFlags
import ru.lanrafen.android.extensions2.removeAchievementDialog
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.achievements.AchievementsListView
import ru.lanrafen.android.achievements.ReviewPrompter as AppRater
import ru.lanrafen.android.widgets.navigation.IDEBottomView
import ru.lanrafen.android.widgets.syntaxhighlight.LineCountLayout
import ru.lanrafen.android.widgets.tips.TipsPopup
import kotlin.math.roundToInt

/**
 * Acts as the presenter's IdeView and also receives file-tree events from ProjectFragment and
 * file-name changes from TaskFilesFragment.
 */
class IDEActivity : BaseActivity(), IdeView,
    ProjectFragment.ProjectListener, TaskFilesFragment.FileNameListener {

    /**
     * Resolved lazily through Koin; onResume attaches this activity to it and onDestroy detaches
     * it.
     */
    private val presenter: IDEPresenter by inject()
    private val appRater: AppRater by inject()
    /**
     * The four arrow drawables replace the drag cursor's image while a drag near a screen edge
     * scrolls the editor, showing the scroll direction.
     */
    private val leftArrow by lazy { ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_left_greenish_blue) }
    private val rightArrow by lazy { ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_right_greenish_blue) }
    private val downArrow by lazy { ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_greenish_blue) }
    private val upArrow by lazy { ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_up_greenish_blue) }
    private val cursorDrawable by lazy { ContextCompat.getDrawable(this, R.drawable.custom_cursor) }
    /**
     * Both sheet behaviors are assigned in onCreate and are read by dispatchTouchEvent, the close
     * helpers and back handling, so none of those may run before onCreate.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<ViewGroup>
    private lateinit var sheetBehaviorHelp: BottomSheetBehavior<ViewGroup>
    /**
     * Assigned in startCursorDrag to the editor fragment's getEmptyView image; the move and up
     * branches of dispatchTouchEvent read it only while cursorDragging is true.
     */
    private lateinit var cursor: ImageView
    private var tipsPopup: TipsPopup? = null
    /**
     * Set from the launch intent or the saved bundle in onViewStateRestored, and replaced by
     * showTask and showTaskInfo; onCreate already reads task.id, so it has to be set before that
     * point.
     */
    private lateinit var task: Task
    /**
     * Filled by saveTemplate; while it is null, addFragments adds only the conditions fragment,
     * and saveTaskFiles, runTaskWithoutCheck and refreshConditionAndInput skip their template
     * work.
     */
    private var taskTemplate: TaskTemplate? = null
    /**
     * Set by showSolutionResult and restored from the bundle; when non-null at setup, the
     * back-to-user-code button is shown.
     */
    private var userSolution: UserSolution? = null
    /**
     * Set by showTemplate; the help tab shows the right-solution button only while this is
     * non-null.
     */
    private var solutionTemplate: TaskTemplate? = null
    /**
     * Bookmark toggling, opening discussions and submitting a rating all do nothing until
     * showDiscussion has set this.
     */
    private var discussion: Discussion? = null
    /**
     * Display size in pixels, filled by measureScreenSize in onCreate; it bounds the drag cursor
     * and sizes the tips popup.
     */
    val screenSize = Point()
    /**
     * Non-null exactly while the font-size panel is attached to the toolbar; handleNavigationBack
     * checks this before anything else.
     */
    private var fontSizePanel: FontSizeLayout? = null
    /**
     * Class names serve as fragment tags, both when the fragments are added and when they are
     * looked up, so fragments restored after recreation are found again under the same tags.
     */
    private val conditionTag = ConditionsFragment::class.java.name
    private val fileTreeTag = ProjectFragment::class.java.name
    private val editorTag = TaskFilesFragment::class.java.name
    private val inputTag = ConsoleFragment::class.java.name
    /**
     * Last file list reported by the project fragment; saveTaskFiles falls back to it when the
     * editor collects no files. viewState casts it to ArrayList, so the lists assigned here need
     * to be ArrayList instances at runtime.
     */
    private var fileList: List<TaskFile> = ArrayList()
    /**
     * Current tab: 0 conditions, 1 project, 2 editor, 3 console. Value 4 from the bottom view
     * opens help and is never stored here. Page, title, menu and FAB visibility all switch on this
     * value.
     */
    private var navigationItem = 0
    /**
     * Shown as the toolbar title only while the editor tab (2) is current.
     */
    private var currentFileName = ""
    /**
     * Number of tips pages requested so far; it starts at 1 and the more-tips button raises it to
     * at most 3.
     */
    private var tipCount = 1
    /**
     * Mirrors the bookmark icon so that onCreateOptionsMenu can restore the icon after the menu is
     * inflated again.
     */
    private var bookmarked = false
    /**
     * Both flags are written by updateMenuVisibility and read only when the menu is inflated, so
     * they take effect after invalidateOptionsMenu.
     */
    private var showMoreMenu = false
    private var showBookmarkMenu = false
    /**
     * True from the joystick's ACTION_DOWN until the next up or cancel event passes through
     * dispatchTouchEvent.
     */
    private var cursorDragging = false
    /**
     * Set by every add, remove or update from the file tree. It makes saveTaskFiles save the
     * template even when the editor reports no modified files, and it survives recreation through
     * viewState.
     */
    private var fileTreeChanged = false
    /**
     * Guards enterEditMode and exitEditMode so that a repeated call does not reapply the UI
     * changes; a restored true value is reapplied in showTaskInfo.
     */
    private var editMode = false
    private var hintShown = false
    /**
     * When restored as true, onCreateOptionsMenu reopens the font-size panel; fontSizeMenuShown
     * limits that reopening to one time, because the menu is inflated again on each
     * invalidateOptionsMenu.
     */
    private var fontSizeVisible = false
    private var fontSizeMenuShown = false
    /**
     * Raw screen coordinates in pixels of the last touch handled during a cursor drag; each move
     * compares against them and then stores the new position.
     */
    private var cursorDownX = 0
    private var cursorDownY = 0
    /**
     * Editor caret position taken when a drag starts, as reported by getTextSize and getZoom; on
     * release the vertical offset is measured from cursorY.
     */
    private var cursorX = 0f
    private var cursorY = 0f
    /**
     * Pixel width of "w" in the editor's paint; on release it converts the cursor's x position
     * into a column.
     */
    private var charWidth = 0

    // Shows the page of the current tab once its fragment view exists
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {

        // Fragments are added hidden, so a tab can only be shown once its view exists. This shows
        // the current tab's page when the view of the matching fragment type is created, and
        // ignores every other fragment.
        override fun onFragmentViewCreated(
            fm: FragmentManager,
            fragment: Fragment,
            view: View,
            savedInstanceState: Bundle?
        ) {
            super.onFragmentViewCreated(fm, fragment, view, savedInstanceState)
            when (navigationItem) {
                0 -> if (fragment is ConditionsFragment) showConditionPage()
                1 -> if (fragment is ProjectFragment) showProjectPage()
                2 -> if (fragment is TaskFilesFragment) showEditorPage()
                3 -> if (fragment is ConsoleFragment) showConsolePage()
            }
        }
    }
    /**
     * Counts 20 s in 1 s steps and moves the run progress bar through elapsed seconds from 0 to
     * 20. showRunning starts it; stopValidation and onStop cancel it.
     */
    private val progressTimer = object : CountDownTimer(20000L, 1000L) {

        override fun onFinish() {
            // The final onTick can arrive before the full 20 s has passed, so the bar is set to
            // its end value here.
            findViewById<ProgressBar>(ViewIds.progressBar).progress = 20
        }

        override fun onTick(millisUntilFinished: Long) {
            // Elapsed whole seconds by integer division, e.g. 14000 ms left gives (20000 - 14000)
            // / 1000 = 6.
            val progress = (20000 - millisUntilFinished) / 1000
            findViewById<ProgressBar>(ViewIds.progressBar).progress = progress.toInt()
        }
    }

    /**
     * While the project's action mode is active, the edit-project FAB is removed from the layout.
     */
    override fun onActionModeChanged(isEnable: Boolean) {
        with(findViewById<FloatingActionButton>(ViewIds.editProjectFab)) {
            if (isEnable) gone() else visible()
        }
    }

    /**
     * These three callbacks only forward the key and attempt count to the event tracker and change
     * no UI.
     */
    override fun showMessage(key: String, yourAttempts: Int) {
        eventTracker.logTaskProgress(key, yourAttempts)
    }

    override fun showNotification(key: String, yourAttempts: Int) {
        eventTracker.logTaskScore(key, yourAttempts)
    }

    override fun showTitle(key: String) {
        eventTracker.logTaskStart(key)
    }

    /**
     * Switches to the editor tab, then loads the saved solution files into both the project tree
     * and the editor. Action mode and file reset happen only when the matching FAB is currently
     * hidden.
     */
    override fun showUserSolution(userSolution: UserSolution) {
        findViewById<IDEBottomView>(ViewIds.ideBottomView).selectTab(2)
        projectFragment()?.apply {
            reloadTaskFiles(userSolution.taskFiles)
            if (isEditProjectFabHidden()) enableActionMode()
        }
        editorFragment()?.apply {
            showFilesAndReset(userSolution.taskFiles)
            if (isEditCodeFabHidden()) resetAllFiles()
        }
    }

    override fun showTask(task: Task) {
        this.task = task
        conditionFragment()?.updateRequirements(task.conditionHtml, task.requirements)
    }

    /**
     * Only makes the back-to-user-code button visible.
     */
    override fun showLoading() {
        findViewById<LinearLayout>(ViewIds.backUserCodeButton).visible()
    }

    /**
     * Shows an error snackbar with the run-denied text; like the next two callbacks, it does
     * nothing when the root layout is absent.
     */
    override fun showCongratulations() {
        getRootView()?.let {
            it.showErrorSnackbar(getString(R.string.run_task_deny))
        }
    }

    override fun disableRun() {
        getRootView()?.let {
            it.showErrorSnackbar(getString(R.string.run_task_deny_publish))
        }
    }

    override fun hideLoading() {
        getRootView()?.let {
            it.showErrorSnackbar(getString(R.string.error_execution_timeout))
        }
    }

    /**
     * Puts output and error in the console and then selects the console tab.
     */
    override fun showDialog(executionOutput: String, executionError: String) {
        inputFragment()?.showExecutionResult(executionOutput, executionError)
        findViewById<IDEBottomView>(ViewIds.ideBottomView).selectTab(3)
    }

    /**
     * Updates the console with an empty error text and leaves the current tab as it is.
     */
    override fun showOutput(executionOutput: String) {
        inputFragment()?.showExecutionResult(executionOutput, "")
    }

    override fun showCompilationErrors(
        compilationOutputError: String,
        compilationErrors: List<TaskCompilationError>?
    ) {
        inputFragment()?.showCompilationError(compilationOutputError, compilationErrors)
        findViewById<IDEBottomView>(ViewIds.ideBottomView).selectTab(3)
    }

    /**
     * Passes the results to the conditions page, and switches to it only when execution raised no
     * exceptions, so otherwise the current tab stays in view.
     */
    override fun showValidationRequirements(
        validationRequirements: List<TaskValidationRequirement>,
        isExecutionHasExceptions: Boolean
    ) {
        conditionFragment()?.apply {
            showValidationResults(validationRequirements)
        }
        if (!isExecutionHasExceptions) findViewById<IDEBottomView>(ViewIds.ideBottomView).selectTab(0)
    }

    override fun onFileEdited(taskFile: TaskFile, fileName: String) {
        currentFileName = fileName
        updateToolbarTitle()
    }

    /**
     * Shows the run progress overlay and starts the 20 s bar; stopValidation below reverses both.
     */
    override fun showRunning() {
        findViewById<FrameLayout>(ViewIds.runProgressContainer).visible()
        progressTimer.start()
    }

    override fun logDarkMatterReward(rewardDarkMatter: Int) = eventTracker.logRatingShown(rewardDarkMatter)

    override fun stopValidation() {
        findViewById<FrameLayout>(ViewIds.runProgressContainer).gone()
        progressTimer.cancel()
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    override fun showStatistics(
        yourAttempts: Int,
        averageAttempts: Double,
        rewardDarkMatter: Int
    ) {
        // The continue listener is attached only after show; bindCongratulationsDialog attaches it
        // again after recreation. Continuing requests achievements, which come back through
        // showAchievements.
        val title = getString(R.string.congratulations_title_ide)
        val dialog = CongratulationsDialog.newInstance(
            yourAttempts, averageAttempts,
            rewardDarkMatter, title
        )
        dialog.show(supportFragmentManager, CongratulationsDialog::class.java.name)
        dialog.setOnContinueListener {
            presenter.getAchievements()
        }
    }

    /**
     * Sends an in-process broadcast with action "action.TASK_CHANGED"; only receivers registered
     * with LocalBroadcastManager in this app get it.
     */
    override fun startValidation() {
        val intent = Intent().apply {
            action = "action.TASK_CHANGED"
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun showSuccess() {
        // Looking up the tag stops a second subscription dialog from stacking when this is called
        // again while one is showing; the event is logged only when a dialog is shown.
        if (supportFragmentManager.findFragmentByTag(SubscriptionDialog::class.java.name) == null) {
            eventTracker.logLogout()
            with(SubscriptionDialog.newInstance()) {
                show(supportFragmentManager, SubscriptionDialog::class.java.name)
                onCloseListener = { }
            }
        }
    }

    override fun showSolutionResult(savedUserCode: UserSolution?) {
        userSolution = savedUserCode
    }

    override fun onSolutionSaved() {
        appRater.promptReview(this)
    }

    /**
     * clearOutput and clearEditor set the bookmark flag to false or true and swap the toolbar icon
     * to match.
     */
    override fun clearOutput() {
        bookmarked = false
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark).icon =
            ContextCompat.getDrawable(this, R.drawable.ic_bookmark)
    }

    override fun clearEditor() {
        bookmarked = true
        findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.addBookmark).icon =
            ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added)
    }

    /**
     * finishTask shows a success snackbar for an added bookmark, and enableRun an error snackbar
     * for a removed one.
     */
    override fun finishTask() {
        getRootView()?.let {
            it.showSuccessSnackbar(getString(R.string.bookmark_task_added))
        }
    }

    override fun enableRun() {
        getRootView()?.let {
            it.showErrorSnackbar(getString(R.string.bookmark_task_removed))
        }
    }

    /**
     * addFragments needs task and taskTemplate set, so this should follow saveTemplate. editMode
     * is cleared first because enterEditMode returns early when it is already true; this is how a
     * restored edit mode is applied again.
     */
    override fun showTaskInfo(task: Task) {
        this.task = task
        addFragments()
        updateToolbarTitle()
        updateMenuVisibility()
        if (editMode) {
            editMode = false
            enterEditMode()
        }
    }

    override fun onFileNameChanged(fileName: String) {
        currentFileName = fileName
        updateToolbarTitle()
    }

    override fun showTips(tips: List<Tip>) {
        tipsPopup?.apply {
            setTips(tips)
        }
    }

    override fun saveTemplate(taskTemplate: TaskTemplate) {
        this.taskTemplate = taskTemplate
    }

    override fun showTemplate(taskSolution: TaskTemplate) {
        solutionTemplate = taskSolution
    }

    override fun updateTemplate(taskTemplate: TaskTemplate) {
        projectFragment()?.let {
            with(it) {
                reloadTaskFiles(taskTemplate.taskFiles)
                if (isEditProjectFabHidden()) enableActionMode()
            }
        }
        editorFragment()?.let {
            with(it) {
                filterAndShowFiles(taskTemplate.taskFiles)
                if (isEditCodeFabHidden()) resetAllFiles()
            }
        }
        inputFragment()?.apply {
            resetWithInput(taskTemplate.inputData)
        }
    }

    override fun openTemplate(taskTemplate: TaskTemplate) {
        // Drops files whose path ends with the condition extension; e.g. a template holding only a
        // condition file leaves an empty list, and if the project tree is also empty, the edit and
        // run FABs are hidden.
        val files = taskTemplate.taskFiles.filter { !it.path.endsWith(getString(R.string.condition_extension)) }
        if (files.isEmpty() && isFileListEmpty()) {
            findViewById<FloatingActionButton>(ViewIds.editCodeFab).gone()
            findViewById<FloatingActionButton>(ViewIds.runCodeFab).gone()
        }
    }

    override fun showAchievements(achievements: List<Achievement>, profileId: Int) {
        // Builds the achievement list into its container; each achievement reported through the
        // listener is marked on the presenter.
        val layoutParent = findViewById<LinearLayout>(ViewIds.achievementContainer)
        val listener = { achievementId: Int -> presenter.setAchievementReported(achievementId) }
        val achievementsView = AchievementsListView(this, layoutParent, profileId, listener)
        achievementsView.showAchievements(achievements)
    }

    override fun onFilesAdded(
        taskFiles: List<TaskFile>,
        fileName: String
    ) {
        // An empty fileName keeps the current title name; the title text itself is not refreshed
        // here.
        fileList = taskFiles
        fileTreeChanged = true
        editorFragment()?.showFiles(taskFiles)
        if (fileName.isNotEmpty()) {
            currentFileName = fileName
        }
    }

    override fun onFilesRemoved(taskFiles: List<TaskFile>) {
        fileList = taskFiles
        fileTreeChanged = true
        editorFragment()?.apply {
            // The name is cleared only when the list is empty and the editor fragment exists.
            if (taskFiles.isEmpty()) currentFileName = ""
            setTaskFiles(taskFiles)
        }
    }

    override fun onFilesUpdated(taskFiles: List<TaskFile>) {
        fileList = taskFiles
        fileTreeChanged = true
        editorFragment()?.setTaskFiles(taskFiles)
    }

    /**
     * Selects the file in the editor, then switches to the editor tab so it is visible.
     */
    override fun onFileOpened(taskFile: TaskFile, fileName: String) {
        currentFileName = fileName
        editorFragment()?.selectFile(taskFile)
        findViewById<IDEBottomView>(ViewIds.ideBottomView).selectTab(2)
    }

    /**
     * Without a bundle, the task comes from the launch intent only. On recreation, dialogs
     * restored by the fragment manager lose their lambda listeners, so those are bound again here.
     * The keys must match viewState.
     */
    override fun onViewStateRestored(bundle: Bundle?) {
        if (bundle == null) {
            intent.extras?.let {
                task = it.getParcelableNotNull<Task>("extra.TASK")
            }
        } else {
            removeAchievementDialog()
            bindRatingDialog()
            bindDirectoryPicker()
            bindFilePicker()
            bindCongratulationsDialog()
            task = bundle.getParcelableNotNull<Task>("extra.TASK")
            // May be null, matching the nullable value written by viewState.
            userSolution = bundle.getParcelable("extra.USER_CODE")
            fileList = bundle.getParcelableArrayListNotNull<TaskFile>("extra.FILES")
            fileTreeChanged = bundle.getBoolean("extra.FILE_TREE_CHANGED")
            navigationItem = bundle.getInt("extra.NAVIGATION_ITEM")
            editMode = bundle.getBoolean("extra.EDIT_MODE")
            hintShown = bundle.getBoolean("extra.HINT_SHOW")
            fontSizeVisible = bundle.getBoolean("extra.SHOW_FONT_SIZE_VIEW")
        }
    }

    /**
     * The keys mirror onViewStateRestored; userSolution may be null.
     */
    override val viewState: Bundle get() {
        return Bundle().apply {
            putParcelable("extra.TASK", task)
            putParcelable("extra.USER_CODE", userSolution)
            putParcelableArrayList("extra.FILES", fileList as ArrayList<TaskFile>)
            putInt("extra.NAVIGATION_ITEM", navigationItem)
            putBoolean("extra.FILE_TREE_CHANGED", fileTreeChanged)
            putBoolean("extra.EDIT_MODE", editMode)
            putBoolean("extra.HINT_SHOW", hintShown)
            putBoolean("extra.SHOW_FONT_SIZE_VIEW", fontSizeVisible)
        }
    }

    /**
     * setContentView must come before the findViewById calls in the setup steps. setupNavigation
     * and setupClickListeners read navigationItem and userSolution, so those need to be restored
     * before this runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ide)
        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar))
        setupNavigation()
        setupFabContainers()
        setupClickListeners()
        setupSheetBehavior()
        setupHelpSheet()
        setupTipsPopup()
        measureScreenSize()
        eventTracker.logContentTypeEvent("task_ide", task.id)
    }

    override fun onBackPressed() {
        // Back never calls super; handleNavigationBack decides whether the activity finishes.
        handleNavigationBack()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the view stops the presenter from calling back into a destroyed activity.
        presenter.setView(null)
    }

    /**
     * The view is attached on every resume, while the task, tips and bookmark requests are sent
     * only once per isReady, which is cleared right away.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
        if (isReady) {
            isReady = false
            presenter.getTask(task.key)
            presenter.getTips(task.key, tipCount)
            presenter.getBookmarkStatus(task.key)
        }
    }

    override fun onStop() {
        super.onStop()
        progressTimer.cancel()
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
    }

    /**
     * The menu is inflated again after each invalidateOptionsMenu. In font-size mode only the
     * apply item stays visible; otherwise visibility follows the per-tab flags and the bookmark
     * icon is rebuilt from bookmarked.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ide, menu)
        if (fontSizeVisible) {
            menu.findItem(R.id.applyFontSize).isVisible = true
            menu.findItem(R.id.more).isVisible = false
            menu.findItem(R.id.addBookmark).isVisible = false
            if (!fontSizeMenuShown) {
                fontSizeMenuShown = true
                showFontSizePanel()
            }
        } else {
            menu.findItem(R.id.more).isVisible = showMoreMenu
            menu.findItem(R.id.addBookmark).isVisible = showBookmarkMenu
            if (bookmarked) clearEditor() else clearOutput()
        }
        return true
    }

    /**
     * Always returns false, so the item is still treated as unhandled after the action runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                handleNavigationBack()
            }
            R.id.addBookmark -> {
                toggleBookmark()
            }
            R.id.applyFontSize -> {
                applyFontSizeChange()
            }
            R.id.more -> {
                showMoreMenu()
            }
        }
        return false
    }

    override fun onHideErrors() {
        stopValidation()
    }

    override fun getRootView(): View? {
        return findViewById<CoordinatorLayout>(ViewIds.rootLayout)
    }

    /**
     * Collapses the add-file sheet if it is expanded and reports whether it did, so back handling
     * can consume the press; closeHelpSheet does the same for the help sheet.
     */
    private fun closeSheet(): Boolean {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            return true
        }
        return false
    }

    private fun closeHelpSheet(): Boolean {
        if (sheetBehaviorHelp.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehaviorHelp.state = BottomSheetBehavior.STATE_COLLAPSED
            return true
        }
        return false
    }

    /**
     * Restores the toolbar. On the editor tab it also dismisses the tips popup, hides the key
     * panel, brings back the bottom view and code FABs, and, when the editor has pages, hides the
     * key panel again and clears the editor margin. It then saves all files when the editor
     * reports them saved.
     */
    fun exitEditMode() {
        if (editMode) {
            editMode = false
            findViewById<Toolbar>(ViewIds.toolbar).apply {
                visible()
                enableScrollFlags()
            }
            if (isEditorTab()) {
                dismissTipsPopup()
                findViewById<RelativeLayout>(ViewIds.keyboardPanelRootView).invisible()
                findViewById<IDEBottomView>(ViewIds.ideBottomView).visible()
                findViewById<LinearLayout>(ViewIds.codeFabContainer).visible()
                findViewById<FloatingActionButton>(ViewIds.editCodeFab).visible()
                // With no adapter or no pages the count is 0, and the margin reset is skipped.
                val pageCount = editorFragment()?.viewPager?.adapter?.count ?: 0
                if (pageCount > 0) {
                    hideKeyboardPanel()
                    editorFragment()?.let { resetEditorMargins(it) }
                }
            }
            if (isEditorReady()) {
                findViewById<FloatingActionButton>(ViewIds.editCodeFab).visible()
                editorFragment()?.saveAllFiles()
            }
        }
    }

    fun showToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar).apply {
            visible()
            enableScrollFlags()
        }
        // The bottom view is brought back only on the console tab.
        if (isConsoleTab()) findViewById<IDEBottomView>(ViewIds.ideBottomView).visible()
    }

    /**
     * Hides the edit FAB and toolbar and resets the editor files. On the editor tab it also opens
     * the tips popup, hides the bottom view and code FABs, and adds the bottom margin that keeps
     * text clear of the key panel.
     */
    fun enterEditMode() {
        if (!editMode) {
            editMode = true
            findViewById<FloatingActionButton>(ViewIds.editCodeFab).gone()
            findViewById<Toolbar>(ViewIds.toolbar).apply {
                gone()
                disableScrollFlags()
            }
            editorFragment()?.resetAllFiles()
            if (isEditorTab()) {
                showTipsPopup()
                findViewById<IDEBottomView>(ViewIds.ideBottomView).invisible()
                findViewById<LinearLayout>(ViewIds.codeFabContainer).invisible()
                editorFragment()?.let { setEditorBottomMargin(it) }
            }
        }
    }

    /**
     * Collapses the toolbar and hides the bottom view, without touching editMode.
     */
    fun hideToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar).apply {
            gone()
            disableScrollFlags()
        }
        findViewById<IDEBottomView>(ViewIds.ideBottomView).invisible()
    }

    /**
     * Runs before any child sees the event: taps above an open sheet close it, and joystick drags
     * move the overlay cursor and scroll the editor. Everything else, including the drag events
     * not consumed here, is passed on to super.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A tap above an expanded bottom sheet only closes the sheet
                if (sheetBehaviorHelp.state == BottomSheetBehavior.STATE_EXPANDED) {
                    val location = IntArray(2)
                    findViewById<FrameLayout>(ViewIds.bottomSheetHelp).getLocationInWindow(location)
                    // event.y and the location from getLocationInWindow are both window
                    // coordinates, so a smaller y means the tap is above the sheet's top edge.
                    if (event.y < location[1]) {
                        closeHelpSheet()
                        return true
                    }
                } else if (sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    val location = IntArray(2)
                    findViewById<FrameLayout>(ViewIds.bottomSheetAddDirFile).getLocationInWindow(location)
                    if (event.y < location[1]) {
                        closeSheet()
                        return true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> if (cursorDragging) {
                val touchX = event.rawX
                val touchY = event.rawY
                // The starting values are overwritten by getLocationOnScreen.
                val keyboardCoordinates: IntArray = intArrayOf(1, 1)
                findViewById<LinearLayout>(ViewIds.customKeyboard).getLocationOnScreen(keyboardCoordinates)
                val cursorViewCoordinates: IntArray = intArrayOf(1, 1)
                cursor.getLocationOnScreen(cursorViewCoordinates)
                val leftCursor = cursorViewCoordinates[0]
                val topCursor = cursorViewCoordinates[1]
                // Positive when the finger moved left. The cursor moves twice the finger distance:
                // from 500 to 490, dx is 10 and cursor.x drops by 20.
                val dxPx = cursorDownX - touchX
                if (dxPx.toInt() != 0) {
                    cursor.x = cursor.x - dxPx * 2.0f
                    cursor.getLocationOnScreen(cursorViewCoordinates)
                    // Clamps the cursor to the left edge, or pulls it back so its right side stays
                    // within the screen width.
                    if (cursor.x < 0) {
                        cursor.x = 0f
                    } else if (cursor.width + leftCursor > screenSize.x) {
                        cursor.x = screenSize.x - (leftCursor - cursor.x + cursor.width)
                    }
                    cursorDownX = touchX.toInt()
                }
                // Same scheme vertically; the stored y is updated even when dy rounds to 0.
                val dyPx = (cursorDownY - touchY).roundToInt()
                val editorFragment = editorFragment()
                if (editorFragment != null) {
                    if (dyPx != 0) {
                        cursor.y = cursor.y - dyPx * 2
                        cursor.getLocationOnScreen(cursorViewCoordinates)
                        // The top is bounded by the editor's current vertical scroll, and the
                        // bottom by the top of the custom keyboard.
                        if (cursor.y - editorFragment.getLineCountLayout().scrollY < 0) {
                            cursor.y = editorFragment.getLineCountLayout().scrollY + 0f
                        } else if (cursor.height + topCursor > keyboardCoordinates[1]) {
                            cursor.y = keyboardCoordinates[1] - (topCursor - cursor.y + cursor.height)
                        }
                    }
                    cursorDownY = touchY.toInt()
                    // Step used for edge scrolling: 5 % of the screen width, halved. With a 1080
                    // px width it is 1080 * 0.05 / 2 = 27 px.
                    val dScroll = (screenSize.x * 0.05 / 2).roundToInt()
                    val left = leftCursor.toDouble()
                    // Near an edge the editor scrolls and the cursor shows the direction
                    when {
                        // The first matching case wins. Left scrolling needs scrollX above 0, and
                        // up scrolling needs scrollY above 0, so neither goes below zero; right
                        // and down have no such check.
                        left <= screenSize.x * 0.1 && editorFragment.getTitleView().scrollX > 0 -> {
                            editorFragment.getTitleView().scrollX = editorFragment.getTitleView().scrollX - dScroll
                            editorFragment.getEmptyView().setImageDrawable(leftArrow)
                        }
                        left >= screenSize.x * 0.9 -> {
                            editorFragment.getTitleView().scrollX = editorFragment.getTitleView().scrollX + dScroll
                            editorFragment.getEmptyView().setImageDrawable(rightArrow)
                        }
                        // Once the cursor's bottom reaches the keyboard, the cursor and the editor
                        // scroll down together.
                        cursor.height + topCursor >= keyboardCoordinates[1] -> {
                            cursor.y = cursor.y + dScroll
                            editorFragment.getLineCountLayout().scrollY = editorFragment.getLineCountLayout().scrollY + dScroll
                            editorFragment.getEmptyView().setImageDrawable(downArrow)
                        }
                        topCursor < screenSize.y * 0.07 && editorFragment.getLineCountLayout().scrollY > 0 -> {
                            cursor.y = cursor.y - dScroll
                            editorFragment.getLineCountLayout().scrollY = editorFragment.getLineCountLayout().scrollY - dScroll
                            editorFragment.getEmptyView().setImageDrawable(upArrow)
                        }
                        else -> {
                            editorFragment.getEmptyView().setImageDrawable(cursorDrawable)
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (cursorDragging) {
                    val editor = editorFragment()
                    if (editor != null) {
                        // Moves the real cursor to where the dragged one was dropped
                        val dy = cursorY - (cursor.y + editor.getTitleView().scrollY)
                        // Used as the line height. The comparison with lineHeight / 3 uses integer
                        // division, so a height of 30 gives 10.
                        val lineHeight = editor.getCaretOffset()
                        // Number of lines the drop is above the caret, rounded. With height 30 and
                        // dy 75 it is 3. The else branch then calls replaceText round((75 - 10) /
                        // 30) = 2 times; a negative count with dy not above a third calls runCode
                        // once per line.
                        var lines = (dy / lineHeight.toFloat()).roundToInt()
                        if (lines != 0 || dy > lineHeight / 3) {
                            if (lines <= 0 && !(dy > lineHeight / 3)) {
                                if (lines < 0) {
                                    while (lines < 0) {
                                        editor.runCode()
                                        lines++
                                    }
                                    cursorY = editor.getZoom()
                                }
                            } else {
                                val linesUp = ((dy - lineHeight / 3) / lineHeight.toFloat()).roundToInt()
                                for (i in 0 until linesUp) {
                                    editor.replaceText()
                                }
                                cursorY = editor.getZoom()
                            }
                        }
                        // Converts the drop x, including the horizontal scroll, into a column:
                        // cursor.x 120, scrollX 30 and charWidth 15 give 10.
                        editor.setFontSize(((cursor.x + editor.getTitleView().scrollX) / charWidth).roundToInt())
                        cursorX = editor.getTextSize()
                        cursor.gone()
                        editor.getTitleView().setCursorVisible(true)
                    }
                }
                // Cleared for every up or cancel, including ones that did not come from a drag.
                cursorDragging = false
            }
        }

        // An IllegalArgumentException from normal dispatch is swallowed, and the event is reported
        // as handled.
        return try {
            super.dispatchTouchEvent(event)
        } catch (e: IllegalArgumentException) {
            true
        }
    }

    /**
     * These lookups return null until addFragments has committed the fragment, which needs
     * taskTemplate for all but the conditions page.
     */
    private fun projectFragment(): ProjectFragment? {
        return supportFragmentManager.findFragmentByTag(fileTreeTag) as? ProjectFragment
    }

    fun editorFragment(): TaskFilesFragment? {
        return supportFragmentManager.findFragmentByTag(editorTag) as? TaskFilesFragment
    }

    private fun inputFragment(): ConsoleFragment? {
        return supportFragmentManager.findFragmentByTag(inputTag) as? ConsoleFragment
    }

    private fun conditionFragment(): ConditionsFragment? {
        return supportFragmentManager.findFragmentByTag(conditionTag) as? ConditionsFragment
    }

    private fun isEditorTab(): Boolean {
        return navigationItem == 2
    }

    private fun isConsoleTab(): Boolean {
        return navigationItem == 3
    }

    /**
     * True only when the console fragment exists and reports a view.
     */
    private fun isInputReady(): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag(inputTag) as ConsoleFragment?
        return fragment?.hasView() ?: false
    }

    /**
     * True only when the editor fragment exists and reports all files saved.
     */
    private fun isEditorReady(): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag(editorTag) as TaskFilesFragment?
        return fragment?.isAllSaved() ?: false
    }

    private fun isEditProjectFabHidden(): Boolean {
        return !findViewById<FloatingActionButton>(ViewIds.editProjectFab).isVisible()
    }

    private fun isEditCodeFabHidden(): Boolean {
        return !findViewById<FloatingActionButton>(ViewIds.editCodeFab).isVisible()
    }

    /**
     * Returns false when there is no project fragment or no file list, so a missing tree counts as
     * non-empty.
     */
    private fun isFileListEmpty(): Boolean {
        return projectFragment()?.taskFiles?.isEmpty() ?: false
    }

    /**
     * The add FAB opens the add sheet only when this returns true from the project fragment's
     * isAdapterEmpty.
     */
    private fun canAddFiles(): Boolean {
        return projectFragment()?.isAdapterEmpty() ?: false
    }

    private fun getInputTextOrEmpty(): String {
        return inputFragment()?.getInputText() ?: ""
    }

    /**
     * Files are saved first on every back press. Then the font panel closes if open. With no tips
     * popup and no key panel, an open sheet is closed, or the activity finishes if none is open.
     * In every other case edit mode is exited.
     */
    private fun handleNavigationBack() {
        saveTaskFiles()
        if (fontSizePanel != null) {
            hideFontSizePanel()
        } else {
            if (tipsPopup?.isShowing != true) {
                if (!findViewById<RelativeLayout>(ViewIds.keyboardPanelRootView).isVisible()) {
                    if (!closeSheet() && !closeHelpSheet()) {
                        finish()
                    }
                    return
                }
            }
            exitEditMode()
        }
    }

    /**
     * Bookmark is offered only on conditions and the more menu only in the editor;
     * invalidateOptionsMenu makes onCreateOptionsMenu apply the flags.
     */
    private fun updateMenuVisibility() {
        when (navigationItem) {
            0 -> {
                showMoreMenu = false
                showBookmarkMenu = true
            }
            1 -> {
                showMoreMenu = false
                showBookmarkMenu = false
            }
            2 -> {
                showMoreMenu = true
                showBookmarkMenu = false
            }
            3 -> {
                showMoreMenu = false
                showBookmarkMenu = false
            }
        }
        invalidateOptionsMenu()
    }

    private fun showCurrentPage() {
        when (navigationItem) {
            0 -> showConditionPage()
            1 -> showProjectPage()
            2 -> showEditorPage()
            3 -> showConsolePage()
        }
    }

    /**
     * Each page hides whatever is visible and shows its own fragment. If the tag is not found,
     * nothing is committed, so the old page stays. commitAllowingStateLoss allows this to run
     * after the state has been saved.
     */
    private fun showConditionPage() {
        val ft = supportFragmentManager.beginTransaction()
        ft.hideVisibleFragment(supportFragmentManager)
        val fragment = supportFragmentManager.findFragmentByTag(conditionTag)
        if (fragment != null) {
            ft.show(fragment)
            ft.commitAllowingStateLoss()
        }
    }

    private fun showProjectPage() {
        val ft = supportFragmentManager.beginTransaction()
        ft.hideVisibleFragment(supportFragmentManager)
        val fragment = supportFragmentManager.findFragmentByTag(fileTreeTag)
        if (fragment != null) {
            ft.show(fragment)
            ft.commitAllowingStateLoss()
        }
        val editor = editorFragment()
        // Gives the tree the editor's current files when any were modified, so both views agree
        // after switching tabs.
        if (editor != null && editor.hasModifiedFiles()) {
            // Passes the edited files on to the file tree
            (fragment as? ProjectFragment)?.updateTaskFiles(editor.collectFiles())
        }
    }

    private fun showEditorPage() {
        val ft = supportFragmentManager.beginTransaction()
        ft.hideVisibleFragment(supportFragmentManager)
        val fragment = supportFragmentManager.findFragmentByTag(editorTag)
        if (fragment != null) {
            ft.show(fragment)
            ft.commitAllowingStateLoss()
        }
    }

    private fun showConsolePage() {
        val ft = supportFragmentManager.beginTransaction()
        ft.hideVisibleFragment(supportFragmentManager)
        val fragment = supportFragmentManager.findFragmentByTag(inputTag)
        if (fragment != null) {
            ft.show(fragment)
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * After recreation the restored dialog has no validator. This binds one that is true only when
     * the project fragment exists and addEntry accepts the name; the three bind helpers below work
     * the same way.
     */
    private fun bindDirectoryPicker() {
        val fragment = supportFragmentManager.findFragmentByTag(AddDirDialog::class.java.name)
        if (fragment != null) {
            (fragment as AddDirDialog).setNameValidator { dirName ->
                projectFragment()?.addEntry(dirName, "DIRECTORY") == true
            }
        }
    }

    private fun bindFilePicker() {
        val fragment = supportFragmentManager.findFragmentByTag(AddFileDialog::class.java.name)
        if (fragment != null) {
            (fragment as AddFileDialog).setPairValidator { fileName, fileType ->
                projectFragment()?.addEntry(fileName, fileType) == true
            }
        }
    }

    private fun bindCongratulationsDialog() {
        val fragment = supportFragmentManager.findFragmentByTag(CongratulationsDialog::class.java.name)
        if (fragment != null) {
            (fragment as CongratulationsDialog).setOnContinueListener {
                presenter.getAchievements()
            }
        }
    }

    private fun bindRatingDialog() {
        val fragment = supportFragmentManager.findFragmentByTag(RatingDialog::class.java.name)
        if (fragment != null) {
            (fragment as RatingDialog).setListener {
                submitRating(it)
            }
        }
    }

    private fun measureScreenSize() {
        // Fills screenSize with the display size in pixels.
        windowManager.defaultDisplay.getSize(screenSize)
    }

    private fun setupNavigation() {
        findViewById<IDEBottomView>(ViewIds.ideBottomView).let { bottomView ->
            bottomView.setOnNavigationItemSelectedListener {
                // The help button opens the help sheet without changing navigationItem. The
                // solutionTemplate check runs last, so it decides the right-solution button's
                // final visibility.
                if (it == 4) { //show help
                    if (isEditorReady()) {
                        findViewById<LinearLayout>(ViewIds.rightSolutionButton).visible()
                    }
                    if (solutionTemplate == null) {
                        findViewById<LinearLayout>(ViewIds.rightSolutionButton).gone()
                    } else findViewById<LinearLayout>(ViewIds.rightSolutionButton).visible()
                    requestHelpSheet()
                    return@setOnNavigationItemSelectedListener
                }
                // The new tab is stored first because every following step reads navigationItem.
                // The editor and run FAB visibility set here follows the file tree and overrides
                // the earlier steps.
                navigationItem = it
                showCurrentPage()
                updateToolbarTitle()
                updateMenuVisibility()
                setupFabContainers()
                if (isEditorReady()) {
                    findViewById<FloatingActionButton>(ViewIds.editCodeFab).visible()
                    exitEditMode()
                }
                if (isInputReady()) showToolbar()
                if (isFileListEmpty()) {
                    findViewById<FloatingActionButton>(ViewIds.editCodeFab).gone()
                    findViewById<FloatingActionButton>(ViewIds.runCodeFab).gone()
                } else {
                    findViewById<FloatingActionButton>(ViewIds.editCodeFab).visible()
                    findViewById<FloatingActionButton>(ViewIds.runCodeFab).visible()
                }
                // On the editor tab the bottom view's offset is reset and the app bar is expanded
                // immediately.
                if (it == 2) {
                    bottomView.resetTranslation()
                    findViewById<AppBarLayout>(ViewIds.appBarLayout).setExpanded(true, false)
                }
            }
            // Applies the current, possibly restored, tab to the bottom view.
            bottomView.selectTab(navigationItem, false)
        }
    }

    /**
     * Shows the project FABs only on tab 1 and the code FABs only on tab 2. On tab 2 with an empty
     * file tree the code container is left as it was.
     */
    private fun setupFabContainers() {
        when (navigationItem) {
            0 -> {
                findViewById<LinearLayout>(ViewIds.projectFabContainer).gone()
                findViewById<LinearLayout>(ViewIds.codeFabContainer).gone()
            }
            1 -> {
                findViewById<LinearLayout>(ViewIds.projectFabContainer).visible()
                findViewById<LinearLayout>(ViewIds.codeFabContainer).gone()
            }
            2 -> {
                findViewById<LinearLayout>(ViewIds.projectFabContainer).gone()
                if (!isFileListEmpty()) findViewById<LinearLayout>(ViewIds.codeFabContainer).visible()
            }
            3 -> {
                findViewById<LinearLayout>(ViewIds.projectFabContainer).gone()
                findViewById<LinearLayout>(ViewIds.codeFabContainer).gone()
            }
        }
    }

    private fun setupSheetBehavior() {
        sheetBehavior = BottomSheetBehavior.from<ViewGroup>(findViewById<FrameLayout>(ViewIds.bottomSheetAddDirFile))
    }

    private fun setupHelpSheet() {
        sheetBehaviorHelp = BottomSheetBehavior.from<ViewGroup>(findViewById<FrameLayout>(ViewIds.bottomSheetHelp))
    }

    private fun setupClickListeners() {
        findViewById<FloatingActionButton>(ViewIds.runCodeFab).setOnClickListener {
            // Conditions and console input are reset to the task's values before the files are
            // sent for checking.
            refreshConditionAndInput()
            checkTask()
        }
        findViewById<FloatingActionButton>(ViewIds.editCodeFab).setOnClickListener {
            enterEditMode()
        }
        findViewById<FloatingActionButton>(ViewIds.addFab).setOnClickListener {
            if (canAddFiles()) expandFileSheet()
        }
        findViewById<FloatingActionButton>(ViewIds.editProjectFab).setOnClickListener {
            toggleProjectEditMode()
        }
        findViewById<LinearLayout>(ViewIds.addFileButton).setOnClickListener {
            showFilePicker()
            closeSheet()
        }
        findViewById<LinearLayout>(ViewIds.addDirButton).setOnClickListener {
            showDirectoryPicker()
            closeSheet()
        }
        findViewById<LinearLayout>(ViewIds.helpQuestionsButton).setOnClickListener {
            openQuestionsFilter()
            closeHelpSheet()
        }
        findViewById<LinearLayout>(ViewIds.rightSolutionButton).setOnClickListener {
            // The user's code is saved before the solution is loaded, so the back button shown
            // afterwards can bring it back through getAndRemoveUserCode.
            saveUserSolution()
            showRightSolution()
            closeHelpSheet()
            findViewById<LinearLayout>(ViewIds.backUserCodeButton).visible()
        }
        findViewById<LinearLayout>(ViewIds.backUserCodeButton).setOnClickListener {
            presenter.getAndRemoveUserCode(task.key)
            closeHelpSheet()
            it.gone()
        }
        findViewById<LinearLayout>(ViewIds.resetButton).setOnClickListener {
            // The current code is saved before the presenter resets the task.
            saveUserSolution()
            dropTask()
            closeHelpSheet()
        }
        if (userSolution != null) findViewById<LinearLayout>(ViewIds.backUserCodeButton).visible()
    }

    private fun setupTipsPopup() {
        tipsPopup = TipsPopup(this).apply {
            setTipSourceListener(object : TipsPopup.TipSourceListener {})
        }
        // Maps key-panel actions to editor fragment calls. The getter methods use !! and throw if
        // the editor fragment is missing, while the action methods are skipped then.
        tipsPopup?.setKeysPanelListener(object : TipsPopup.KeysPanelListener {
            override fun getCursorView(): ImageView {
                return editorFragment()!!.getEmptyView()
            }

            override fun pressRight() {
                editorFragment()?.searchText()
            }

            override fun setCursorPosition(column: Int) {
                editorFragment()?.setFontSize(column)
            }

            override fun getEditorView(): TextView {
                return editorFragment()!!.getTitleView()
            }

            override fun insertDot() {
                editorFragment()?.toggleWrap()
            }

            override fun getItemWidth(): Int {
                return editorFragment()!!.getCaretOffset()
            }

            override fun insertTab() {
                editorFragment()?.redoEdit()
            }

            override fun getCursorX(): Float {
                return editorFragment()!!.getTextSize()
            }

            override fun moveCursorRight() {
                editorFragment()?.replaceText()
            }

            override fun insertEqual() {
                editorFragment()?.copySelection()
            }

            // Same sequence as the run key: refresh conditions and input, send files for checking,
            // then leave edit mode.
            override fun runCode() {
                this@IDEActivity.refreshConditionAndInput()
                this@IDEActivity.checkTask()
                this@IDEActivity.exitEditMode()
            }

            override fun insertSemicolon() {
                editorFragment()?.showKeyboard()
            }

            override fun pressLeft() {
                editorFragment()?.stopRun()
            }

            override fun getCursorY(): Float {
                return editorFragment()!!.getZoom()
            }

            override fun getLineCountLayout(): LineCountLayout {
                return editorFragment()!!.getLineCountLayout()
            }

            override fun insertSpace() {
                editorFragment()?.undoEdit()
            }

            override fun moveCursorLeft() {
                editorFragment()?.runCode()
            }

            // Closing the tips popup brings the key panel back.
            override fun closeTipsPopup() {
                this@IDEActivity.showKeyboardPanel()
            }

            override fun redo() {
                editorFragment()?.pasteText()
            }

            override fun undo() {
                editorFragment()?.formatCode()
            }

            override fun deleteCharacter() {
                editorFragment()?.clearHistory()
            }

            override fun pressEnter() {
                editorFragment()?.selectAll()
            }
        })
        tipsPopup?.setOnTipClickListener {
            editorFragment()!!.showTip(it)
        }
        tipsPopup?.setMoreTipsClickListener {
            // From 1 a press requests page 2; from 2 it requests page 3 and calls
            // showMoreTipsButton; at 3 presses do nothing.
            if (tipCount < 3) {
                tipCount++
                if (tipCount == 3) tipsPopup?.showMoreTipsButton()
                presenter.getTips(task.key, tipCount)
            }
        }
        // Sizes the custom keyboard once, after the first layout pass
        var isFirstLayout = true
        findViewById<RelativeLayout>(ViewIds.keyboardPanelRootView).viewTreeObserver.addOnGlobalLayoutListener {
            if (isFirstLayout) {
                val layoutParams = findViewById<LinearLayout?>(ViewIds.customKeyboard)?.layoutParams
                if (layoutParams != null) {
                    // Height is 0.72 of the left key's width plus the two padding dimensions, e.g.
                    // a 100 px key gives 72 px plus padding. The listener stays registered, and
                    // the captured flag limits resizing to the first pass.
                    layoutParams.height = (findViewById<ImageView>(ViewIds.left).width * 0.72 +
                            resources.getDimension(R.dimen.additional_keyboard_padding_top) +
                            resources.getDimension(R.dimen.additional_keyboard_padding_bottom)).toInt()
                }
                findViewById<LinearLayout?>(ViewIds.customKeyboard)?.layoutParams = layoutParams
                isFirstLayout = false
            }
        }

        findViewById<ImageView>(ViewIds.openTipsButton).setOnClickListener {
            showTipsPopup()
        }

        // Consumes all its events. ACTION_DOWN starts the drag, while moves and release are
        // handled by dispatchTouchEvent, which sees them before this view does.
        findViewById<ImageView>(ViewIds.joystick).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<ImageView>(ViewIds.joystick).background =
                        ContextCompat.getDrawable(this@IDEActivity, R.color.greyDark)
                    cursorDragging = true
                    startCursorDrag(event)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    findViewById<ImageView>(ViewIds.joystick).background =
                        ContextCompat.getDrawable(this@IDEActivity, R.color.tip_keyboard_panel)
                }
            }
            return@setOnTouchListener true
        }
        // These keys call the same editor methods as the matching entries of the tips popup's key
        // listener.
        findViewById<ImageView>(ViewIds.undo).setOnClickListener { editorFragment()?.formatCode() }
        findViewById<ImageView>(ViewIds.redo).setOnClickListener { editorFragment()?.pasteText() }
        findViewById<ImageView>(ViewIds.run).setOnClickListener {
            refreshConditionAndInput()
            checkTask()
            exitEditMode()
        }
        findViewById<ImageView>(ViewIds.left).setOnClickListener {
            editorFragment()?.stopRun()
        }
        findViewById<ImageView>(ViewIds.right).setOnClickListener {
            editorFragment()?.searchText()
        }
        findViewById<ImageView?>(ViewIds.tabKey)?.setOnClickListener {
            editorFragment()?.redoEdit()
        }
        findViewById<ImageView?>(ViewIds.spaceKey)?.setOnClickListener {
            editorFragment()?.undoEdit()
        }
        findViewById<ImageView?>(ViewIds.enterKey)?.setOnClickListener {
            editorFragment()?.selectAll()
        }
        findViewById<ImageView?>(ViewIds.dotKey)?.setOnClickListener {
            editorFragment()?.toggleWrap()
        }
        findViewById<ImageView?>(ViewIds.semicolonKey)?.setOnClickListener {
            editorFragment()?.showKeyboard()
        }
        findViewById<ImageView?>(ViewIds.backspace)?.let { view ->
            // Holding the key repeats it
            val longClickHandler = Handler(Looper.getMainLooper())
            // Keeps posting itself every 300 ms until the touch ends; holding for 1 s gives one
            // call on press plus calls at 300, 600 and 900 ms.
            val repeatingTask = object : Runnable {
                override fun run() {
                    editorFragment()?.clearHistory()
                    longClickHandler.postDelayed(this, 300L)
                }
            }
            view.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        editorFragment()?.clearHistory()
                        longClickHandler.postDelayed(repeatingTask, 300L)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        longClickHandler.removeCallbacks(repeatingTask)
                    }
                }
                true
            }
        }
        findViewById<ImageView?>(ViewIds.endKey)?.setOnClickListener {
            editorFragment()?.copySelection()
        }
    }

    /**
     * Sizes the overlay cursor to one editor line and places it at the caret, minus the horizontal
     * scroll, hiding the real caret. It also records the touch and measures charWidth. With no
     * editor fragment, none of this happens.
     */
    private fun startCursorDrag(event: MotionEvent) {
        editorFragment()?.let {
            cursor = it.getEmptyView()
            with(cursor) {
                val params = layoutParams
                params.height = it.getTitleView().lineHeight
                layoutParams = params
            }
            cursorX = it.getTextSize()
            cursorY = it.getZoom()
            cursor.x = cursorX - it.getTitleView().scrollX
            cursor.y = cursorY
            cursorDownX = event.rawX.toInt()
            cursorDownY = event.rawY.toInt()
            charWidth = it.getTitleView().paint.measureText("w").roundToInt()
            it.getEmptyView().visible()
            it.getTitleView().setCursorVisible(false)
        }
    }

    /**
     * Hides the key panel and shows the popup across the bottom of the root layout, at half the
     * height below the status bar: 2000 px screen and 80 px bar give 960.
     */
    private fun showTipsPopup() {
        val statusBarHeight: Int = getStatusBarHeight()
        hideKeyboardPanel()
        val heightLimit = screenSize.y - statusBarHeight
        tipsPopup?.apply {
            setPopupHeight(heightLimit / 2)
            width = findViewById<CoordinatorLayout>(ViewIds.rootLayout).width
            showAtLocation(findViewById<CoordinatorLayout>(ViewIds.rootLayout), Gravity.BOTTOM, 0, 0)
        }
    }

    /**
     * Both panel helpers also tell the editor to refresh its hints or first page after the
     * visibility change.
     */
    private fun showKeyboardPanel() {
        findViewById<RelativeLayout>(ViewIds.keyboardPanelRootView).visible()
        editorFragment()?.refreshHints()
    }

    private fun hideKeyboardPanel() {
        findViewById<RelativeLayout>(ViewIds.keyboardPanelRootView).gone()
        editorFragment()?.refreshFirstPage()
    }

    /**
     * Each fragment is added hidden with its own back-stack entry and only if its tag is missing,
     * so repeated calls and recreation add no duplicates. The view callback shows the current tab
     * later.
     */
    private fun addFragments() {
        if (supportFragmentManager.findFragmentByTag(conditionTag) == null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = ConditionsFragment.newInstance(task.conditionHtml, task.requirements)
            transaction.add(R.id.content, fragment, conditionTag)
            transaction.addToBackStack(conditionTag)
            transaction.hide(fragment)
            transaction.commitAllowingStateLoss()
        }
        if (supportFragmentManager.findFragmentByTag(fileTreeTag) == null) {
            val transaction = supportFragmentManager.beginTransaction()
            taskTemplate?.let {
                val fragment = ProjectFragment.newInstance(it.taskFiles, task.key)
                transaction.add(R.id.content, fragment, fileTreeTag)
                transaction.addToBackStack(fileTreeTag)
                transaction.hide(fragment)
                transaction.commitAllowingStateLoss()
            }
        }
        if (supportFragmentManager.findFragmentByTag(editorTag) == null) {
            taskTemplate?.let {
                val transaction = supportFragmentManager.beginTransaction()
                val fragment = TaskFilesFragment.newInstance(it.taskFiles)
                transaction.add(R.id.content, fragment, editorTag)
                transaction.addToBackStack(editorTag)
                transaction.hide(fragment)
                transaction.commitAllowingStateLoss()
            }
        }
        if (supportFragmentManager.findFragmentByTag(inputTag) == null) {
            taskTemplate?.let {
                val transaction = supportFragmentManager.beginTransaction()
                val fragment = ConsoleFragment.newInstance(it.inputData)
                transaction.add(R.id.content, fragment, inputTag)
                transaction.addToBackStack(inputTag)
                transaction.hide(fragment)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    private fun refreshConditionAndInput() {
        conditionFragment()?.apply { updateRequirements(task.conditionHtml, task.requirements) }
        taskTemplate?.let {
            inputFragment()?.resetWithInput(it.inputData)
        }
    }

    private fun dropTask() {
        presenter.resetTask(task.key)
    }

    private fun checkTask() {
        editorFragment()?.apply {
            // Sends the editor's collected files, the console input or "", and the task's quest
            // level to the presenter.
            collectFiles()?.let {
                presenter.runTask(task.key, task.quest.level, getInputTextOrEmpty(), it)
            }
        }
    }

    private fun saveUserSolution() {
        editorFragment()?.collectFiles()?.let {
            presenter.saveUserCode(task.key, it)
        }
    }

    /**
     * Collects the editor files. A change counts only if some were collected and the editor
     * reports changes. After a tree change with nothing collected, the stored fileList is saved
     * instead. Saving needs taskTemplate.
     */
    private fun saveTaskFiles() {
        editorFragment()?.let { editor ->
            var files = editor.collectFiles()
            val isChanged = if (files.isNotEmpty()) editor.hasModifiedFiles() else false
            if (fileTreeChanged && files.isEmpty()) {
                files = fileList
            }
            if (isChanged || fileTreeChanged) {
                taskTemplate?.let {
                    presenter.saveTemplate(task.key, it, files)
                }
            }
        }
    }

    /**
     * Sends the files to the presenter's processTaskTemplate with the current template and console
     * input.
     */
    private fun runTaskWithoutCheck() {
        taskTemplate?.let { template ->
            editorFragment()?.collectFiles()?.let {
                presenter.processTaskTemplate(template, task.key, getInputTextOrEmpty(), it)
            }
        }
    }

    /**
     * Replaces the editor view's layout params with a full-width, wrap-content frame and the
     * syntax-highlighter bottom margin; resetEditorMargins does the same with no margin.
     */
    private fun setEditorBottomMargin(fragment: TaskFilesFragment) {
        fragment.getTitleView().layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 0, 0, resources.getDimensionPixelOffset(R.dimen.margin_bottom_syntax_highlighter))
        }
    }

    private fun resetEditorMargins(fragment: TaskFilesFragment) {
        fragment.getTitleView().layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(0, 0, 0, 0)
        }
    }

    private fun updateToolbarTitle() {
        val title = findViewById<TextView>(ViewIds.toolbarTitle)
        when (navigationItem) {
            0 -> title.text = getText(R.string.condition_title)
            1 -> title.text = getString(R.string.project)
            // The editor tab shows the open file name and is blank when none has been set.
            2 -> title.text = currentFileName
            3 -> title.text = getText(R.string.console)
        }
    }

    private fun dismissTipsPopup() {
        tipsPopup?.dismiss()
    }

    private fun toggleProjectEditMode() {
        projectFragment()?.enableActionMode()
    }

    /**
     * Opens only when the editor fragment exists and has files. The panel is attached to the
     * toolbar and asked for the current code font size; its change listener is empty.
     */
    private fun showFontSizePanel() {
        val editor = editorFragment()
        if (editor != null && editor.hasFiles()) {
            val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
            setFontSizeVisible(true)
            fontSizePanel = FontSizeLayout(this).apply {
                attachTo(toolbar)
                setOnFontChangeListener { }
                getCodeFontSize()
            }
        }
    }

    private fun hideFontSizePanel() {
        // Detaches the panel and clears the field, then restores the normal menu and scroll flags.
        fontSizePanel?.let { it.detachFrom(findViewById<Toolbar>(ViewIds.toolbar)) }
        fontSizePanel = null
        setFontSizeVisible(false)
    }

    private fun applyFontSizeChange() {
        // The chosen size is committed before the panel is removed.
        fontSizePanel?.commitCodeFontSize()
        hideFontSizePanel()
    }

    /**
     * Toggles the apply and more items directly on the toolbar menu. Scrolling is disabled while
     * the panel shows, and the app bar lays out again.
     */
    private fun setFontSizeVisible(visible: Boolean) {
        fontSizeVisible = visible
        findViewById<Toolbar?>(ViewIds.toolbar)?.apply {
            menu.findItem(R.id.applyFontSize).isVisible = visible
            menu.findItem(R.id.more).isVisible = !visible
            if (visible) disableScrollFlags() else enableScrollFlags()
        }
        findViewById<AppBarLayout?>(ViewIds.appBarLayout)?.requestLayout()
    }

    private fun showMoreMenu() {
        // Anchored to the more item's view; with no such view, no menu is shown.
        val anchor: View? = findViewById(R.id.more)
        anchor?.let { view ->
            val popupMenu = PopupMenuWrapper(view.context, view)
            val activePopupMenu: Menu = popupMenu.getMenu()
            // Item ids 1 to 7 are local to this menu and are matched again in the listener below.
            activePopupMenu.add(0, 1, 0, getString(R.string.context_menu_font_size))
            activePopupMenu.add(0, 2, 0, getString(R.string.context_menu_drop_task))
            activePopupMenu.add(0, 3, 0, getString(R.string.context_menu_check_task))
            activePopupMenu.add(0, 4, 0, getString(R.string.context_menu_run_task_without_check))
            activePopupMenu.add(0, 5, 0, getString(R.string.context_menu_rate_task))
            activePopupMenu.add(0, 6, 0, getString(R.string.context_menu_task_discussion))
            activePopupMenu.add(0, 7, 0, getString(R.string.context_menu_exit))

            popupMenu.show()

            popupMenu.setMenuListener { item: MenuItem ->
                when (item.itemId) {
                    1 -> showFontSizePanel()
                    2 -> dropTask()
                    3 -> checkTask()
                    4 -> runTaskWithoutCheck()
                    5 -> showRatingDialog()
                    6 -> openDiscussions()
                    7 -> finish()
                }
            }
        }
    }

    private fun toggleBookmark() {
        discussion?.let {
            presenter.updateBookmarkStatus(task.key, it.id)
        }
    }

    private fun openDiscussions() {
        discussion?.let {
            val intent = Intent(this, DiscussionsActivity::class.java).apply {
                putExtra("extra.DISCUSSION", it)
            }
            startActivity(intent, null)
        }
    }

    private fun openQuestionsFilter() {
        val taskTitle = TaskTitle(task.key, task.title)
        val intent = Intent(this, QuestionsFilterActivity::class.java).apply {
            putExtra("extra.TASK_TITLE", taskTitle)
        }
        startActivity(intent, null)
    }

    private fun showRightSolution() {
        showSolutionTemplate()
        logRightSolutionShown()
    }

    private fun showSolutionTemplate() {
        hintShown = true
        findViewById<IDEBottomView>(ViewIds.ideBottomView).selectTab(2)
        projectFragment()?.let { project ->
            solutionTemplate?.let {
                project.reloadTaskFiles(it.taskFiles)
                if (isEditProjectFabHidden()) project.enableActionMode()
            }
        }
        editorFragment()?.let { editor ->
            solutionTemplate?.let {
                editor.showFilesAndReset(it.taskFiles)
                if (isEditCodeFabHidden()) editor.resetAllFiles()
            }
        }
    }

    private fun logRightSolutionShown() {
        eventTracker.logTaskComplete(task.key)
    }

    private fun showRatingDialog() {
        RatingDialog.newInstance(
            getString(R.string.dialog_rating_task_title),
            getString(R.string.dialog_rating_task_message)
        ).apply {
            setListener { submitRating(it) }
        }.show(supportFragmentManager, RatingDialog::class.java.name)
    }

    private fun showFilePicker() {
        AddFileDialog.create().apply {
            setPairValidator { fileName, fileType ->
                projectFragment()?.addEntry(fileName, fileType) == true
            }
        }.show(supportFragmentManager, AddFileDialog::class.java.name)
    }

    private fun showDirectoryPicker() {
        AddDirDialog.create().apply {
            setNameValidator { dirName ->
                projectFragment()?.addEntry(dirName, "DIRECTORY") == true
            }
        }.show(supportFragmentManager, AddDirDialog::class.java.name)
    }

    private fun requestHelpSheet() {
        // Expands only from the collapsed state; any other state is left alone. expandFileSheet
        // below does the same for the add sheet.
        if (sheetBehaviorHelp.state == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehaviorHelp.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun expandFileSheet() {
        if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun submitRating(rating: Int) {
        discussion?.let {
            // Ratings 1, 2, 4 and 5 map to AWFUL, DISLIKE, LIKE and HOT; 3 or any other value
            // sends nothing. A rating of 4 sends "LIKE" for the current discussion id.
            when (rating) {
                1 -> presenter.addDiscussionLikes(it.id, "AWFUL")
                2 -> presenter.addDiscussionLikes(it.id, "DISLIKE")
                4 -> presenter.addDiscussionLikes(it.id, "LIKE")
                5 -> presenter.addDiscussionLikes(it.id, "HOT")
            }
        }
    }
}
