/*
 * Shows one question on a screen with a bottom bar of tabs: question info, task conditions, the
 * user's project tree, code files, and a comments tab that opens discussions instead of switching
 * content. The question comes from the saved state or from the launching intent, and the injected
 * presenter reloads it on resume and then calls back into the view methods here. showQuestion adds
 * each available tab fragment, hidden, under its class-name tag, and a fragment lifecycle callback
 * reveals the fragment for navigationItem once its view exists. A tab change recomputes the
 * canEdit and showFontSize flags and rebuilds the options menu, which reads them. Leaving the
 * screen sends a local QUESTION_CHANGED broadcast carrying the current question.
 */
package ru.lanrafen.android.ui.help.questions.question

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.activity_question.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.extensions2.disableScrollFlags
import ru.lanrafen.android.extensions2.enableScrollFlags
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.hideVisibleFragment
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.help.questions.add.QuestionAddEditActivity
import ru.lanrafen.android.ui.question.info.QuestionInfoFragment
import ru.lanrafen.android.ui.ide.conditions.ConditionsFragment
import ru.lanrafen.android.ui.ide.project.ProjectFragment
import ru.lanrafen.android.ui.ide.project.TaskFilesFragment
import ru.lanrafen.android.popupmenu.PopupMenuWrapper

class QuestionActivity : BaseActivity(), QuestionView,
    ProjectFragment.ProjectListener,
    TaskFilesFragment.FileNameListener {

    /**
     * Read by loadTaskInfo in onCreate, so it must already be assigned through onViewStateRestored
     * by then; a lateinit read before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var question: Question
    /**
     * Stays null until the presenter calls showDiscussion. Until then, bookmarking, opening
     * comments and refreshing the comment count on resume all do nothing.
     */
    private var discussion: Discussion? = null
    /**
     * Caches the bookmark state, because each onCreateOptionsMenu inflates fresh items and has to
     * reapply the matching icon.
     */
    private var isBookmarked = false
    /**
     * canEdit and showFontSize are written only by updateMenuForNavigation and read when the menus
     * are built. Only the question tab can turn them on.
     */
    private var canEdit = false
    private var isOwner = false
    private var showFontSize = false

    /**
     * Bound to this view in onResume and released in onDestroy.
     */
    private val presenter: QuestionPresenter by inject()
    /**
     * Each tag is the fragment's class name. ensureFragments adds under these tags, and the show
     * methods and casts look fragments up by them.
     */
    private val infoFragmentTag = QuestionInfoFragment::class.java.name
    private val conditionFragmentTag = ConditionsFragment::class.java.name
    private val projectFragmentTag = ProjectFragment::class.java.name
    private val codeFragmentTag = TaskFilesFragment::class.java.name

    /**
     * Holds the selected tab's menu id. It starts on the question tab and is restored from saved
     * state. The comments tab never becomes this value.
     */
    private var navigationItem = R.id.question
    /**
     * Empty until a file fragment reports a name, so the code tab's title is blank before then.
     */
    private var currentFileName = ""

    // Показывает фрагмент выбранной вкладки, как только создаётся его view
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        // Fragments are added hidden, so this reveals only the fragment whose type matches the
        // selected tab. For example, with navigationItem set to code, creating the
        // ConditionsFragment view shows nothing, and creating the TaskFilesFragment view shows it.
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            super.onFragmentViewCreated(fm, f, v, savedInstanceState)
            when (navigationItem) {
                R.id.code -> if (f is TaskFilesFragment) showCodeFragment()
                R.id.condition -> if (f is ConditionsFragment) showConditionFragment()
                R.id.project -> if (f is ProjectFragment) showProjectFragment()
                R.id.question -> if (f is QuestionInfoFragment) showInfoFragment()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)
        setupToolbar(toolbar)
        setupBottomNavigation()

        // recursive is false, so only fragments directly in supportFragmentManager trigger the
        // callback, not their children.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)

        loadTaskInfo()
    }

    override fun onFilesAdded(taskFiles: List<TaskFile>, fileName: String) {

    }

    override fun onFileNameChanged(fileName: String) {
        currentFileName = fileName
        updateToolbarTitle()
    }

    /**
     * Expects ensureFragments to have added the code fragment already; the non-null cast throws if
     * the tag lookup returns null. After the file is selected, the code tab is selected.
     */
    override fun onFileOpened(taskFile: TaskFile, fileName: String) {
        (supportFragmentManager.findFragmentByTag(codeFragmentTag) as TaskFilesFragment).selectFile(taskFile)
        bottomNavigation.selectTab(R.id.code)
    }

    override fun onFilesRemoved(taskFiles: List<TaskFile>) {

    }

    override fun onFilesUpdated(taskFiles: List<TaskFile>) {

    }

    override fun onActionModeChanged(isEnable: Boolean) {

    }

    /**
     * Only stores the name. The title picks it up the next time updateToolbarTitle runs, unlike
     * onFileNameChanged, which refreshes the title immediately.
     */
    override fun onFileEdited(taskFile: TaskFile, fileName: String) {
        currentFileName = fileName
    }


    /**
     * Runs again after every invalidateOptionsMenu from updateMenuForNavigation. The more item's
     * visibility follows showFontSize, and the bookmark icon is reapplied from the cached flag.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_question, menu)
        toolbar.menu.findItem(R.id.more)?.apply {
            isVisible = showFontSize
        }

        if (isBookmarked) {
            showBookmarked()
        } else {
            showNotBookmarked()
        }

        return true
    }

    /**
     * Dispatches by item id and returns false for every item, handled or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.addBookmark -> bookmarkDiscussion()
            R.id.more -> showMoreMenu()
            android.R.id.home -> onBackRequested()
        }
        return false
    }

    /**
     * Needs both the question key and a loaded discussion id. The presenter answers through the
     * bookmark view methods.
     */
    private fun bookmarkDiscussion() {
        discussion?.let {
            presenter.updateBookmarkStatus(question.key, it.id)
        }
    }

    /**
     * Builds the popup fresh each time, so the visibility of each entry reflects canEdit and
     * showFontSize at the moment of the tap. Returns early if no view with the more id is found.
     */
    private fun showMoreMenu() {
        val targetView = findViewById<View>(R.id.more) ?: return
        PopupMenuWrapper(targetView.context, targetView).run {
            // The mark-as-resolved entry is left out entirely for solved questions, so a solved
            // question's menu has ids 2 to 4 only.
            if (question.status != "SOLVED") {
                getMenu().add(0, 1, 0,
                    getString(R.string.context_menu_mark_as_resolved)).isVisible = canEdit
            }
            getMenu().add(0, 2, 0,
                getString(R.string.context_menu_delete)).isVisible = canEdit
            getMenu().add(0, 3, 0,
                getString(R.string.context_menu_edit)).isVisible = canEdit
            getMenu().add(0, 4, 0,
                getString(R.string.setting_text_size)).isVisible = showFontSize
            show()
            // Entry ids map to actions: 1 marks the question solved, 2 deletes it, 3 opens the
            // editor and 4 shows the font size view in the info fragment.
            setMenuListener { item ->

                when (item.itemId) {
                    3 -> openQuestionEditor()
                    2 -> presenter.deleteQuestion(question.id)
                    1 -> presenter.markQuestionAsSolved(question.id)
                    4 -> refreshInfoFragment()
                }
            }
        }
    }


    override fun onBackPressed() {
        onBackRequested()
    }

    override fun getRootView(): View? = coordinatorLayout

    /**
     * If the base class's isReady flag is set, it is cleared first so the full reload of question
     * and bookmark status runs only then. Other resumes just refresh the comment count, and only
     * once a discussion is known.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        if (isReady) {
            isReady = false
            presenter.getQuestion(question.id)
            presenter.getBookmarkStatus(question.key)
        } else discussion?.run {
            presenter.getCommentsCount(id)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
    }


    /**
     * Saved state wins, and only saved state restores the selected tab. On a first launch, only
     * the question is read from the intent extras, under the same key that viewState writes.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.run {
            question = getParcelableNotNull("extra.QUESTION")
            navigationItem = getInt(EXTRA_NAVIGATION_ITEM)
        } ?: intent?.extras?.let { bundle ->
            question = bundle.getParcelableNotNull("extra.QUESTION")
        }
    }

    /**
     * Writes the question and tab under the same keys onViewStateRestored reads, so both survive
     * recreation.
     */
    override val viewState: Bundle
        get() = Bundle().apply {
            putParcelable("extra.QUESTION", question)
            putInt(EXTRA_NAVIGATION_ITEM, navigationItem)
        }

    /**
     * ensureFragments adds only fragments whose tags are missing, so repeated reloads do not stack
     * duplicates. The title and menu are then recomputed for the current tab.
     */
    override fun showQuestion(question: Question) {
        this.question = question
        ensureFragments()
        updateToolbarTitle()
        updateMenuForNavigation()
    }

    /**
     * Requires the info fragment to exist; the non-null cast throws otherwise.
     */
    override fun showSolvedQuestion(question: Question) {
        this.question = question
        (supportFragmentManager.findFragmentByTag(infoFragmentTag) as QuestionInfoFragment)
            .updateQuestion(question)
    }

    /**
     * Stores the returned question so the broadcast sent while finishing carries it.
     */
    override fun showDeletedQuestion(question: Question) {
        this.question = question
        finishWithQuestionChanged()
    }

    override fun showTaskSolution() {
        bottomNavigation.showTabs()
    }

    override fun showNoTaskSolution() {
        bottomNavigation.hideTabs()
    }

    /**
     * Only sets the flag. canEdit picks it up at the next updateMenuForNavigation, so owner
     * controls appear after the following tab change or showQuestion.
     */
    override fun showOwnerControls() {
        this.isOwner = true
    }

    override fun showBookmarkControls() {
        // Inside run, getString still resolves to the activity, since View has no such method. The
        // same holds in showBookmarkRemovedMessage.
        getRootView()?.run {
            val message = getString(R.string.bookmark_question_added)
            showSuccessSnackbar(message)
        }
    }

    override fun showBookmarkRemovedMessage() {
        getRootView()?.run {
            val message = getString(R.string.bookmark_question_removed)
            showErrorSnackbar(message)
        }
    }

    /**
     * The safe calls make this harmless before the menu exists. The cached flag lets
     * onCreateOptionsMenu apply the icon later.
     */
    override fun showNotBookmarked() {
        isBookmarked = false
        toolbar?.menu?.findItem(R.id.addBookmark)?.let { menuItem ->
            menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bookmark))
        }
    }

    override fun showBookmarked() {
        isBookmarked = true
        toolbar?.menu?.findItem(R.id.addBookmark)?.let { menuItem ->
            menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_bookmark_added))
        }
    }

    /**
     * Sends only a tracker event, with the task key possibly null; no message is shown.
     */
    override fun showBookmarkAddedMessage() {
        eventTracker.logProgressUpdate(question.id, question.taskInfo?.key)
    }

    override fun showCommentsCount(commentsCount: Int) {
        bottomNavigation.setCommentsCount(commentsCount)
    }

    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion
    }

    fun requireToolbar(): Toolbar = toolbar

    /**
     * Hides whatever is visible and shows the code fragment in one transaction. If the tag is
     * missing, the transaction is never committed, so the current fragment stays visible.
     * commitAllowingStateLoss lets this run from the lifecycle callback even after state is saved.
     */
    private fun showCodeFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager.findFragmentByTag(codeFragmentTag)
            ?.let {
                transaction.show(it)
                transaction.commitAllowingStateLoss()
            }
    }

    private fun showConditionFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager.findFragmentByTag(conditionFragmentTag)
            ?.let {
                transaction.show(it)
                transaction.commitAllowingStateLoss()
            }
    }

    private fun showProjectFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager.findFragmentByTag(projectFragmentTag)
            ?.let {
                transaction.show(it)
                transaction.commitAllowingStateLoss()
            }
    }

    private fun showInfoFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager.findFragmentByTag(infoFragmentTag)
            ?.let {
                transaction.show(it)
                transaction.commitAllowingStateLoss()
            }
    }

    /**
     * Returns the info fragment's dismissFontSizeView result, or false when that fragment is
     * absent. onBackRequested treats true as a consumed back press.
     */
    private fun isInfoFragmentReady(): Boolean {
        return (supportFragmentManager.findFragmentByTag(infoFragmentTag) as? QuestionInfoFragment)?.dismissFontSizeView()
            ?: false
    }

    private fun refreshInfoFragment() {
        (supportFragmentManager.findFragmentByTag(infoFragmentTag) as? QuestionInfoFragment)?.showFontSizeView()
    }

    /**
     * Finishes, with the change broadcast, only when isInfoFragmentReady returns false.
     */
    private fun onBackRequested() {
        if (!isInfoFragmentReady()) {
            finishWithQuestionChanged()
        }
    }

    /**
     * Passes the discussion with type 1 to DiscussionsActivity, after recording the question on
     * the event tracker. Does nothing before showDiscussion has run.
     */
    private fun openDiscussions() {
        discussion?.let { currentDiscussion ->
            eventTracker.currentQuestion = question
            startActivity(Intent(this@QuestionActivity, DiscussionsActivity::class.java).apply {
                putExtra("extra.DISCUSSION", currentDiscussion)
                putExtra("extra.DISCUSSION_TYPE", 1)
            })
        }
    }

    /**
     * This activity finishes after starting the editor, so returning from the editor does not come
     * back here.
     */
    private fun openQuestionEditor() {
        startActivity(Intent(this, QuestionAddEditActivity::class.java).apply {
            putExtra("extra.QUESTION", question)
        })
        finish()
    }

    /**
     * Any screen listening locally for this action receives the latest question before this one
     * closes.
     */
    private fun finishWithQuestionChanged() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent().apply {
                action = "action.QUESTION_CHANGED"
                putExtra("extra.QUESTION", question)
            }
        )
        finish()
    }

    /**
     * The info fragment is always added. Conditions need a taskSolution, and project and code also
     * need its userSolution. For example, a question with a taskSolution but a null userSolution
     * gets only info and conditions, so the project and code tabs then find no fragment and leave
     * the current one visible. Each fragment is added hidden and pushed on the back stack.
     */
    private fun ensureFragments() {
        if (supportFragmentManager.findFragmentByTag(infoFragmentTag) == null) {
            val fragment = QuestionInfoFragment.newInstance(question)
            supportFragmentManager.beginTransaction().apply {
                add(
                    R.id.content,
                    fragment,
                    infoFragmentTag
                )
                addToBackStack(infoFragmentTag)
                hide(fragment)
                commit()
            }
        }

        if (supportFragmentManager.findFragmentByTag(conditionFragmentTag) == null) {
            question.taskSolution?.let { taskSolution ->
                val fragment = ConditionsFragment
                    .newInstance(
                        taskSolution.conditionHtml,
                        taskSolution.requirements
                    )
                supportFragmentManager.beginTransaction().apply {
                    add(
                        R.id.content,
                        fragment,
                        conditionFragmentTag
                    )
                    addToBackStack(conditionFragmentTag)
                    hide(fragment)
                    commit()
                }
            }
        }

        if (supportFragmentManager.findFragmentByTag(projectFragmentTag) == null) {
            question.taskSolution?.userSolution?.let { userSolution ->
                val fragment = ProjectFragment.newInstance(userSolution.taskFiles)
                supportFragmentManager.beginTransaction().apply {
                    add(
                        R.id.content,
                        fragment,
                        projectFragmentTag
                    )
                    addToBackStack(projectFragmentTag)
                    hide(fragment)
                    commit()
                }
            }
        }

        if (supportFragmentManager.findFragmentByTag(codeFragmentTag) == null) {
            question.taskSolution?.userSolution?.let { userSolution ->
                val fragment = TaskFilesFragment.newInstance(userSolution.taskFiles)
                supportFragmentManager.beginTransaction().apply {
                    add(
                        R.id.content,
                        fragment,
                        codeFragmentTag
                    )
                    addToBackStack(codeFragmentTag)
                    hide(fragment)
                    commit()
                }
            }
        }


    }

    /**
     * Each tab shows a fixed string resource, except the code tab, which shows the latest reported
     * file name.
     */
    private fun updateToolbarTitle() {
        when (navigationItem) {
            R.id.question -> toolbarTitle.text = getText(R.string.question)
            R.id.condition -> toolbarTitle.text = getText(R.string.condition_title)
            R.id.project -> toolbarTitle.text = getString(R.string.project)
            R.id.code -> toolbarTitle.text = currentFileName
        }
    }

    /**
     * Depends on question already being set, since it runs from onCreate.
     */
    private fun loadTaskInfo() {
        eventTracker.logContentTypeEvent("question", question.id)
        eventTracker.logRankUpdate(question.id, question.taskInfo?.key)
    }

    /**
     * Selecting comments opens discussions and leaves navigationItem unchanged. Any other tab
     * becomes the current one, and its fragment, title and menu flags are updated in that order.
     */
    private fun setupBottomNavigation() {
        bottomNavigation.setOnNavigationItemSelectedListener { id ->
            if (id == R.id.comments) {
                openDiscussions()
            } else {
                navigationItem = id
                showSelectedFragment()
                updateToolbarTitle()
                updateMenuForNavigation()
            }
        }
        bottomNavigation.selectTab(navigationItem)
    }

    /**
     * Only the question tab enables the font size entry, and it allows editing only for the owner.
     * invalidateOptionsMenu then rebuilds the menu through onCreateOptionsMenu with the new flags.
     */
    private fun updateMenuForNavigation() {
        when (navigationItem) {
            R.id.project -> {
                canEdit = false
                showFontSize = false
            }
            R.id.question -> {
                canEdit = isOwner
                showFontSize = true
            }
            R.id.code -> {
                canEdit = false
                showFontSize = false
            }
            R.id.condition -> {
                canEdit = false
                showFontSize = false
            }

        }
        invalidateOptionsMenu()
    }

    private fun showSelectedFragment() {
        when (navigationItem) {
            R.id.question -> showInfoFragment()
            R.id.project -> showProjectFragment()
            R.id.code -> showCodeFragment()
            R.id.condition -> showConditionFragment()
        }
    }


    // Показывает кнопку применения размера шрифта вместо меню «ещё» и наоборот
    fun updateToolbarMenu(isApplyFontSize: Boolean) {
        // Swaps the apply-font-size action and the more item, so exactly one of them is visible.
        // The toolbar's scroll flags are disabled while applying and re-enabled afterwards, then
        // the app bar is asked to lay out again.
        toolbar?.let { toolBar ->
            toolBar.menu.run {
                findItem(R.id.applyFontSize).run {
                    isVisible = isApplyFontSize
                }
                findItem(R.id.more).run {
                    isVisible = !isApplyFontSize
                }
            }
            if (isApplyFontSize) {
                toolBar.disableScrollFlags()
            } else {
                toolBar.enableScrollFlags()
            }
        }
        appBar?.requestLayout()

    }

    companion object {
        /**
         * Bundle key for the selected tab, shared by viewState and onViewStateRestored.
         */
        private const val EXTRA_NAVIGATION_ITEM = "extra.NAVIGATION_ITEM"
    }
}
