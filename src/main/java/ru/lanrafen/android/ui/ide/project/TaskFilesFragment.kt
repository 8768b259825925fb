/*
 * Shows a task's source files as swipeable code editor pages, one CodeFragment per file, with a
 * placeholder image when there are none. The file list comes from the arguments or saved state, or
 * is replaced later through the show and set methods; each replacement resets the index and
 * rebuilds the pager. currentIndex follows the selected page and picks the tab that the forwarding
 * methods act on. The host activity, if it implements FileNameListener, is told the short file
 * name on each page change.
 */
package ru.lanrafen.android.ui.ide.project

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.extensions2.getParcelableArrayListNotNull
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.domain.entity.tip.Tip
import ru.lanrafen.android.ui.ide.code.CodeFragment
import ru.lanrafen.android.widgets.syntaxhighlight.LineCountLayout
import com.hitechrush.jaxarush.R

class TaskFilesFragment : BaseFragment() {

    /**
     * Implemented by the host activity, which onAttach picks up from the context and onDetach
     * clears.
     */
    interface FileNameListener {
        fun onFileNameChanged(fileName: String)
    }

    private lateinit var taskFiles: List<TaskFile>
    private var listener: FileNameListener? = null
    /**
     * Index of the selected page, kept in step with the pager by the page-selected listener and by
     * the previous/next actions.
     */
    private var currentIndex = 0

    /**
     * On first creation, files whose path ends with the condition_extension string are dropped
     * from the arguments. A restored list is taken as saved, unfiltered, together with its index.
     */
    override fun restoreViewState(savedState: Bundle?) {
        if (savedState == null) {
            val arguments = arguments
            if (arguments != null) {
                val files = arguments.getParcelableArrayListNotNull<TaskFile>(FILES)
                taskFiles = ArrayList()
                for (taskFile in files) {
                    if (!taskFile.path.endsWith(getString(R.string.condition_extension))) {
                        (taskFiles as ArrayList<TaskFile>).add(taskFile)
                    }
                }
            }
        } else {
            taskFiles = savedState.getParcelableArrayListNotNull<TaskFile>(FILES)
            currentIndex = savedState.getInt(ITEM)
        }
    }

    override fun getViewState(): Bundle {
        val args = Bundle()
        // The list passed in must be an ArrayList at runtime, because this cast throws for any
        // other List. The restored list is cast the same way, so the filtering in restoreViewState
        // keeps it an ArrayList.
        args.putParcelableArrayList(FILES, taskFiles as ArrayList<TaskFile>)
        args.putInt(ITEM, currentIndex)
        return args
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FileNameListener) {
            listener = context
        }
    }

    override fun getAnchorView(): View? = view?.findViewById<FrameLayout>(ViewIds.container)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)
        // Builds the pager with the files already set by restoreViewState, so that must run before
        // the view is created.
        setupPager(false)
    }

    /**
     * Both views are looked up on every access and are null without a view, so the callers that
     * use !! need the view to exist.
     */
    private val emptyCodeView: ImageView?
        get() = view?.findViewById<ImageView>(ViewIds.emptyCode)
    private val pager: ViewPager?
        get() = view?.findViewById<ViewPager>(ViewIds.viewPager)

    /**
     * Reads back the current content of every open editor tab, skipping tabs whose buildTaskFile
     * returns null.
     */
    fun collectFiles(): List<TaskFile> {
        val taskFiles: MutableList<TaskFile> = ArrayList()
        val adapter = pager!!.getFragmentPagerAdapter()
        for (fragment in adapter.fragments) {
            val taskFile = (fragment as CodeFragment).buildTaskFile()
            if (taskFile != null) {
                taskFiles.add(taskFile)
            }
        }
        return taskFiles
    }

    /**
     * Same as showFiles, but first drops files ending with condition_extension, as on first
     * creation.
     */
    fun filterAndShowFiles(taskFiles: List<TaskFile>) {
        val filteredFiles: MutableList<TaskFile> = ArrayList()
        for (taskFile in taskFiles) {
            if (!taskFile.path.endsWith(getString(R.string.condition_extension))) {
                filteredFiles.add(taskFile)
            }
        }
        this.taskFiles = filteredFiles
        currentIndex = 0
        setupPager(false)
    }

    fun showFiles(taskFiles: List<TaskFile>) {
        this.taskFiles = taskFiles
        currentIndex = 0
        setupPager(false)
    }

    fun showFilesAndReset(taskFiles: List<TaskFile>) {
        this.taskFiles = taskFiles
        currentIndex = 0
        // The only caller passing true, which reaches each new CodeFragment through newInstance.
        setupPager(true)
    }

    private fun currentTab(): CodeFragment {
        return pager!!.getFragmentPagerAdapter().getItem(currentIndex) as CodeFragment
    }

    /**
     * Each call replaces the adapter with fresh CodeFragments, so old tabs and their unsaved edits
     * are discarded unless collected first.
     */
    private fun setupPager(mode: Boolean) {
        val pager = pager!!
        val adapter = FragmentAdapter(childFragmentManager)
        if (taskFiles.isEmpty()) {
            toggleEmptyState(true)
        } else {
            toggleEmptyState(false)
            for (taskFile in taskFiles) {
                adapter.addTab(CodeFragment.newInstance(taskFile, mode) to "")
            }
            // Keeps every page alive, not just its neighbours, so the loops over all fragments see
            // a live editor for each file.
            pager.offscreenPageLimit = taskFiles.size
            pager.addOnPageSelectedListener {
                currentIndex = it
                notifyListenerFileName()
            }
        }
        // The adapter is set even when there are no files, so an old set of tabs is cleared.
        pager.adapter = adapter
        pager.currentItem = currentIndex
    }

    private fun toggleEmptyState(isEmpty: Boolean) {
        if (isEmpty) {
            pager!!.gone()
            emptyCodeView!!.visible()
        } else {
            pager!!.visible()
            emptyCodeView!!.gone()
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        menuInflater: MenuInflater,
    ) {
        // The previous and next items are only made visible; with one file or none they keep
        // whatever visibility the menu resource gives them.
        if (taskFiles.size > 1) {
            menu.findItem(R.id.previousFile).isVisible = true
            menu.findItem(R.id.nextFile).isVisible = true
        }
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nextFile -> {
                selectNextFile()
            }
            R.id.previousFile -> {
                selectPreviousFile()
            }
        }
        // Returns false for every item, including the two handled here, so the event is not
        // reported as consumed.
        return false
    }

    // Действия, которые передаются открытой вкладке с кодом

    fun runCode() = currentTab().moveDown()
    /**
     * Each of these forwards to the CodeFragment at currentIndex and needs the pager to have at
     * least that many pages.
     */
    fun pasteText() = currentTab().redo()
    fun copySelection() = currentTab().insertEquals()
    fun selectAll() = currentTab().pressEnter()
    fun showKeyboard() = currentTab().insertSemicolon()
    fun toggleWrap() = currentTab().insertDot()
    fun undoEdit() = currentTab().pressSpace()
    fun redoEdit() = currentTab().insertIndent()
    fun formatCode() = currentTab().undo()
    fun clearHistory() = currentTab().pressDelete()
    fun stopRun() = currentTab().moveLeft()
    fun searchText() = currentTab().moveRight()
    fun refreshHints() = currentTab().unlockEditing()
    fun replaceText() = currentTab().moveUp()
    fun getTitleView(): TextView = currentTab().getCodeTextView()
    fun getLineCountLayout(): LineCountLayout = currentTab().getLineCountLayout()
    fun getEmptyView(): ImageView = currentTab().getCursorStub()
    fun getTextSize(): Float = currentTab().getCursorX()
    fun getZoom(): Float = currentTab().getCursorBaseline()
    fun getCaretOffset(): Int = currentTab().getCursorHeight()

    fun showTip(tip: Tip) = currentTab().insertTipCode(tip)

    fun setFontSize(size: Int) = currentTab().moveCursorHorizontally(size)

    /**
     * Passes only the part after the last slash, e.g. "src/app/Main.kt" gives "Main.kt"; a path
     * without a slash is passed whole, since lastIndexOf returns -1 and the start becomes 0.
     */
    private fun notifyListenerFileName() {
        val path = taskFiles[currentIndex].path
        val startIndex = path.lastIndexOf("/") + 1
        listener?.onFileNameChanged(path.substring(startIndex, path.length))
    }

    fun refreshFirstPage() {
        val pager = pager!!
        val adapter = pager.adapter
        // Guards against an empty pager, where currentTab would ask the adapter for a page that
        // does not exist.
        if (adapter != null && adapter.count > 0) {
            currentTab().lockEditing()
        }
    }

    /**
     * Matching uses TaskFile equality; a file not in the list leaves the selection unchanged.
     */
    fun selectFile(taskFile: TaskFile) {
        if (taskFiles.contains(taskFile)) {
            val index = taskFiles.indexOf(taskFile)
            pager!!.currentItem = index
        }
    }

    private fun selectPreviousFile() {
        // Stops at the first page; with three files, nextFile stops at index 2 in the same way.
        if (currentIndex > 0) {
            currentIndex--
            pager!!.currentItem = currentIndex
        }
    }

    private fun selectNextFile() {
        if (currentIndex < taskFiles.size - 1) {
            currentIndex++
            pager!!.currentItem = currentIndex
        }
    }

    val viewPager: ViewPager?
        get() = pager

    fun hasModifiedFiles(): Boolean {
        // Without a view there are no editors, so this reports no changes.
        val pager = pager ?: return false
        for (fragment in pager.getFragmentPagerAdapter().fragments) {
            if ((fragment as CodeFragment).hasUserChanged()) {
                return true
            }
        }
        return false
    }

    fun isAllSaved(): Boolean {
        // True only when every tab's isViewAttached is true; without a view it returns true.
        val pager = pager ?: return true
        for (fragment in pager.getFragmentPagerAdapter().fragments) {
            if (!(fragment as CodeFragment).isViewAttached()) {
                return false
            }
        }
        return true
    }

    fun hasFiles(): Boolean {
        return taskFiles.isNotEmpty()
    }

    /**
     * Before rebuilding, copies the content of open editors into the incoming files with the same
     * path, changing the passed objects in place. collectFiles must run before setupPager, because
     * setupPager discards the tabs it reads. The incoming list is not filtered.
     */
    fun setTaskFiles(taskFiles: List<TaskFile>) {
        val freshFiles = collectFiles()
        if (freshFiles.isNotEmpty()) {
            for (file in taskFiles) {
                for (fresh in freshFiles) {
                    if (file.path == fresh.path) {
                        file.content = fresh.content
                    }
                }
            }
        }
        this.taskFiles = taskFiles
        currentIndex = 0
        setupPager(false)
    }

    /**
     * Calls disableCodeEditing on every tab; resetAllFiles below reverses this with
     * enableCodeEditing.
     */
    fun saveAllFiles() {
        val pager = pager ?: return
        for (fragment in pager.getFragmentPagerAdapter().fragments) {
            (fragment as CodeFragment).disableCodeEditing()
        }
    }

    fun resetAllFiles() {
        for (fragment in pager!!.getFragmentPagerAdapter().fragments) {
            (fragment as CodeFragment).enableCodeEditing()
        }
    }

    /**
     * Applies the size to every tab, not only the visible one as setFontSize does.
     */
    fun applyToFragments(size: Int) {
        val pager = pager ?: return
        for (fragment in pager.getFragmentPagerAdapter().fragments) {
            (fragment as CodeFragment).showFontSize(
                size
            )
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
    }

    companion object {
        /**
         * Used as keys both in the creation arguments and in the saved view state.
         */
        private const val FILES = "extra.FILES"
        private const val ITEM = "extra.CURRENT_ITEM"

        fun newInstance(taskFiles: List<TaskFile>): Fragment {
            val fragment: Fragment = TaskFilesFragment()
            val arguments = Bundle()
            // The cast throws unless the list is an ArrayList at runtime.
            arguments.putParcelableArrayList(FILES, taskFiles as ArrayList<TaskFile>)
            fragment.arguments = arguments
            return fragment
        }
    }
}
