/*
 * Declares the callbacks a groups presenter makes on its view: group lists and search results,
 * which may be null, refresh and progress state, errors, and opening a group or member.
 */
package ru.lanrafen.android.community.groups

import ru.lanrafen.android.base.BaseView
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.GroupMember

/**
 * A group list view.
 *
 * @see Group
 */
interface GroupsView : BaseView {

    fun showGroups(groups: List<Group>?)

    fun showSearchResults(results: List<Group>?)

    fun setRefreshing(refreshing: Boolean)

    fun showError()

    fun hideProgress()

    fun showGroupDetails(group: Group)

    fun showMember(member: GroupMember)

}
