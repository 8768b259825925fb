/*
 * Shows one directory level of a Node tree in a RecyclerView and lets the user walk, select,
 * rename, add and remove nodes. currentNode is the directory whose sorted children fill items, and
 * each navigation replaces items through setItems, which also resets the position-keyed selection,
 * then reports the dot-joined path to the Listener. In root mode a single row stands for
 * currentNode itself. Row taps go out to the Listener as positions, and edits write items back
 * into currentNode.children so the tree matches the screen.
 */
package ru.lanrafen.android.adapter

import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.item_dir.view.*
import kotlinx.android.synthetic.main.item_file.view.*
import ru.lanrafen.android.domain.entity.additional.tree.Node
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.extensions2.visible
import java.util.Stack

class NodeTreeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Children of currentNode as shown, kept in Node's own sort order; positions in this list are
     * the keys of selectedItemsIds.
     */
    private val items = mutableListOf<Node>()
    lateinit var currentNode : Node
    /**
     * Maps adapter positions to true for selected rows; every setItems call recreates it empty, so
     * navigating drops any selection.
     */
    private lateinit var selectedItemsIds : SparseBooleanArray
    private lateinit var listener : Listener
    
    /**
     * Dot-joined path of the node last reported to the listener, e.g. "A.B"; a row is selectable
     * only when its own path strictly extends this by string prefix.
     */
    var selectedPath = ""
        private set
    
    private var selectionMode = false
    private var atRoot = false
    
    private fun String.isSelectable() = startsWith(selectedPath) && this != selectedPath
    private fun String.startsWithSelectedPath() = startsWith(selectedPath)
    
    
    fun countOfSelectedItems() : Int =
        if (::selectedItemsIds.isInitialized) selectedItemsIds.size() else 0
    
    
    private fun Node.notifyPathSelected()
    {
        selectedPath = getPathDot()
        listener.onPathChanged(selectedPath)
    }
    //recursively collects the names of all files under the node
    private fun collectFileNames(node : Node, into : MutableList<String>)
    {
        if (node.isFile) into.add(node.name)
        else for (child in node.children) collectFileNames(child, into)
    }
    
    
    /**
     * Pushes a separator and then the parent's name for each step up, stopping at a node with no
     * parent, so popping yields the root first: C under B under A gives "A.B.C".
     */
    private fun Node.pushAncestors(dirs : Stack<String>, using : String)
    {
        val parent = this.parent ?: return
        dirs.push(using)
        dirs.push(parent.name)
        parent.pushAncestors(dirs, using)
    }
    
    /**
     * Same walk joined with slashes, e.g. "A/B/C"; a parentless node yields just its name.
     */
    private fun Node.getPathSlash() : String
    {
        var path = ""
        var dirs = Stack<String>().also { it.push(this.name) }
        
        this.pushAncestors(dirs, using = "/")
        
        while(dirs.isNotEmpty()) path += dirs.pop()
        return path
        
    }
    
    private fun Node.getPathDot() : String
    {
        var path = ""
        var dirs = Stack<String>().also { it.push(this.name) }
        
        this.pushAncestors(dirs, using = ".")
        
        while(dirs.isNotEmpty()) path += dirs.pop()
        return path
        
    }
    
    
    /**
     * Re-sorts after adding, then overwrites currentNode.children with the sorted list so the tree
     * keeps the screen's order.
     */
    private fun appendNode(new : Node)
    {
        with(items)
        {
            add(new)
            sort()
        }
        //keep the current node's children in sync with the displayed items
        with(currentNode.children)
        {
            clear()
            addAll(items)
        }
        notifyDataSetChanged()
    }
    
    
    /**
     * Sorts its own copy, leaving newItems as passed, and starts an empty selection sized for the
     * new rows.
     */
    private fun setItems(newItems : List<Node>)
    {
        atRoot = false
        items.clear()
        items.addAll(newItems)
        items.sort()
        selectedItemsIds = SparseBooleanArray(newItems.size)
        notifyDataSetChanged()
    }
    
    
    //recursively searches the node's subtree for a node with the given name
    fun navigateToNamed(name : String, node : Node)
    {
        // Every matching node becomes current and is reported, and the sibling loop keeps going,
        // so the last match in depth-first order wins; a match's own subtree is not searched.
        if (node.name == name)
        {
            currentNode = node
            currentNode.notifyPathSelected()
            setItems(currentNode.children)
        }
        else for (child in node.children) navigateToNamed(name, child)
    }
    
    /**
     * The first directory reached that isDirWithFile becomes current and reports its first file;
     * the search then stops. If none matches, items are untouched and atRoot
     * keeps its value.
     */
    private fun selectFirstDirWithFile(root : Node)
    {
        //select first dir with file, to show its children content
        
        if (root.isDirWithFile)
        {
            currentNode = root
            for (child in currentNode.children)
            {
                if (child.isFile)
                {
                    listener.onFileFound(child.name)
                    break //report only the first found file name
                }
            }
            
            // setItems clears atRoot, and that is what makes the enclosing forEach calls skip the
            // remaining siblings; reporting the path is left to setRoot.
            setItems(currentNode.children)
        }
        else
            root.children.forEach { if (atRoot) selectFirstDirWithFile(root = it) }
        
    }
    
    
    
    fun isCurrentInSelectedPath() = currentNode.getPathDot().startsWithSelectedPath()
    
    //the single root row stands for currentNode itself
    private fun nodeAt(position : Int) = if (atRoot) currentNode else items[position]
    
    
    fun clearSelection()
    {
        selectedItemsIds.clear()
        notifyDataSetChanged()
    }
    
    
    /**
     * Removes the selected nodes from the list and from currentNode.children, clears the
     * selection, and returns the bare names of all files beneath them: a directory holding
     * Foo.java and sub/Bar.java gives ["Foo.java", "Bar.java"].
     */
    fun getSelectedItems() : List<String>
    {
        val fileNames = mutableListOf<String>()
        
        val selectedNodes = mutableListOf<Node>().apply {
            
            repeat(selectedItemsIds.size()) {
                val selectedPosition = selectedItemsIds.keyAt(it)
                add(nodeAt(selectedPosition))
            }
        }
        
        // Removal goes by node rather than by index, because all positions were read first and
        // removing by index would shift the later ones.
        for (selectedNode in selectedNodes) items.remove(selectedNode)
        selectedItemsIds.clear()
        
        with(currentNode.children) {
            clear()
            addAll(items)
        }
        
        for (selectedNode in selectedNodes)
            collectFileNames(selectedNode, into = fileNames)
        
        notifyDataSetChanged()
        
        return fileNames
    }
    
    
    /**
     * SparseBooleanArray keeps its keys ascending, so this is the name at the lowest selected
     * position, or an empty string when nothing is selected.
     */
    fun getFirstSelectedName() =
        if (selectedItemsIds.size() > 0) nodeAt(selectedItemsIds.keyAt(0)).name else ""
    
    fun hasSelection() = countOfSelectedItems() > 0
    
    fun navigateUp()
    {
        if (selectionMode) return
        
        if (::currentNode.isInitialized)
        {
            val parent = currentNode.parent
            
            if (parent != null)
            {
                currentNode = parent
                setItems(parent.children)
                currentNode.notifyPathSelected()
            }
            else
            {
                // With no parent, the view collapses to one row for the root; the listener gets an
                // empty path while selectedPath keeps its old value.
                atRoot = true
                listener.onPathChanged("")
                notifyDataSetChanged()
            }
        }
    }
    
    
    fun renameSelected(newName : String)
    {
        repeat(selectedItemsIds.size())
        {
            val selectedPosition = selectedItemsIds.keyAt(it)
            val selectedNode = nodeAt(selectedPosition)
            
            // Java source kinds get the extension appended, so "Foo" turns a CLASS file into
            // "Foo.java"; other files and directories take newName unchanged. Every selected node
            // gets the same name, and the list is not re-sorted.
            if (selectedNode.isFile && (selectedNode.type == "CLASS" || selectedNode.type == "ENUM" ||
                                        selectedNode.type == "INTERFACE"))
                selectedNode.name = "$newName.java"
            
            else selectedNode.name = newName
            
        }
        
        notifyDataSetChanged()
        
    }
    
    
    /**
     * Builds a Node from name, type and currentNode, inserts it in sorted position and returns its
     * slash path, e.g. "A/B/Foo.java" when its parent chain is A then B.
     */
    fun addChildNode(name : String, type : String) : String
    {
        val newNode = Node(name, type, currentNode)
        appendNode(newNode)
        
        return newNode.getPathSlash()
    }
    
    
    
    fun setRoot(node : Node)
    {
        // Root mode must be on before the search, since selectFirstDirWithFile only keeps
        // descending while atRoot holds; if it finds nothing, the single root row stays.
        atRoot = true
        currentNode = node
        selectFirstDirWithFile(node)
        currentNode.notifyPathSelected()
    }
    
    
    fun toggleSelection(position : Int) : Boolean
    {
        // Only rows below selectedPath can change; any other row returns false and leaves the
        // selection as it is.
        if (items[position].getPathDot().isSelectable())
        {
            val selected = !selectedItemsIds[position]
            
            // Unselecting deletes the key instead of storing false, so size() counts only selected
            // rows, which countOfSelectedItems and getSelectedItems rely on.
            if (selected) selectedItemsIds.put(position, selected)
            else selectedItemsIds.delete(position)
            
            notifyDataSetChanged()
            return selected
        }
        
        return false
    }
    
    
    /**
     * 2 marks the single root row, 1 a directory and 0 a file; onCreateViewHolder maps these codes
     * to holders.
     */
    override fun getItemViewType(position : Int) : Int =
        when {
            atRoot -> 2
            items[position].isDir -> 1
            else -> 0
        }
    
    
    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : RecyclerView.ViewHolder =
        when (viewType)
        {
            
            0 -> FileViewHolder(view = parent.inflate2(R.layout.item_file))
            1 -> DirViewHolder(view = parent.inflate2(R.layout.item_dir))
            2 -> ParentDirViewHolder(view = parent.inflate2(R.layout.item_dir))
            else -> FileViewHolder(view = parent.inflate2(R.layout.item_file))
        }
    
    
    override fun onBindViewHolder(holder : RecyclerView.ViewHolder, position : Int) =
        when (holder)
        {
            is FileViewHolder -> holder.bind(items[position])
            is DirViewHolder -> holder.bind(items[position])
            is ParentDirViewHolder -> holder.bind(currentNode)
            else -> {}
        }
    
    
    override fun getItemCount() = if (atRoot) 1 else items.size
    
    
    /**
     * Listeners are set again on every bind and read adapterPosition when tapped, so they follow
     * the row if it moves.
     */
    inner class FileViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        fun bind(node : Node)
        {
            itemView.fileName.text = node.name
            
            when (node.type)
            {
                "INTERFACE" -> itemView.fileIcon.setBackgroundResource(R.drawable.ic_interface)
                "ENUM" -> itemView.fileIcon.setBackgroundResource(R.drawable.ic_enum)
                "TEXT" -> itemView.fileIcon.setBackgroundResource(R.drawable.ic_file)
                "PROPERTIES" -> itemView.fileIcon.setBackgroundResource(R.drawable.ic_file)
                "CLASS" -> itemView.fileIcon.setBackgroundResource(R.drawable.ic_class)
            }
            
            if (selectionMode)
            {
                itemView.selectionStatusFile.visible()
                
                if (selectedItemsIds[adapterPosition])
                    itemView.selectionStatusFile.setBackgroundResource(R.drawable.ic_selected)
                else itemView.selectionStatusFile.setBackgroundResource(R.drawable.ic_unselected)
            }
            
            else itemView.selectionStatusFile.gone()
            
            
            itemView.setOnClickListener {
                
                // In selection mode a tap asks the listener to toggle; otherwise it reports the
                // file's name through onDirectoryOpened.
                if (selectionMode) listener.onItemToggled(adapterPosition)
                
                else
                {
                    val name = items[adapterPosition].name
                    listener.onDirectoryOpened(name)
                }
            }
            
            
            // A long press always requests a toggle, in or out of selection mode; returning true
            // consumes the event.
            itemView.setOnLongClickListener {
                listener.onItemToggled(adapterPosition)
                true
            }
        }
    }
    
    
    inner class DirViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        fun bind(node : Node)
        {
            itemView.dirName.text = node.name
            
            // A directory shows a mark only while selecting and only when it lies below
            // selectedPath; the arrow is hidden whenever the mark shows.
            if (selectionMode && items[adapterPosition].getPathDot().isSelectable())
            {
                itemView.selectionStatusDir.visible()
                itemView.dirArrow.gone()
                
                if (selectedItemsIds[adapterPosition])
                    itemView.selectionStatusDir.setBackgroundResource(R.drawable.ic_selected)
                else itemView.selectionStatusDir.setBackgroundResource(R.drawable.ic_unselected)
                
            }
            else
            {
                itemView.selectionStatusDir.gone()
                itemView.dirArrow.visible()
            }
            
            
            itemView.setOnClickListener {
                
                if (selectionMode) listener.onItemToggled(adapterPosition)
                else
                {
                    // Lists the children first, which also clears the selection and root mode, and
                    // only then reports the new path.
                    currentNode = items[adapterPosition]
                    setItems(currentNode.children)
                    currentNode.notifyPathSelected()
                }
            }
            
            
            itemView.setOnLongClickListener {
                listener.onItemToggled(adapterPosition)
                true
            }
            
        }
    }
    
    
    inner class ParentDirViewHolder(view : View) : RecyclerView.ViewHolder(view)
    {
        fun bind(node : Node)
        {
            itemView.dirName.text = node.name
            
            // This row checks for an existing selection, not selectionMode; selectedItemsIds may
            // still be unset when setRoot found no directory with a file.
            if (::selectedItemsIds.isInitialized && selectedItemsIds.size() > 0)
            {
                itemView.selectionStatusDir.visible()
                itemView.dirArrow.gone()
                
                if (selectedItemsIds[adapterPosition])
                    itemView.selectionStatusDir.setBackgroundResource(R.drawable.ic_selected)
                else itemView.selectionStatusDir.setBackgroundResource(R.drawable.ic_unselected)
                
            }
            else
            {
                itemView.selectionStatusDir.gone()
                itemView.dirArrow.visible()
            }
            
            itemView.setOnClickListener {
                
                if (hasSelection()) listener.onItemToggled(adapterPosition)
                
                else
                {
                    setItems(currentNode.children)
                    currentNode.notifyPathSelected()
                }
            }
            
            
            itemView.setOnLongClickListener {
                listener.onItemToggled(adapterPosition)
                true
            }
        }
    }
    
    
    
    /**
     * Rows never change the selection themselves; they only pass their position to onItemToggled.
     */
    interface Listener
    {
        fun onItemToggled(position : Int)
        
        fun onFileFound(name : String)
        
        fun onDirectoryOpened(name : String)
        
        fun onPathChanged(path : String)
    }
    
    
    /**
     * selectionMode decides what file and directory taps do and blocks navigateUp; the root row
     * checks hasSelection instead.
     */
    fun setSelectionMode(p : Boolean)
    {
        selectionMode = p
        notifyDataSetChanged() //refresh all items to show or hide their selection marks
    }
    
    
    /**
     * Must be called before setRoot or any navigation, since listener is lateinit and those calls
     * use it right away.
     */
    fun setListener(listener: Listener)
    {
        this.listener = listener
    }
    
    
}
