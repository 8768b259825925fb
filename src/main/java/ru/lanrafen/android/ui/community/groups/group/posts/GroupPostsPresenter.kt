/*
 * Loads a group's posts from the repository inside launchDataLoad and passes each result to the
 * attached view. The three entry points share fetchPosts and differ in the flags given to
 * launchDataLoad and in how they use the list. The first load appends and toggles the empty view,
 * the next page appends or signals the end when it comes back empty, and refresh replaces the list
 * and toggles the empty view.
 */
package ru.lanrafen.android.ui.community.groups.group.posts

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.groups.Post

class GroupPostsPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : GroupPostsBasePresenter(scope) {

    /**
     * Stays null until setView, and every callback uses a safe call, so any result that arrives
     * with no view attached is dropped.
     */
    private var view: GroupPostsView? = null

    override fun getView() = view

    /**
     * Suspends on the repository, then hands the list to onPosts in the same coroutine.
     */
    private suspend fun fetchPosts(
        groupKid: String,
        order: String,
        page: Int,
        pageSize: Int,
        onPosts: (List<Post>) -> Unit
    ) {
        val posts = repository.getGroupPosts(groupKid, order, page, pageSize)
        onPosts(posts)
    }

    fun loadGroupPosts(
        groupKid: String,
        order: String,
        page: Int,
        pageSize: Int
    ) {
        launchDataLoad(true, false) {
            fetchPosts(groupKid, order, page, pageSize) { posts ->
                getView()?.showPosts(posts)
                if (posts.isEmpty()) getView()?.showEmptyView() else getView()?.hideEmptyView()
            }
        }
    }

    fun loadNextPosts(
        groupKid: String,
        order: String,
        page: Int,
        pageSize: Int
    ) {
        launchDataLoad(false, false) {
            fetchPosts(groupKid, order, page, pageSize) { posts ->
                if (posts.isEmpty()) getView()?.showEndOfList()
                else getView()?.showPosts(posts)
            }
        }
    }

    fun refreshPosts(
        groupKid: String,
        order: String,
        page: Int,
        pageSize: Int
    ) {
        launchDataLoad(false, true) {
            fetchPosts(groupKid, order, page, pageSize) { posts ->
                getView()?.addPosts(posts)
                if (posts.isEmpty()) getView()?.showEmptyView() else getView()?.hideEmptyView()
            }
        }
    }

    fun setView(view: GroupPostsView) {
        this.view = view
    }
}
