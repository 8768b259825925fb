/*
 * Shows chat groups as an expandable list split into titled sections, loaded through the injected
 * presenter, which calls back into the ChatGroupsView methods here. The groups list is the single
 * source: every callback replaces or patches it, then buildGroupSections regroups it into titles
 * and groupsByTitle for the adapter. showGroups creates the adapter and list listeners, while
 * updateGroup and showRefreshedGroups only push new data into it, so one of them run before
 * showGroups would hit the uninitialized adapter.
 */
package ru.lanrafen.android.ui.chat.groups

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.hitechrush.jaxarush.R
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.ChatExpandableAdapter
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.ui.chat.ChatActivity

/**
 * Экран списка групп чата.
 */
class ChatGroupsActivity : BaseActivity(), ChatGroupsView {

    /**
     * Set by a swipe refresh and cleared by the next expand event, so that event skips the extra
     * reload.
     */
    private var refreshing: Boolean = false
    private lateinit var titles: List<String>
    private lateinit var chatExpandableListAdapter: ChatExpandableAdapter

    private val groups: MutableList<Group> = mutableListOf()
    /**
     * Built by buildGroupSections and passed to the adapter together with titles, whose order
     * follows this map's insertion order.
     */
    private val groupsByTitle: MutableMap<String, List<Group>> = mutableMapOf()
    private val presenter: ChatGroupsPresenter by inject()

    companion object {
        private const val EXTRA_GROUP = "extra.GROUP"
    }

    // region LifeCycle

    /**
     * Создает экран и настраивает базовый функционал.
     * @param savedInstanceState данные с прошлой сессии (если есть)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chat_groups)
        setupToolbar(findViewById<Toolbar>(ViewIds.toolbar))
        setupRefresh()
    }

    /**
     * При закрытии экрана вызывает завершение работы презентера.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * При возобновлении экрана.
     */
    override fun onResume() {
        super.onResume()

        // The view is attached again on every resume, before any load, so presenter results reach
        // this screen.
        presenter.attachView(this)

        // The initial load runs only when the inherited isReady flag is set; clearing it keeps
        // later resumes from reloading.
        if (isReady) {
            isReady = false
            presenter.getGroups()
        }
    }

    // endregion

    // region Base Functions

    /**
     * Обрабатывает нажатие клавиши назад.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // endregion

    // region UI Functions

    /**
     * Создает разметку экрана и отображает данные на форме.
     * @param groups список групп чата
     */
    override fun showGroups(groups: List<Group>) {
        this.groups.clear()
        this.groups.addAll(groups)
        setupAdapter()
    }

    /**
     * Обновляет данные группы на экране.
     * @param group обновленная группа
     */
    override fun updateGroup(group: Group) {
        // Every entry with a matching id is replaced; with no match the list stays as is, but
        // sections and adapter data are still rebuilt.
        groups.forEachIndexed { index, it ->
            if (group.id == it.id) groups[index] = group
        }
        buildGroupSections()
        chatExpandableListAdapter.updateData(titles, groupsByTitle)
    }

    /**
     * Обновляет данные групп в уже созданном адаптере.
     * @param groups список групп чата
     */
    override fun showRefreshedGroups(groups: List<Group>) {
        // Unlike showGroups, this keeps the existing adapter and its listeners and only swaps in
        // the new data.
        this.groups.clear()
        this.groups.addAll(groups)
        buildGroupSections()
        chatExpandableListAdapter.updateData(titles, groupsByTitle)
    }

    /**
     * Получает корневое представление экрана.
     */
    override fun getRootView(): View {
        return findViewById<CoordinatorLayout>(ViewIds.rootLayout)
    }

    // endregion

    // region Support Functions

    /**
     * Назначает обработчик обновления групп.
     */
    private fun setupRefresh() {
        val swipeRefreshLayout: SwipeRefreshLayout = findViewById(ViewIds.swipeRefreshLayout)

        swipeRefreshLayout.setupSwipeRefreshLayout()
        swipeRefreshLayout.setOnRefreshListener {
            refreshing = true
            // refreshGroups answers through showGroups, so the adapter is recreated and
            // expandGroup(0) in setupAdapter can reach the expand listener set earlier.
            presenter.refreshGroups()
        }
    }

    /**
     * Настраивает создаваемый адаптер и его поведение.
     */
    private fun setupAdapter() {
        buildGroupSections()
        chatExpandableListAdapter = ChatExpandableAdapter(titles, groupsByTitle)
        chatExpandableListAdapter.setGroupMemberClickListener { group ->
            presenter.changeGroupMemberStatus(group)
        }
        chatExpandableListAdapter.setGroupClickListener { group ->
            startActivity(Intent(this, ChatActivity::class.java).apply {
                putExtra(EXTRA_GROUP, group)
            })
            scheduleGroupUpdate(group)
        }
        val listView = findViewById<ExpandableListView>(ViewIds.groupsListView)
        listView.setAdapter(chatExpandableListAdapter)
        // The first section is opened by default; expanding it later triggers getExpandGroups,
        // which reloads all groups into the same adapter.
        listView.expandGroup(0)
        listView.setOnGroupExpandListener { groupPosition ->
            if (refreshing) {
                refreshing = false
                return@setOnGroupExpandListener
            }
            if (groupPosition != 0) return@setOnGroupExpandListener
            presenter.getExpandGroups()
        }
    }

    /**
     * Формирует карту "заголовок"-"список групп".
     */
    private fun buildGroupSections() {
        groupsByTitle.clear()

        // Member groups go only under my chats, whatever their type; the other sections hold
        // non-member groups of one type each, and non-member groups of any other type are left
        // out. Empty sections are skipped, so with one member CITY group, one TECH group and one
        // CITY group the titles are my chats, tech and city.
        groups.filter { it.isGroupMember() }.let { if (it.isNotEmpty()) groupsByTitle.put(getString(R.string.chat_title_my_chats), it) }
        groups.filter { it.type == "SPECIAL" && !it.isGroupMember() }.let { if (it.isNotEmpty()) groupsByTitle.put(getString(R.string.chat_title_special), it) }
        groups.filter { it.type == "TECH" && !it.isGroupMember() }.let { if (it.isNotEmpty()) groupsByTitle.put(getString(R.string.chat_title_tech), it) }
        groups.filter { it.type == "CITY" && !it.isGroupMember() }.let { if (it.isNotEmpty()) groupsByTitle.put(getString(R.string.chat_title_city), it) }
        groups.filter { it.type == "COMPANY" && !it.isGroupMember() }.let { if (it.isNotEmpty()) groupsByTitle.put(getString(R.string.chat_title_company), it) }

        titles = groupsByTitle.keys.toList()
    }

    /**
     * Запрашивает обновленные данные группы с задержкой.
     * @param group данные по группе
     */
    private fun scheduleGroupUpdate(group: Group) {
        // 4000 ms after the chat screen is opened, the group is read again through
        // updateGroupInfo, which returns it through updateGroup.
        findViewById<ExpandableListView>(ViewIds.groupsListView)?.let {
            it.postDelayed({
                presenter.updateGroupInfo(group)
            }, 4000)
        }
    }

    // endregion
}
