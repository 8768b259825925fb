/*
 * Shows chats in an ExpandableListView: each header is a title string, and its children are the
 * Group list stored under that title in the chats map. Header and child views are reused from
 * convertView when it is given, and otherwise inflated, so every visual state is set again on each
 * call. A child row shows the chat's name, a round avatar and a background that is highlighted
 * when the chat's id equals selectedChatId. It also shows either a star, filled for members and
 * outlined for non-members, or a chip counting new comments. Tapping the row background and
 * tapping the star go to two separate listeners, and updateData swaps both data sets and redraws.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat.getColor
import androidx.recyclerview.widget.RecyclerView.NO_POSITION
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.utils.glide.GlideOptions as GlideUtils

/**
 * Данный адаптер является адаптером для [BaseExpandableListAdapter]
 *
 * @param titles     - список [String] в качестве заголовков
 * @param chats      - список [Group] с привязкой к заголовкам
 */

class ChatExpandableAdapter(private var titles: List<String>,
                            private var chats: Map<String, List<Group>>)
    : BaseExpandableListAdapter() {


    /**
     * Loaded once per adapter and applied to every chat avatar.
     */
    private val glideOptions = GlideUtils.getCircleCropOptions()
    /**
     * NO_POSITION means no chat is highlighted, so every row gets the default background.
     */
    private var selectedChatId: Int = NO_POSITION

    /**
     * Both listeners are lateinit: each must be set before its click can happen, or invoking it
     * throws.
     */
    private lateinit var groupClickListener: (Group) -> Unit
    private lateinit var groupMemberClickListener: (Group) -> Unit

    fun setGroupClickListener(listener: (Group) -> Unit) {
        this.groupClickListener = listener
    }

    fun setGroupMemberClickListener(listener: (Group) -> Unit) {
        this.groupMemberClickListener = listener
    }

    override fun getGroup(groupPosition: Int): Any {
        return titles[groupPosition]
    }

    override fun getGroupCount(): Int = titles.size

    /**
     * Ids are just positions, which is consistent with hasStableIds returning false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Возвращает null, если в [chats] нет данных по ключу из [titles]
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return chats[titles[groupPosition]]?.get(childPosition)
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A title with no entry in chats counts as having no children, so the list asks for no
        // child views under it.
        return chats[titles[groupPosition]]?.size ?: 0
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()


    override fun getGroupView(groupPosition: Int,
                              isExpanded: Boolean,
                              convertView: View?,
                              parent: ViewGroup?): View {

        val title = getGroup(groupPosition) as String

        // parent must be non-null whenever no recycled view is given.
        val view = convertView ?: parent!!.inflate2(R.layout.item_chat_title)

        // заполняем представление
        (view.findViewById<View>(R.id.chatTitle) as TextView).text = title

        // стрелка вверх/вниз
        with(view) {
            val expandableIndicator = findViewById<View>(R.id.expandableIndicator) as ImageView
            // The arrow is set in both states because a recycled header may still show the other
            // arrow.
            if (isExpanded) {
                expandableIndicator.setImageResource(R.drawable.ic_chat_arrow_up)
            } else {
                expandableIndicator.setImageResource(R.drawable.ic_chat_arrow_down)
            }
        }

        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {

        val chat = getChild(groupPosition, childPosition) as Group

        val view = convertView ?: parent!!.inflate2(R.layout.item_chat_name)

        // заполняем представление
        with(view) {
            (findViewById<View>(R.id.chatName) as TextView).text = chat.title // заполняем заголовок чата
            val chatImage = findViewById<View>(R.id.chatImage) as ImageView
            // Glide is started from the row view, which ties the request to that view.
            Glide.with(this).load(chat.avatarUrl)
                    .apply(glideOptions) // заполняем аватарку
                    .into(chatImage)

            val chatBackground = findViewById<View>(R.id.chatBackground) as View
            chatBackground.setOnClickListener {
                groupClickListener.invoke(chat)
            }

            // Every branch sets a colour, so a recycled row that was highlighted before loses the
            // highlight.
            if (selectedChatId != NO_POSITION) {
                if (selectedChatId == chat.id) { // ставим подсветку на выбранный чат
                    chatBackground.setBackgroundColor(getColor(context, R.color.item_chat_selected_background))
                } else { // если это не подсвеченный чат, то ставим ему другой цвет фона
                    chatBackground.setBackgroundColor(getColor(context, R.color.chatItemNameBackground))
                }
            } else {
                chatBackground.setBackgroundColor(getColor(context, R.color.chatItemNameBackground))
            }

            // заполняем звёзды чата
            val chatStar = findViewById<View>(R.id.chatStar) as ImageView
            chatStar.setOnClickListener {
                groupMemberClickListener.invoke(chat)
            }

            val newCommentsChip = findViewById<View>(R.id.newCommentsChip) as TextView
            // Each of the three cases sets the visibility of both the star and the chip, so a
            // reused row never shows both or neither.
            if (chat.isGroupMember()) { // является ли пользователь участником сообщества?
                if (chat.hasNewComments()) { // если пользователь - участник сообщества и есть новые комментарии в чате
                    // A missing userDiscussion shows as a count of 0.
                    val newCommentsCount = chat.userDiscussion?.newCommentsCount ?: 0
                    chatStar.gone()
                    newCommentsChip.visible()
                    newCommentsChip.text = newCommentsCount.toString()
                } else { // если пользователь - участник сообщества, но нет новых комментариев в чате
                    chatStar.visible()
                    newCommentsChip.gone()
                    chatStar.setBackgroundResource(R.drawable.ic_star_fill_chat)
                }
            } else { // пользователь не является участником сообщества
                chatStar.visible()
                newCommentsChip.gone()
                chatStar.setBackgroundResource(R.drawable.ic_star_border_chat)
            }
        }

        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun hasStableIds(): Boolean = false

    /**
     * Данный метод обновляет представление, чтобы отразить изменения
     * в наборе данных, на который ссылается этот адаптер.
     */
    fun updateData(titles: List<String>, chats: Map<String, List<Group>>) {
        // The new list and map are kept by reference rather than copied, and notifyDataSetChanged
        // makes the list rebuild its header and child views.
        this.titles = titles
        this.chats = chats
        notifyDataSetChanged()
    }
}
