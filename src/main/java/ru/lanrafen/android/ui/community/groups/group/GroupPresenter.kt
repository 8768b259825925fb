/*
 * Sends join and leave requests for a group through the repository inside launchDataLoad and
 * reports the results to the attached GroupView. The view is stored only by attachView; while it
 * is null, the safe calls drop the results.
 */
package ru.lanrafen.android.ui.community.groups.group

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository

class GroupPresenter(private val repository: Repository, scope: CoroutineScope)
    : GroupBasePresenter(scope) {

    private var view: GroupView? = null

    override fun getView() = view

    fun attachView(view: GroupView) {
        this.view = view
    }

    fun addMemberToGroup(kid: String) {
        // On success, hideProgress runs before onMemberJoined, while the remove path calls only
        // onMemberRemoved.
        launchDataLoad(true, false) {
            val member = repository.addMemberToGroup(kid)
            getView()?.hideProgress()
            getView()?.onMemberJoined(member)
        }
    }

    fun removeGroupMember(kid: String, memberId: Int) {
        launchDataLoad(true, false) {
            repository.removeGroupMember(kid, memberId)
            getView()?.onMemberRemoved()
        }
    }
}
