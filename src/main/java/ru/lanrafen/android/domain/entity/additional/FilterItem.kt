/*
 * Holds a filter option's title and whether it is currently checked.
 */
package ru.lanrafen.android.domain.entity.additional

data class FilterItem(
    var title: String = "",
    var isChecked: Boolean = false,
)
