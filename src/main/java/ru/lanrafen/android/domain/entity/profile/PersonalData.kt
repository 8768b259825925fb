/*
 * Wraps one text value with a visibility flag that defaults to false.
 */
package ru.lanrafen.android.domain.entity.profile

data class PersonalData(
    val data: String = "",
    val isVisible: Boolean = false
)
