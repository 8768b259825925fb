/*
 * Loads groups from the repository inside launchDataLoad coroutines from BaseGroupPresenter and
 * pushes the results to an attached GroupsView. All list loads go through fetchGroups, which
 * queries repository.getGroups, hands the list to a callback chosen by the caller, then settles
 * the refresh or progress state. The public list methods differ only in their launchDataLoad
 * flags, their refreshing value and which view method gets the list. Every view call uses a safe
 * call, so results that arrive while no view is set are dropped.
 */
package ru.lanrafen.android.community.groups

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.groups.Group

class GroupsPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : BaseGroupPresenter(scope) {
    /**
     * Null until setView is called, and setView(null) detaches the view again.
     */
    private var view: GroupsView? = null

    /**
     * Returns the same field that setView writes.
     */
    override fun getView(): GroupsView? {
        return view
    }

    fun setView(view: GroupsView?) {
        this.view = view
    }

    /**
     * Skips fetchGroups, so neither setRefreshing nor hideProgress is called after the member is
     * shown.
     */
    fun addMemberToGroup(kid: String) {
        launchDataLoad(true, false) {
            val groupMember = repository.addMemberToGroup(kid)
            view?.showMember(groupMember)
        }
    }

    fun filterGroups(
        query: String,
        groupType: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        // This uses the same launchDataLoad flags, refreshing value and callback as searchGroups.
        launchDataLoad(true, false) {
            fetchGroups(
                refreshing = true,
                query = query,
                groupType = groupType,
                order = order,
                offset = offset,
                limit = limit
            ) { groups ->
                view?.showGroups(groups)
            }
        }
    }

    private suspend fun fetchGroups(
        refreshing: Boolean,
        query: String?,
        groupType: String?,
        order: String?,
        offset: Int,
        limit: Int,
        callback: (List<Group>) -> Unit
    ) {
        // A null groupType becomes an empty string, while query and order pass through unchanged,
        // with order sent as status. offset and limit map straight to page and pageSize, so offset
        // 2 and limit 20 request page 2 with 20 items.
        val groups = repository.getGroups(
            type = groupType.orEmpty(),
            search = query,
            status = order,
            page = offset,
            pageSize = limit
        )
        // The callback runs first, so the view receives the list before its refresh or progress
        // state changes.
        callback(groups)
        // An empty list calls only setRefreshing, and a non-empty list calls only hideProgress.
        if (groups.isEmpty()) {
            view?.setRefreshing(refreshing)
        } else {
            view?.hideProgress()
        }
    }

    fun getGroups(
        query: String,
        groupType: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        // Uses the same flags as searchGroups but passes refreshing = false and sends results to
        // showSearchResults.
        launchDataLoad(true, false) {
            fetchGroups(
                refreshing = false,
                query = query,
                groupType = groupType,
                order = order,
                offset = offset,
                limit = limit
            ) { groups ->
                view?.showSearchResults(groups)
            }
        }
    }

    fun pagingGroups(
        query: String,
        groupType: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        launchDataLoad(false, false) {
            fetchGroups(
                refreshing = false,
                query = query,
                groupType = groupType,
                order = order,
                offset = offset,
                limit = limit
            ) { groups ->
                if (groups.isEmpty()) {
                    // An empty page shows an error, and fetchGroups then also calls
                    // setRefreshing(false).
                    view?.showError()
                } else {
                    view?.showSearchResults(groups)
                }
            }
        }
    }

    fun refreshGroups(
        query: String,
        groupType: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        // This is the only call with the second launchDataLoad flag set. It still passes refreshing =
        // false, so an empty result calls setRefreshing(false).
        launchDataLoad(false, true) {
            fetchGroups(
                refreshing = false,
                query = query,
                groupType = groupType,
                order = order,
                offset = offset,
                limit = limit
            ) { groups ->
                view?.showGroups(groups)
            }
        }
    }

    fun searchGroups(
        query: String,
        groupType: String,
        order: String,
        offset: Int,
        limit: Int
    ) {
        launchDataLoad(true, false) {
            fetchGroups(
                refreshing = true,
                query = query,
                groupType = groupType,
                order = order,
                offset = offset,
                limit = limit
            ) { groups ->
                view?.showGroups(groups)
            }
        }
    }

    fun updateGroup(kid: String) {
        // Fetches a single group by kid and shows its details.
        launchDataLoad(true, false) {
            val group = repository.getGroup(kid)
            view?.showGroupDetails(group)
        }
    }
}
