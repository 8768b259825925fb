package ru.lanrafen.android.ui.chat.groups

import ru.lanrafen.android.domain.entity.groups.Group

/**
 * Представление экрана списка групп <link ChatGroupsActivity>.
 */
interface ChatGroupsView {

    fun showGroups(groups: List<Group>)

    /**
     * Receives a refetched group, and its id selects which entry is replaced.
     */
    fun updateGroup(group: Group)

    fun showRefreshedGroups(groups: List<Group>)
}
