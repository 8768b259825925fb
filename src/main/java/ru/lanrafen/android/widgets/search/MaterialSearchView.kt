/*
 * A FrameLayout search bar that can open and close with an animation, suggests task titles, and
 * reports queries to listeners. Typed text goes through a flow debounced by one second, launched
 * in the view's own coroutine scope on the main dispatcher. From there onTextChanged updates
 * currentQuery and the clear button, then notifies change listeners. Editor actions and the clear
 * button notify submit listeners instead. Picking a suggestion sets shouldSearch to false, so the
 * text it writes back skips the next change notification. The scope's job is cancelled when the
 * view leaves the window.
 */
package ru.lanrafen.android.widgets.search

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.hitechrush.jaxarush.R
import kotlin.coroutines.CoroutineContext
import kotlinx.android.synthetic.main.layout_search_view.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import ru.lanrafen.android.domain.entity.tasks.TaskTitle
import ru.lanrafen.android.core.ViewAnimator
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.textChangesFlow
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.adapter.TaskTitleAdapter

class MaterialSearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), CoroutineScope {

    /**
     * Set to true as soon as open runs, but set back to false only when the hide animation ends.
     * Both open and hideSearchLayout return early based on it.
     */
    private var expanded: Boolean = false
    /**
     * Parent of the debounced text collection launched in init. Cancelling it in
     * onDetachedFromWindow stops that collection.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * previousQuery holds the last debounced text seen. currentQuery holds the field text that a
     * suggestion click writes back.
     */
    private var previousQuery: CharSequence = ""
    private var currentQuery: CharSequence = ""

    private val querySubmitListeners = mutableListOf<QuerySubmitListener>()
    private val queryChangeListeners = mutableListOf<QueryChangeListener>()

    /**
     * One-shot flag. The debounced handler reads it and then resets it to true, so it suppresses
     * at most one emission.
     */
    private var shouldSearch = true

    private var taskTitleClickListener: TaskTitleClickListener? = null

    init {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_search_view, this, true)

        back_button.setOnClickListener {
            hideSearchLayout()
        }

        // Submit listeners receive an empty string before the field is cleared.
        emptyButton.setOnClickListener {
            notifyQuerySubmittedListeners("")
            searchEditText.setText(null)
            clearFocus()
        }

        // Every editor action submits the text and is consumed by returning true, whatever its
        // actionId.
        searchEditText.setOnEditorActionListener { v, actionId, event ->
            submitQuery()
            clearFocus()
            true
        }
        // Only the last text after a 1000 ms pause reaches the handler. For example, typing "a"
        // then "b" within a second yields one emission, "ab".
        searchEditText
            .textChangesFlow()
            .debounce(SEARCH_VIEW_TIMEOUT)
            .onEach {
                if (shouldSearch) {
                    onTextChanged(it)
                }
                shouldSearch = true
            }
            .launchIn(this)

        searchEditText.setOnItemClickListener { parent, view, position, id ->
            val taskTitle = parent.adapter.getItem(position) as TaskTitle
            taskTitleClickListener?.onTaskTitleClick(taskTitle)

            // Restores the text typed before the pick. Clearing shouldSearch keeps that setText
            // from notifying change listeners.
            shouldSearch = false
            searchEditText.setText(currentQuery)
            searchEditText.setSelection(searchEditText.length())
            hideKeyboard()
        }

        searchEditText.onFocusChangeListener = MaterialSearchViewFocusListener
    }

    override fun clearFocus() {
        searchEditText.clearFocus()
        this.hideKeyboard()
    }

    /**
     * Builds a fresh adapter on each call, replacing any earlier one on the field.
     */
    fun setTaskTitles(tasksTitle: List<TaskTitle>) {
        val taskTitleAdapter = TaskTitleAdapter(context, R.layout.item_task_title, tasksTitle)
        searchEditText.setAdapter(taskTitleAdapter)
        taskTitleAdapter.notifyDataSetChanged()
    }

    fun setOnTaskTitleClickListener(l: TaskTitleClickListener) {
        taskTitleClickListener = l
    }

    /**
     * Listeners are kept in insertion order and deduplicated by equals, so adding one twice is a
     * no-op.
     */
    fun addQueryChangeListener(listener: QueryChangeListener) {
        if (!queryChangeListeners.contains(listener)) {
            queryChangeListeners.add(listener)
        }
    }

    fun addQuerySubmitListener(listener: QuerySubmitListener) {
        if (!querySubmitListeners.contains(listener)) {
            querySubmitListeners.add(listener)
        }
    }

    fun clearQuerySubmitListeners() = querySubmitListeners.clear()

    fun clearQueryChangeListeners() = queryChangeListeners.clear()


    fun removeQueryChangeListener(listener: QueryChangeListener) {
        if (queryChangeListeners.contains(listener)) {
            queryChangeListeners.remove(listener)
        }
    }

    fun removeQuerySubmitListener(listener: QuerySubmitListener) {
        if (querySubmitListeners.contains(listener)) {
            querySubmitListeners.remove(listener)
        }
    }

    /**
     * Sets currentQuery directly; the setText here still reaches onTextChanged after the debounce.
     * Submission needs both the flag and non-empty text, so setQuery("", true) only clears the
     * field.
     */
    fun setQuery(query: CharSequence, submit: Boolean = false) {
        updateEmptyButton(query)
        searchEditText.setText(query)
        searchEditText.setSelection(searchEditText.length())
        currentQuery = query
        if (submit && query.isNotEmpty()) {
            submitQuery()
        }
    }

    /**
     * expanded becomes true right away, even while the reveal animation is still running.
     */
    fun open(animate: Boolean = true) {
        if (expanded) return

        searchEditText.requestFocus()
        if (animate) showSearchLayout() else searchLayoutRoot.visible()

        expanded = true
    }

    /**
     * Only the animator-listener path clears focus, hides the root and resets expanded, once the
     * circular hide finishes.
     */
    fun hideSearchLayout() {
        if (!expanded) return

        val animationListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                this@MaterialSearchView.clearFocus()
                searchLayoutRoot.gone()
                expanded = false
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewAnimator.hideCircularRevealDefault(searchLayoutRoot, animationListener)
        } else {
            ViewAnimator.fadeOut(searchLayoutRoot)
        }
    }

    fun isExpanded(): Boolean = expanded

    private fun showSearchLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchLayoutRoot.visible()
            ViewAnimator.showCircularReveal(searchLayoutRoot)
        } else {
            ViewAnimator.fadeIn(searchLayoutRoot)
        }
    }

    private fun updateEmptyButton(query: CharSequence) {
        if (query.isNotEmpty()) {
            emptyButton.visible()
        } else {
            emptyButton.gone()
        }
    }

    /**
     * The empty-button state and currentQuery follow the live field text, which may differ from
     * the debounced value. An empty field notifies nobody but still records previousQuery. So for
     * "ab", then "", then "ab", the last "ab" is compared against "".
     */
    private fun onTextChanged(newText: CharSequence) {
        val text = searchEditText.text
        currentQuery = text
        updateEmptyButton(text)
        if (newText != previousQuery && text.isNotEmpty()) {
            notifyQueryChanged(newText.toString())
        }
        previousQuery = newText.toString()
    }

    private fun notifyQueryChanged(newQuery: String) {
        queryChangeListeners.forEach {
            it.onQueryChanged(newQuery)
        }
    }

    private fun notifyQuerySubmittedListeners(query: String) {
        querySubmitListeners.forEach {
            it.onQuerySubmitted(query)
        }
    }

    /**
     * Stops the text collection so it does not outlive the view; a detached view cannot reopen it
     * with the same job.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (job.isActive) {
            job.cancel()
        }
    }

    /**
     * Does nothing when the field's text is null.
     */
    private fun submitQuery() {
        searchEditText.text?.let {
            notifyQuerySubmittedListeners(it.toString())
        }
    }

    fun interface QuerySubmitListener {
        fun onQuerySubmitted(query: String)
    }

    fun interface QueryChangeListener {
        fun onQueryChanged(newQuery: String)
    }

    fun interface TaskTitleClickListener {
        fun onTaskTitleClick(taskTitle: TaskTitle)
    }

    companion object {
        /**
         * Debounce window in milliseconds for text changes.
         */
        private const val SEARCH_VIEW_TIMEOUT: Long = 1000
    }
}
