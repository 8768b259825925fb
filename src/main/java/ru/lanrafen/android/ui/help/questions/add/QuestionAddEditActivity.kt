/*
 * This screen creates or edits a question: the user enters a title and content, can link one task
 * found through a debounced search, and can choose whether to attach code. The injected presenter
 * answers through the QuestionAddView callbacks, which fill the search suggestions, show the
 * linked task's solution status, report errors and confirm a save. The question and the selected
 * task come from intent extras or from the saved bundle, and viewState writes them back. A
 * non-null question means edit mode. The presenter is attached in onResume and detached in
 * onDestroy. After a successful save, the screen sends a local broadcast and finishes.
 */
package ru.lanrafen.android.ui.help.questions.add

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.hitechrush.jaxarush.R

import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.koin.android.ext.android.inject

import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.TaskTitleAdapter
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.TaskSolution
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.extensions2.addEmptyTextChanged
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.styleChip
import ru.lanrafen.android.extensions2.textChangesFlow
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.webview.AppWebView

class QuestionAddEditActivity : BaseActivity(), QuestionAddView {

    /**
     * Injected through Koin; the same presenter's scope also runs the task search flow started in
     * setupListeners.
     */
    private val presenter: QuestionAddEditPresenter by inject()

    /**
     * Question being edited; a non-null value switches the screen to edit mode through isEditing,
     * which picks the toolbar title, the presenter call in saveQuestion and the broadcast action.
     */
    private var question: Question? = null
    /**
     * Task linked to the question; null means no task, which also makes saveQuestion send a null
     * taskKey and a null enabledFix.
     */
    private var selectedTask: TaskTitle? = null

    /**
     * Maximum number of task titles requested per search.
     */
    private val searchLimit = 20
    /**
     * Mirrors the code-attach switch and is stored in viewState.
     */
    private var codeAttached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_add)

        //настройка тулбара
        findViewById<Toolbar>(ViewIds.toolbar).let { toolbar ->
            setupToolbar(toolbar)
            updateToolbarTitle()
        }
        setupListeners()
        // Prefills title, content and search text only when an existing question is being edited.
        question?.let(::fillQuestionFields)
        // Called for new questions too, so that a task taken from extras or saved state still
        // shows as a chip.
        bindTaskInfo(question)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // With no saved bundle, question and task come from the launching intent; otherwise they
        // come, together with the attach flag, from the bundle written by viewState.
        if (savedInstanceState == null) {
            intent.extras?.apply {
                question = getParcelable(EXTRA_QUESTION)
                selectedTask = getParcelable(EXTRA_TASK_TITLE)
            }
        } else {
            question = savedInstanceState.getParcelable(EXTRA_QUESTION)
            selectedTask = savedInstanceState.getParcelable(EXTRA_TASK_TITLE)
            codeAttached = savedInstanceState.getBoolean(EXTRA_ATTACH_SOLUTION)
        }
    }

    /**
     * Built fresh on each access from the current fields; its keys match those read in
     * onViewStateRestored.
     */
    override val viewState: Bundle
        get() = Bundle().apply {
            putParcelable(EXTRA_TASK_TITLE, selectedTask)
            putParcelable(EXTRA_QUESTION, question)
            putBoolean(EXTRA_ATTACH_SOLUTION, codeAttached)
        }

    private fun setupListeners() {
        findViewById<SwitchCompat>(ViewIds.codeAttachSwitch).setOnCheckedChangeListener { _, isChecked ->
            codeAttached = isChecked
            // The label follows the switch; changes to isChecked made in showTaskSolution,
            // showTaskNotFound and showTaskSolved also reach this listener whenever they change
            // the state.
            if (codeAttached) findViewById<TextView>(ViewIds.codeAttachTitle).text =
                getString(R.string.code_attached)
            else findViewById<TextView>(ViewIds.codeAttachTitle).text = getString(R.string.code_not_attached)
        }
        findViewById<TextView>(ViewIds.previewButton).setOnClickListener { showPreview() }
        findViewById<TextView>(ViewIds.saveButton).setOnClickListener {
            saveQuestion()
        }
        with(findViewById<AutoCompleteTextView>(ViewIds.taskTitleSearch)) {
            // A search starts only after 1000 ms with no new text, so typing "sor" and pausing
            // sends a single request for "sor" with limit 20; empty text sends none. Collection
            // runs in the presenter's scope.
            textChangesFlow()
                .debounce(1000)
                .onEach { if (it.isNotEmpty()) presenter.searchTaskTitles(it, searchLimit) }
                .launchIn(presenter.scope)

            // Picking a suggestion fixes the task: the search text is cleared and the field
            // disabled, a chip such as "A1-Sort" for key A1 and title Sort is added, the keyboard
            // is hidden and the presenter is asked for the task's solution.
            setOnItemClickListener { parent, _, position, _ ->
                (parent.adapter.getItem(position) as TaskTitle).apply {
                    selectedTask = this
                    selectedTask?.let {
                        // Clear task search
                        setText(null)
                        // Load solution link
                        presenter.getTaskSolution(it.key)
                        // Show task in View
                        addTaskChip("$key-$title")
                        this@QuestionAddEditActivity.hideKeyboard()
                        setTaskSearchEnabled(false)
                    }
                }
            }
        }

        // The callback registered on the content field hides the preview container.
        findViewById<AppCompatEditText>(ViewIds.questionContent).addEmptyTextChanged {
            findViewById<FrameLayout>(ViewIds.previewContainer).gone()
        }
    }

    /**
     * Anchor for error snackbars; when this returns null, no snackbar is shown.
     */
    override fun getRootView(): View? = findViewById<CoordinatorLayout>(ViewIds.rootLayout)

    override fun showEmptyTitleError() {
        getRootView()?.showErrorSnackbar(
            getString(R.string.error_question_empty_title)
        )
    }

    override fun showEmptyContentError() {
        getRootView()?.showErrorSnackbar(
            getString(R.string.error_question_empty_content)
        )
    }

    /**
     * A solution was found: the attach area shows without an error message, and the switch is
     * turned on and can be toggled.
     */
    override fun showTaskSolution(taskSolution: TaskSolution) {
        findViewById<LinearLayout>(ViewIds.attachCodeContainer).visible()
        findViewById<TextView>(ViewIds.taskErrorMessage).gone()
        findViewById<SwitchCompat>(ViewIds.codeAttachSwitch).isChecked = true
        findViewById<SwitchCompat>(ViewIds.codeAttachSwitch).isClickable = true
        findViewById<TextView>(ViewIds.codeAttachTitle).text = getString(R.string.code_attached)

    }

    /**
     * Each set of results replaces the search adapter with a new one.
     */
    override fun showTaskTitles(tasksTitle: List<TaskTitle>) {

        val adapter = TaskTitleAdapter(
            context = this,
            layoutResId = R.layout.item_task_title,
            tasksTitles = tasksTitle
        )
        findViewById<AutoCompleteTextView>(ViewIds.taskTitleSearch).setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    /**
     * Only passes the question id and task key to eventTracker.logScoreUpdate; the layout is not
     * changed.
     */
    override fun loadSolution(questionId: Int, taskKey: String?) {
        eventTracker.logScoreUpdate(questionId, taskKey)
    }

    /**
     * Differs from showTaskSolved only in its message; both force the switch off and make it
     * unclickable, so a later save sends false for enabledFix.
     */
    override fun showTaskNotFound() {
        findViewById<LinearLayout>(ViewIds.attachCodeContainer).visible()
        findViewById<TextView>(ViewIds.taskErrorMessage).visible()
        findViewById<TextView>(ViewIds.taskErrorMessage).text = getString(R.string.save_task_not_found)
        findViewById<SwitchCompat>(ViewIds.codeAttachSwitch).isChecked = false
        findViewById<SwitchCompat>(ViewIds.codeAttachSwitch).isClickable = false
        findViewById<TextView>(ViewIds.codeAttachTitle).text = getString(R.string.code_not_attached)
    }

    override fun showTaskSolved() {
        findViewById<LinearLayout>(ViewIds.attachCodeContainer).visible()
        findViewById<TextView>(ViewIds.taskErrorMessage).visible()
        findViewById<TextView>(ViewIds.taskErrorMessage).text = getString(R.string.task_solved)
        findViewById<SwitchCompat>(ViewIds.codeAttachSwitch).isChecked = false
        findViewById<SwitchCompat>(ViewIds.codeAttachSwitch).isClickable = false
        findViewById<TextView>(ViewIds.codeAttachTitle).text = getString(R.string.code_not_attached)
    }

    /**
     * The search field gets only the task title, whereas chips use the key-title form.
     */
    private fun fillQuestionFields(question: Question) {
        findViewById<AppCompatEditText>(ViewIds.questionTitle).setText(question.title)
        findViewById<AppCompatEditText>(ViewIds.questionContent).setText(question.content)
        findViewById<AutoCompleteTextView>(ViewIds.taskTitleSearch).setText(question.taskInfo?.title)
    }

    /**
     * A task that is already selected takes precedence; otherwise the question's taskInfo becomes
     * the selected task. Whichever task results is shown as a chip, the search is locked and its
     * solution is requested.
     */
    private fun bindTaskInfo(question: Question?) {
        if (selectedTask == null) {
            question?.taskInfo?.let { selectedTask = TaskTitle(it.key, it.title) }
        }
        selectedTask?.let {
            addTaskChip("${it.key}-${it.title}")
            setTaskSearchEnabled(false)
            // загружаем ссылку на решение
            presenter.getTaskSolution(it.key)
        }
    }

    /**
     * Closing the chip undoes the selection: the chip is removed, the search is enabled again,
     * selectedTask is cleared and the attach area is hidden, so the next save sends null for
     * taskKey and enabledFix.
     */
    private fun addTaskChip(text: String) {
        val chip = Chip(this).apply {
            setText(text)
            styleChip()
        }
        val chipGroup = findViewById<ChipGroup>(ViewIds.taskChipGroup)
        chipGroup.addView(chip)
        chip.setOnCloseIconClickListener {
            chipGroup.removeView(chip)
            setTaskSearchEnabled(true)
            selectedTask = null
            showAttachArea()
        }
    }

    /**
     * enabledFix has three states: null with no linked task, otherwise the switch state; for
     * example, a linked task with the switch off sends false. In edit mode, the question's id
     * selects the record to update.
     */
    private fun saveQuestion() {
        val taskKey = selectedTask?.key
        val solution = if (selectedTask != null) codeAttached else null
        if (isEditing()) {
            question?.let { question ->
                presenter.updateQuestion(
                    id = question.id,
                    title = findViewById<AppCompatEditText>(ViewIds.questionTitle).text.toString(),
                    content = findViewById<AppCompatEditText>(ViewIds.questionContent).text.toString(),
                    taskKey = taskKey,
                    enabledFix = solution
                )
            }
        } else {
            presenter.addQuestion(
                title = findViewById<AppCompatEditText>(ViewIds.questionTitle).text.toString(),
                content = findViewById<AppCompatEditText>(ViewIds.questionContent).text.toString(),
                taskKey = taskKey,
                enabledFix = solution
            )
        }
    }

    /**
     * Broadcasts the saved question locally, with an action that tells listeners whether it was
     * changed or added, then closes the screen.
     */
    override fun notifyQuestionSaved(question: Question) {
        val intent = Intent().apply {
            action = if (isEditing()) ACTION_QUESTION_CHANGED else ACTION_QUESTION_ADDED
            putExtra(EXTRA_QUESTION, question)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }

    private fun isEditing() = question != null

    /**
     * Empty content shows no preview; otherwise the content is rendered in the app web view.
     */
    private fun showPreview() {
        findViewById<AppCompatEditText>(ViewIds.questionContent).text.toString().let { content ->
            if (content.isNotEmpty()) {
                findViewById<FrameLayout>(ViewIds.previewContainer).visible()
                findViewById<AppWebView>(ViewIds.previewWebView).loadContent(content)
            }
        }
    }

    private fun updateToolbarTitle() {
        findViewById<TextView>(ViewIds.toolbarTitle).text =
            if (isEditing()) getString(R.string.toolbar_edit_question) else getString(R.string.toolbar_add_question)
    }

    private fun hideKeyboard() = currentFocus?.hideKeyboard()

    /**
     * Disabling also clears the hint and hides the cursor, so the field looks inactive while a
     * task chip is shown.
     */
    private fun setTaskSearchEnabled(enable: Boolean) {
        findViewById<AutoCompleteTextView>(ViewIds.taskTitleSearch).apply {
            if (enable) hint = getString(R.string.hint_task_search) else hint = ""
            isEnabled = enable
            isCursorVisible = enable
        }
    }

    /**
     * The presenter receives this view on every resume and has it set to null on destroy.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The attach area becomes invisible but keeps its layout space, while the error text is
     * removed from the layout.
     */
    private fun showAttachArea() {
        findViewById<LinearLayout>(ViewIds.attachCodeContainer).invisible()
        findViewById<TextView>(ViewIds.taskErrorMessage).gone()
    }

    /**
     * Keys shared by intent extras, the saved bundle and the outgoing broadcast.
     */
    private companion object {
        const val EXTRA_QUESTION = "extra.QUESTION"
        const val EXTRA_TASK_TITLE = "extra.TASK_TITLE"
        const val EXTRA_ATTACH_SOLUTION = "extra.ATTACH_SOLUTION"
        const val ACTION_QUESTION_CHANGED = "action.QUESTION_CHANGED"
        const val ACTION_QUESTION_ADDED = "action.QUESTION_ADDED"
    }
}
