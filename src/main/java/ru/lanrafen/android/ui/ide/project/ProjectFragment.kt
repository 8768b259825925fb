/*
 * Shows a task's files as a navigable tree in a RecyclerView and lets the user add, delete, rename
 * and open entries, reporting each change to the hosting activity through ProjectListener.
 * restoreViewState takes the file list from saved state or arguments. onViewCreated then builds a
 * Tree by splitting each path on "/" and hands its root to NodeTreeAdapter. Selection is tracked
 * both in the adapter and in selectedPositions. The action mode started by enableActionMode offers
 * rename and delete, and onDestroyActionMode resets all of it. restoreEditMode and
 * selectedPositions go into getViewState, so a recreated view re-enters action mode with the same
 * items selected.
 */
package ru.lanrafen.android.ui.ide.project

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.adapter.NodeTreeAdapter
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.dialog.RenameDialog
import ru.lanrafen.android.domain.entity.additional.tree.Node
import ru.lanrafen.android.domain.entity.additional.tree.Tree
import ru.lanrafen.android.domain.entity.tasks.TaskFile
import ru.lanrafen.android.extensions2.addSecondaryDivider
import ru.lanrafen.android.extensions2.decodeBase64
import ru.lanrafen.android.extensions2.encodeBase64
import ru.lanrafen.android.extensions2.getParcelableArrayListNotNull
import ru.lanrafen.android.extensions2.getStringExt
import com.hitechrush.jaxarush.R
import java.util.Locale

class ProjectFragment : BaseFragment(), NodeTreeAdapter.Listener {

    /**
     * Set only when the attaching context implements ProjectListener and cleared in onDetach, so
     * every callback after detach is silently dropped.
     */
    private var listener: ProjectListener? = null
    private val adapter = NodeTreeAdapter()

    /**
     * Each add, delete, filter or rename assigns a new list here. Reading it before
     * restoreViewState has run throws because it is lateinit.
     */
    lateinit var taskFiles: List<TaskFile>

    private lateinit var taskKey: String
    private var tree = Tree()
    /**
     * Holds the segments of the last path passed to addPathToTree plus names added through
     * addEntry; addEntry refuses any name already in it.
     */
    private var processedNames: MutableList<String> = ArrayList()


    /**
     * Kept in step with the adapter's toggle results so the same positions can be toggled again
     * after recreation.
     */
    private var selectedPositions: HashSet<Int> = hashSetOf()
    /**
     * True from enableActionMode until the action mode is destroyed; saved so the mode restarts
     * after recreation.
     */
    private var restoreEditMode: Boolean = false

    private var actionMode: ActionMode? = null

    interface ProjectListener {
        fun onFilesAdded(taskFiles: List<TaskFile>, fileName: String)
        fun onFilesRemoved(taskFiles: List<TaskFile>)
        fun onFileOpened(taskFile: TaskFile, fileName: String)
        fun onFileEdited(taskFile: TaskFile, fileName: String)
        fun onFilesUpdated(taskFiles: List<TaskFile>)
        fun onActionModeChanged(isActionModeMode: Boolean)
    }

    override fun getAnchorView(): View {
        return requireView().findViewById<LinearLayout>(ViewIds.projectRoot)
    }

    /**
     * The first toggle starts action mode. Rename is shown only for exactly one selected item,
     * e.g. two selected leaves delete visible and rename hidden, and none selected hides both.
     */
    override fun onItemToggled(position: Int) {
        if (!restoreEditMode) enableActionMode()

        if (adapter.toggleSelection(position)) {
            selectedPositions.add(position)
        } else {
            selectedPositions.remove(position)
        }

        actionMode?.apply {
            if (adapter.countOfSelectedItems() > 0) {
                menu.findItem(R.id.rename).isVisible = adapter.countOfSelectedItems() == 1
                menu.findItem(R.id.delete).isVisible = true
            } else {
                menu.findItem(R.id.rename).isVisible = false
                menu.findItem(R.id.delete).isVisible = false

            }
            updateSelectionTitle(adapter.countOfSelectedItems())
        }
    }

    /**
     * Saved state wins over arguments. Only files from arguments are filtered by
     * condition_extension, because the saved list was already filtered.
     */
    override fun restoreViewState(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {
            taskFiles = getParcelableArrayListNotNull(EXTRA_FILES)
            selectedPositions = getSerializable("extra.SELECTED_POSITIONS") as HashSet<Int>
            taskKey = getStringExt(EXTRA_TASK_KEY)
            restoreEditMode = getBoolean("extra.IS_RESTORE_EDIT_MODE")
        } ?: arguments?.apply {
            taskFiles = getParcelableArrayListNotNull<TaskFile>(EXTRA_FILES).filter { !it.path.endsWith(getString(R.string.condition_extension)) }
            taskKey = getStringExt(EXTRA_TASK_KEY)
        }
    }

    override fun getViewState(): Bundle {
        return Bundle().apply {
            putParcelableArrayList(EXTRA_FILES, taskFiles as ArrayList<TaskFile>)
            putBoolean("extra.IS_RESTORE_EDIT_MODE", restoreEditMode)
            putSerializable("extra.SELECTED_POSITIONS", selectedPositions)
            putString(EXTRA_TASK_KEY, taskKey)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is ProjectListener -> listener = context
        }
    }

    override fun onFileFound(fileName: String) {
        taskFiles.forEach {
            if (it.path.contains(fileName)) {
                listener?.onFileEdited(it, fileName)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_project, container, false)
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ViewIds.projectTree).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@ProjectFragment.adapter
            addSecondaryDivider()
        }
        adapter.setListener(this)
    }

    /**
     * The result comes from the adapter's isCurrentInSelectedPath, not from an item count.
     */
    fun isAdapterEmpty(): Boolean = adapter.isCurrentInSelectedPath()

    /**
     * The flag is set on every call, but the mode, selection mode and the zero-count title are set
     * up only when no action mode exists yet. The host activity must be an AppCompatActivity.
     */
    fun enableActionMode() {
        restoreEditMode = true
        if (actionMode == null) {
            actionMode = (activity as AppCompatActivity).startSupportActionMode(ActionModeCallback())
            adapter.setSelectionMode(true)
            updateSelectionTitle(0)
        }
    }

    private fun setupCreateClickListener() {
        requireView().findViewById<LinearLayout>(ViewIds.navigateUpLayout).setOnClickListener {
            adapter.navigateUp()
        }
    }

    /**
     * For each name, removes only the first file whose path contains it. The break is needed
     * because removing from a list while iterating it would throw on the next step.
     */
    private fun removeFilesByNames(filesNames: List<String>) {
        val mutable = taskFiles.toMutableList()
        for (name in filesNames) {
            for (file in mutable) {
                val path = file.path
                if (path.contains(name)) {
                    mutable.remove(file)
                    break
                }
            }
        }
        taskFiles = mutable
    }

    /**
     * Walks the segments from the root, reusing a child with the same name and creating missing
     * ones. E.g. "src/a/B.java" then "src/a/C.java" gives root src, child a, leaves B.java and
     * C.java. The first segment becomes the root only when none exists; later paths always hang
     * under the existing root.
     */
    private fun addPathToTree(path: String) {
        // dropLastWhile removes the empty segment left by a trailing slash.
        processedNames = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toMutableList()
        var currentNode: Node? = null
        for (name in processedNames) {
            if (currentNode == null) {
                if (tree.root == null) {
                    tree.root = Node(name, getFileType(name), null)
                }
                currentNode = tree.root
            } else {
                var child = currentNode.children.firstOrNull { it.name == name }
                if (child == null) {
                    child = Node(name, getFileType(name), currentNode)
                    currentNode.children.add(child)
                }
                currentNode = child
            }
        }
    }

    private fun refreshTree(path: String) {
        addPathToTree(path)
        tree.root?.let { adapter.setRoot(it) }
    }

    /**
     * Adds to the current tree without clearing it, so callers that rebuild reset tree first.
     */
    private fun buildTree() {
        if (taskFiles.isNotEmpty()) {
            taskFiles.map { it.path }.forEach { addPathToTree(it) }
            tree.root?.let { adapter.setRoot(it) }
        } else {
            // With no files, a path is derived from taskKey. E.g. "task.one.big.x" becomes
            // "task/one/big/x", the pattern strips "/big/x", and the tree gets the single path
            // "task/one".
            val developmentFilesPattern = ".big.*".toRegex()
            val processedName = taskKey.replace(".", "/").replace(developmentFilesPattern, "")
            refreshTree(processedName)
        }
    }

    /**
     * E.g. ("a.b", "Foo", "class") yields "package a.b;" followed by an empty public class Foo
     * body.
     */
    private fun createClassTemplate(packageName: String, className: String, kind: String): String {
        return String.format(
            Locale.getDefault(),
            "package %s;\n\npublic %s %s {\n\n}",
            packageName,
            kind,
            className
        )
    }

    /**
     * Uses the first file whose path contains the name; names matching no file are directories.
     * The keyword checks run in order, so content containing both "enum" and "class" gives ENUM.
     */
    private fun getFileType(name: String): String {
        val file = taskFiles.firstOrNull { it.path.contains(name) } ?: return "DIRECTORY"
        val content = file.content.decodeBase64()
        return when {
            content.contains("enum") -> "ENUM"
            content.contains("class") -> "CLASS"
            content.contains("interface") -> "INTERFACE"
            name.endsWith(".properties") -> "PROPERTIES"
            name.endsWith(".txt") -> "TEXT"
            else -> "DIRECTORY"
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Returns false when the name is already in processedNames. Directories only get a tree node;
     * other types also get a new template file.
     */
    fun addEntry(name: String, type: String): Boolean {
        if (!processedNames.contains(name)) {
            processedNames.add(name)
            val entryPath = adapter.addChildNode(name, type)
            if (type != "DIRECTORY") {
                val tasks = taskFiles.toMutableList()

                // E.g. entryPath "src/com/app/Foo.java" and name "Foo.java" give
                // "src.com.app.Foo.java", then "src.com.app" once ".Foo.java" is removed.
                val pkg = entryPath.replace("/", ".").replace(".$name", "").lowercase(Locale.getDefault())
                val className = name.replace(".java", "")
                // The lowercased type becomes the keyword, e.g. "CLASS" gives "class".
                val content = createClassTemplate(pkg, className, type.lowercase(Locale.getDefault())).encodeBase64()
                val task = TaskFile(entryPath, content)

                tasks.add(task)
                taskFiles = tasks
                when {
                    // The class name is passed only when the new file is the only one; otherwise
                    // an empty name is sent.
                    tasks.size == 1 -> listener?.onFilesAdded(taskFiles, className)
                    else -> listener?.onFilesAdded(taskFiles, "")
                }
            }
            return true
        }
        return false
    }

    /**
     * The adapter is attached before buildTree so setRoot reaches a live list. Selection is
     * restored after the tree exists so that the saved positions refer to built rows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        setupCreateClickListener()
        buildTree()

        if (restoreEditMode) {
            enableActionMode()
            selectedPositions.forEach { onItemToggled(it) }
        }

        // A RenameDialog that survived recreation still holds the old fragment's callback, so it
        // is rebound here.
        attachRenameListener()
    }

    /**
     * Files are updated before the node is renamed, and finishing the action mode then clears the
     * selection.
     */
    private fun renameEntry(title: String, basePath: String, fullPath: String) {
        updateFileContents(title, basePath, fullPath)
        adapter.renameSelected(title)
        actionMode?.finish()
    }

    /**
     * basePath is the old name and title the new one. For .java entries only "Old.java" in paths
     * is swapped; for others, the first occurrence of basePath is.
     */
    private fun updateFileContents(title: String, basePath: String, fullPath: String) {
        val isJava = fullPath.endsWith(".java")
        // Copies: the editor's tabs hold the same file objects, and their text must keep the old paths.
        taskFiles = taskFiles.map { it.copy() }
        taskFiles.forEach { file ->
            var newValue: String
            if (file.path.contains(basePath)) {
                newValue = if (isJava) {
                    file.path.replace("$basePath.java", "$title.java")
                } else {
                    file.path.replaceFirst(basePath, title)
                }
                file.path = newValue
            }
            newValue = file.content.decodeBase64()
            if (newValue.contains(basePath)) {
                newValue = if (isJava) {
                    val placeholder = "#$#"
                    // The package part is masked so that only the class name gets replaced
                    val packagePath = fullPath.split(".").toMutableList().apply {
                        if (size >= 2) {
                            removeAt(lastIndex)
                            removeAt(lastIndex)
                        }
                    }.joinToString(".")
                    newValue.replace(packagePath, placeholder).replace(basePath, title).replace(placeholder, packagePath)
                } else {
                    // For non-Java entries, only occurrences of the whole old fullPath in the
                    // content are rewritten.
                    newValue.replace(fullPath, fullPath.replace(basePath, title))
                }
                file.content = newValue.encodeBase64()
            }
        }
        listener?.onFilesUpdated(taskFiles)
    }

    /**
     * The dialog is looked up by the same class-name tag that showRenameDialog uses.
     */
    private fun attachRenameListener() {
        val fragment = parentFragmentManager.findFragmentByTag(RenameDialog::class.java.name)
        if (fragment != null) {
            (fragment as RenameDialog).setOnRenameListener { newName, oldName, fullPath ->
                renameEntry(newName, oldName, fullPath)
            }
        }
    }

    /**
     * The title is the count followed by the "selected" string resource, e.g. 3 items gives "3 "
     * plus that text.
     */
    private fun updateSelectionTitle(count: Int) {
        actionMode?.title = String.format(Locale.getDefault(), "%d %s", count, getString(R.string.selected))
    }

    private fun showRenameDialog(basePath: String, fullPath: String) {
        (RenameDialog.newInstance(basePath, fullPath) as RenameDialog).apply {
            setOnRenameListener { newName, oldName, fullPath ->
                renameEntry(newName, oldName, fullPath)
            }
            show(this@ProjectFragment.parentFragmentManager, RenameDialog::class.java.name)
        }
    }

    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.run { menuInflater.inflate(R.menu.menu_action_mode, menu) }
            listener?.onActionModeChanged(true)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = true

        /**
         * Delete removes files matching the adapter's selected names and sends the remaining list
         * before ending the mode. Rename passes the first selected name and that name joined to
         * selectedPath with a dot.
         */
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.delete -> {
                    val filesNames = adapter.getSelectedItems()
                    removeFilesByNames(filesNames)
                    listener?.onFilesRemoved(taskFiles)
                    actionMode?.finish()
                }
                R.id.rename -> {
                    val entryName = adapter.getFirstSelectedName()
                    showRenameDialog(entryName, "${adapter.selectedPath}.$entryName")
                }
            }
            return true
        }

        /**
         * Runs however the mode ends and resets every piece of selection state, so the next toggle
         * starts a fresh action mode.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            restoreEditMode = false
            selectedPositions.clear()
            adapter.clearSelection()
            adapter.setSelectionMode(false)
            listener?.onActionModeChanged(false)
            if (actionMode != null) actionMode = null
        }
    }

    /**
     * Every file whose path contains the name is reported as opened, so one name can open several
     * files.
     */
    override fun onDirectoryOpened(fileName: String) {
        taskFiles.forEach { file ->
            if (file.path.contains(fileName)) {
                listener?.onFileOpened(file, fileName)
            }
        }
    }

    override fun onPathChanged(dirPath: String) {
        val textView = requireView().findViewById<TextView>(ViewIds.projectPath)
        textView.text = dirPath
    }

    /**
     * Hiding the fragment ends action mode, which also clears the selection.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) actionMode?.finish()
        super.onHiddenChanged(hidden)
    }

    /**
     * Applies the same condition_extension filter as arguments and starts from an empty Tree so
     * removed paths do not linger.
     */
    fun updateTaskFiles(taskFiles: List<TaskFile>) {
        this.taskFiles = taskFiles.filter { !it.path.endsWith(getString(R.string.condition_extension)) }
        tree = Tree()
        buildTree()
    }

    /**
     * Unlike updateTaskFiles this does not filter. It remembers the adapter's current node and,
     * after rebuilding, navigates to the node with the same name in the new tree.
     */
    fun reloadTaskFiles(taskFiles: List<TaskFile>) {
        this.taskFiles = taskFiles
        val currentNode = adapter.currentNode
        tree = Tree()
        buildTree()
        tree.root?.let { adapter.navigateToNamed(currentNode.name, it) }
    }

    companion object {
        private const val EXTRA_TASK_KEY = "extra.TASK_KEY"
        private const val EXTRA_FILES = "extra.FILES"
        /**
         * The cast requires the caller to pass an ArrayList.
         */
        fun newInstance(taskFiles: List<TaskFile>, taskKey: String = ""): Fragment = ProjectFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(EXTRA_FILES, taskFiles as ArrayList<TaskFile>)
                putString(EXTRA_TASK_KEY, taskKey)
            }
        }
    }
}
