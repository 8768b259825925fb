/*
 * Callbacks a group presenter uses to report membership changes and progress.
 */
package ru.lanrafen.android.ui.community.groups.group

import ru.lanrafen.android.domain.entity.groups.GroupMember

interface GroupView {

    fun onMemberJoined(groupMember: GroupMember)
    fun onMemberRemoved()
    fun hideProgress()
}
