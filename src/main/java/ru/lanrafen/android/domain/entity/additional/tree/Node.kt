/*
 * Describes a file-tree node that classifies itself by name. A name without a dot counts as a
 * directory, and a name with a dot and no children counts as a file. Each node links up to its
 * parent and down through a mutable child list.
 */
package ru.lanrafen.android.domain.entity.additional.tree

class Node(
    var name: String,
    var type: String,
    var parent: Node?
) : Comparable<Node> {
    val isDir: Boolean
        get() = !name.contains(".")

    val isFile: Boolean
        get() = children.isEmpty() && name.contains(".")

    val isDirWithFile: Boolean
        get() {
            if (isDir) {
                for (node in children) {
                    if (node.isFile) {
                        return true
                    }
                }
            }
            return false
        }

    val isRoot: Boolean
        get() = parent == null

    var children: MutableList<Node> = ArrayList()

    // Directories are ordered before files
    override fun compareTo(other: Node): Int {
        // The result depends on this node alone, and other is never read.
        return if (this.isDir) -1 else 1
    }
}
