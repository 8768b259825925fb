/*
 * Holds the root node of a file tree, which is null until set.
 */
package ru.lanrafen.android.domain.entity.additional.tree

class Tree {
    var root: Node? = null
}
