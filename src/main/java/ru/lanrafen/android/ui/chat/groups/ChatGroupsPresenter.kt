package ru.lanrafen.android.ui.chat.groups

import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.groups.Group

/**
 * Презентер для <link ChatGroupsActivity>.
 */
class ChatGroupsPresenter(
    private val repository: Repository,
    scope: CoroutineScope
) : BaseChatGroupsPresenter(scope) {

    /**
     * Null until attachView, and results arriving while it is null are dropped.
     */
    private var view: ChatGroupsView? = null

    /**
     * Получает актуальное представление.
     */
    override fun getView(): ChatGroupsView? = view

    /**
     * Получает все доступные группы чата.
     */
    fun getGroups() {
        launchDataLoad(true, false) {
            val groups = repository.getAllGroups()
            view?.showGroups(groups)
        }
    }

    /**
     * Обновляет все доступные группы чата.
     */
    fun refreshGroups() {
        launchDataLoad(false, true) {
            val groups = repository.getAllGroups()
            // Uses showGroups, so the activity rebuilds its adapter and re-expands the first
            // section.
            view?.showGroups(groups)
        }
    }

    /**
     * Получает данные по группам из раскрывающегося списка.
     */
    fun getExpandGroups() {
        launchDataLoad(true, false) {
            val groups = repository.getAllGroups()
            view?.showRefreshedGroups(groups)
        }
    }

    /**
     * Производит метод обработки нажатия на кнопку вступления (выхода) из группы.
     */
    fun changeGroupMemberStatus(group: Group) {
        launchDataLoad(true, false) {
            val groupKey = group.key

            // Leaving needs meGroupInfo. If it is null nothing is removed, yet the group is still
            // refetched and shown.
            if (group.isGroupMember()) {
                group.meGroupInfo?.let {
                    repository.removeGroupMember(groupKey, it.userGroupId)
                }
            } else {
                repository.addMemberToGroup(groupKey)
            }
            // Refetch by key so the view shows the repository's membership state rather than the
            // local copy.
            val updatedGroup = repository.getGroup(groupKey)
            view?.updateGroup(updatedGroup)
        }
    }

    /**
     * Получает обновленную информацию по группе.
     */
    fun updateGroupInfo(group: Group) {
        launchDataLoad(false, false) {
            val groupKey = group.key
            val updatedGroup = repository.getGroup(groupKey)
            view?.updateGroup(updatedGroup)
        }
    }

    /**
     * Присоединяет представление к данному презентеру.
     */
    fun attachView(view: ChatGroupsView) {
        this.view = view
    }
}
