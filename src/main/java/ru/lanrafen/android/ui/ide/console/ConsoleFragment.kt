/*
 * Shows a run console that swaps between two layouts inside the container view: an input/output
 * console and a compilation-error list. The external calls resetWithInput, showCompilationError
 * and showExecutionResult update the stored fields and then rebuild the matching layout with
 * requireView(), so they throw if the fragment has no view; hasView lets callers check first.
 * getViewState and restoreViewState write the same fields to a Bundle and read them back. The
 * compilationError flag picks which layout onViewCreated builds and stops the input from being
 * enabled or disabled.
 */
package ru.lanrafen.android.ui.ide.console

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.adapter.CompilationErrorAdapter
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.domain.entity.tasks.compilation.TaskCompilationError
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.showKeyboard
import ru.lanrafen.android.ui.ide.IDEActivity
import ru.lanrafen.android.widgets.text.IMEEditText

class ConsoleFragment : BaseFragment() {

    companion object {
        /**
         * Stores the starting input under the same key that restoreViewState reads when there is
         * no saved state.
         */
        fun newInstance(inputData: String): Fragment {
            val fragment = ConsoleFragment()
            val bundle = Bundle()
            bundle.putString("extra.INPUT_DATA", inputData)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Resolves to null when the fragment has no view.
     */
    override fun getAnchorView(): View? = view?.findViewById<FrameLayout>(ViewIds.consoleContainer)

    /**
     * Null means there is no structured error list, and showCompilationErrors then leaves the
     * recycler view without an adapter.
     */
    private var compilationErrors: List<TaskCompilationError>? = null
    private var compilerOutputError: String = ""
    private var executionOutput: String = ""
    private var executionError: String = ""
    private var inputData: String = ""
    private var compilationError: Boolean = false
    /**
     * While this is false, onViewCreated disables the input after it builds the layout.
     */
    private var initialFocusDone: Boolean = false
    /**
     * Reassigned every time showConsole inflates a layout, so it points at the newest console.
     * disableInput and enableInput touch it only when compilationError is false, which is when
     * showConsole has built it.
     */
    private lateinit var consoleInput: IMEEditText

    /**
     * With no saved bundle, only the argument input is loaded; the other fields keep their
     * defaults of empty strings, a null list and false.
     */
    override fun restoreViewState(data: Bundle?) {
        if (data == null) {
            arguments?.let {
                inputData = it.getStringExt("extra.INPUT_DATA")
            }
        } else {
            // Yields null when getViewState skipped the list.
            compilationErrors = data.getParcelableArrayList("extra.COMPILATION_ERRORS")
            compilerOutputError = data.getStringExt("extra.COMPILATION_OUTPUT_ERROR")
            executionOutput = data.getStringExt("extra.EXECUTION_OUTPUT")
            executionError = data.getStringExt("extra.EXECUTION_ERROR")
            inputData = data.getStringExt("extra.INPUT_DATA")
            compilationError = data.getBoolean("extra.COMPILATION_ERROR")
        }
    }

    override fun getViewState(): Bundle {
        return Bundle().also {
            // Skipped when the list is null, so a later restore leaves compilationErrors null.
            compilationErrors?.let { errors ->
                @Suppress("UNCHECKED_CAST")
                it.putParcelableArrayList("extra.COMPILATION_ERRORS", errors as ArrayList<TaskCompilationError>)
            }
            it.putString("extra.COMPILATION_OUTPUT_ERROR", compilerOutputError)
            it.putString("extra.EXECUTION_OUTPUT", executionOutput)
            it.putString("extra.EXECUTION_ERROR", executionError)
            // Saves the text currently shown in the field rather than inputData, so the user's
            // edits survive a rebuild.
            it.putString("extra.INPUT_DATA", getInputText())
            it.putBoolean("extra.COMPILATION_ERROR", compilationError)
        }
    }

    /**
     * Returns inputData when there is no view or no matching TextView is found, for example before
     * onCreateView.
     */
    fun getInputText(): String = view
            ?.findViewById<TextView>(R.id.consoleInput)
            ?.text?.toString()
            ?: inputData

    fun hasView() = view != null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_console, container, false)
    }

    /**
     * Clears every result and the error flag, then rebuilds the console. For example,
     * resetWithInput("5") shows "5" in the input with empty output panes.
     */
    fun resetWithInput(inputData: String) {
        this.inputData = inputData
        this.executionOutput = ""
        this.executionError = ""
        this.compilerOutputError = ""
        this.compilationErrors = null
        this.compilationError = false
        showConsole()
    }

    fun showCompilationError(compilationOutputError: String, compilationErrors: List<TaskCompilationError>?) {
        this.compilerOutputError = compilationOutputError
        this.compilationErrors = compilationErrors
        this.compilationError = true
        showCompilationErrors()
    }

    fun showExecutionResult(executionOutput: String, executionError: String) {
        this.executionOutput = executionOutput
        this.executionError = executionError
        this.compilationError = false
        showConsole()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must be built before disableInput, because consoleInput only exists after
        // showConsole.
        if (compilationError) {
            showCompilationErrors()
        } else {
            showConsole()
        }
        if (!initialFocusDone) {
            disableInput()
        }
    }

    private fun setupConsoleListeners() {
        val activity = context
        // If the host is not an IDEActivity, no listeners are attached and the input stays in the
        // state showConsole gave it.
        if (activity !is IDEActivity) return

        consoleInput.setOnClickListener {
            // Cursor visibility serves as the enabled flag, so a click only enables the input when
            // it is currently disabled.
            if (!consoleInput.isCursorVisible) {
                activity.hideToolbar()
                enableInput()
            }
        }

        consoleInput.setHideKeyboardListener {
            activity.showToolbar()
            disableInput()
        }
    }

    private fun disableInput() {
        // The guard keeps this from touching consoleInput while the error layout is shown.
        if (!compilationError) {
            consoleInput.isFocusableInTouchMode = false
            consoleInput.isLongClickable = false
            consoleInput.isCursorVisible = false
            consoleInput.clearFocus()
        }
    }

    private fun enableInput() {
        if (!compilationError) {
            consoleInput.isFocusableInTouchMode = true
            consoleInput.isLongClickable = true
            consoleInput.isCursorVisible = true
            val input = consoleInput
            // Waits 300 ms before it focuses the field and shows the keyboard. The captured input
            // keeps the runnable on this view even if showConsole reassigns consoleInput in the
            // meantime.
            consoleInput.postDelayed({
                input.requestFocus()
                input.showKeyboard()
            }, 300)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showCompilationErrors() {
        val layout = layoutInflater.inflate(R.layout.layout_compilation_errors, null, false)

        val compilerOutputView: TextView = layout.findViewById(R.id.compilerOutput)
        compilerOutputView.setHorizontallyScrolling(true)
        // While the view is touched, the parent is kept from taking the gesture so horizontal
        // scrolling works, and it is released on ACTION_UP. Returning false lets the TextView
        // handle the event normally.
        compilerOutputView.setOnTouchListener { view, event ->
            if (view.id == R.id.compilerOutput) {
                view.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }
        compilerOutputView.text = compilerOutputError

        compilationErrors?.let { errors ->
            val recyclerView = layout.findViewById<RecyclerView>(R.id.recyclerView)
            val compilationErrorAdapter = CompilationErrorAdapter()
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = compilationErrorAdapter
            compilationErrorAdapter.setCompilationErrors(errors)
        }

        // Each call inflates a fresh layout and replaces whatever the container held.
        requireView().findViewById<FrameLayout>(ViewIds.consoleContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.consoleContainer).addView(layout)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showConsole() {
        val layout = layoutInflater.inflate(R.layout.layout_console, null, false)

        consoleInput = layout.findViewById(R.id.consoleInput)
        consoleInput.setOnTouchListener { view, event ->
            if (view.id == R.id.consoleInput) {
                // Claims the gesture only when the text can scroll in some vertical direction;
                // otherwise the parent can scroll as usual.
                if (consoleInput.canScrollVertically(1) || consoleInput.canScrollVertically(-1)) {
                    view.parent.requestDisallowInterceptTouchEvent(true)
                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
        // Listeners must be attached again because consoleInput was just replaced.
        setupConsoleListeners()
        consoleInput.setText(inputData)
        // Starts without a cursor, so the first click is treated as "disabled" and enables the
        // input.
        consoleInput.isCursorVisible = false

        layout.findViewById<TextView>(R.id.consoleOutput).text = executionOutput
        layout.findViewById<TextView>(R.id.consoleOutputError).text = executionError

        requireView().findViewById<FrameLayout>(ViewIds.consoleContainer).removeAllViews()
        requireView().findViewById<FrameLayout>(ViewIds.consoleContainer).addView(layout)
    }

}
