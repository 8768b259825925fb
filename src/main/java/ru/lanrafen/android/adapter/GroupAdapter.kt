/*
 * Shows a paged list of groups, with an optional loading row at the end, and reports taps to
 * listeners set by the host. The loading row is a real entry: showProgress appends an empty Group
 * and sets progressVisible, and getItemViewType uses that flag to give the last position type 1,
 * so the list and the flag must change together. addGroups first drops the loading row, then
 * appends the new page. A tap on "join" records selectedPosition, and a later updateMeGroup writes
 * into that same row.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.MeGroup
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.utils.glide.GlideOptions
import java.util.Locale

class GroupAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both listeners are lateinit, so they must be set before any row is tapped, or the click
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var addGroupMemberClickListener: (Group) -> Unit
    private lateinit var groupClickListener: (Group, LinearLayout) -> Unit
    /**
     * True only while the last element of groups is the placeholder added by showProgress.
     */
    private var progressVisible = false
    private val pictureOptions = GlideOptions.getDiskCacheOptions()
    private val avatarOptions = GlideOptions.getCircleCropWithPlaceholder()
    private var groups = mutableListOf<Group>()
    /**
     * Written by the join button's click and read by updateMeGroup; -1 until a join tap lands on a
     * bound row.
     */
    private var selectedPosition = -1

    /**
     * The loading row is removed before appending, so new groups follow the real ones. With 10
     * groups plus the loading row, removal leaves 10, five are added and the range (10, 5) is
     * reported.
     */
    fun addGroups(groups: List<Group>) {
        removeProgress()
        val sizeBefore = this.groups.size
        this.groups.addAll(groups)
        notifyItemRangeInserted(sizeBefore, groups.size)
    }

    /**
     * The loading row is always the last element, so removing the tail removes it; the index check
     * guards against an empty list.
     */
    fun removeProgress() {
        if (progressVisible) {
            progressVisible = false
            val index = groups.size - 1
            if (index >= 0) {
                groups.removeAt(index)
                notifyItemRemoved(index)
            }
        }
    }

    /**
     * Linear scan that matches on key rather than identity, returning the first match or -1.
     */
    private fun indexOfGroup(group: Group): Int {
        for (i in groups.indices) {
            val g = groups[i]
            if (group.key == g.key) {
                return i
            }
        }
        return -1
    }

    /**
     * Replaces everything, including any loading row, which is why the flag is reset here instead
     * of through removeProgress.
     */
    fun setGroups(groups: List<Group>) {
        progressVisible = false
        this.groups.clear()
        this.groups.addAll(groups)
        notifyDataSetChanged()
    }

    fun setAddGroupMemberClickListener(l: (Group) -> Unit) {
        addGroupMemberClickListener = l
    }

    fun setGroupClickListener(l: (Group, LinearLayout) -> Unit) {
        groupClickListener = l
    }

    fun showProgress() {
        if (!progressVisible) {
            progressVisible = true
            // An empty group stands in for the progress row at the end of the list
            groups.add(Group())
            notifyItemInserted(groups.size - 1)
        }
    }

    /**
     * Must follow a join tap that set selectedPosition, because the index is used directly without
     * a range check.
     */
    fun updateMeGroup(meGroup: MeGroup) {
        val group = groups[selectedPosition]
        group.meGroupInfo = meGroup
        groups[selectedPosition] = group
        notifyItemChanged(selectedPosition)
    }

    /**
     * Groups not found by key are ignored, so updates for rows no longer listed are harmless.
     */
    fun updateGroup(group: Group) {
        val index = indexOfGroup(group)
        if (index != -1) {
            groups[index] = group
            notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun getItemId(position: Int): Long {
        return groups[position].id.toLong()
    }

    // 1 is the progress row, 0 a regular group row
    override fun getItemViewType(position: Int): Int {
        // With 5 groups plus the loading row, position 5 gets type 1 and positions 0 to 4 get type
        // 0.
        return if (progressVisible && position == groups.size - 1) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupViewHolder) {
            holder.bind(groups[position])
        } else if (holder is ProgressViewHolder) {
            holder.bindProgress()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            ProgressViewHolder(parent.inflate(R.layout.item_progress))
        } else {
            GroupViewHolder(parent.inflate(R.layout.item_group))
        }
    }

    inner class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val context = view.context

        /**
         * Holders are recycled, so every branch sets each view's text, style, visibility and
         * listener afresh instead of relying on the previous bind.
         */
        fun bind(group: Group) {
            itemView.findViewById<TextView>(ViewIds.groupTitle).text = group.title
            itemView.findViewById<TextView>(ViewIds.groupUsersCount).text = String.format(
                Locale.getDefault(),
                "%d %s", group.usersCount, context.getString(R.string.group_users)
            )
            itemView.findViewById<TextView>(ViewIds.groupDesc).text = group.description
            if (group.isGroupMember()) {
                itemView.findViewById<TextView>(ViewIds.groupMemberStatus).apply {
                    text = this@GroupViewHolder.context.getString(R.string.member)
                    setBackgroundResource(R.drawable.bg_group_member)
                    setTextColor(ContextCompat.getColor(this@GroupViewHolder.context, R.color.group_member_text))
                    // Clears any join handler left by an earlier bind of this recycled view.
                    setOnClickListener(null)
                }
            } else {
                itemView.findViewById<TextView>(ViewIds.groupMemberStatus).apply {
                    text = this@GroupViewHolder.context.getString(R.string.join)
                    setBackgroundResource(R.drawable.bg_group_add)
                    setTextColor(ContextCompat.getColor(this@GroupViewHolder.context, R.color.white))
                    setOnClickListener {
                        // Reads the position at tap time, not bind time, so it follows later
                        // moves; -1 means the row is being removed, so no callback is made.
                        selectedPosition = adapterPosition
                        if (selectedPosition != -1) {
                            addGroupMemberClickListener(groups[selectedPosition])
                        }
                    }
                }
            }
            // An empty URL hides the image, so a recycled view does not show the previous group's
            // picture.
            if (group.pictureUrl.isNotEmpty()) {
                itemView.findViewById<ImageView>(ViewIds.groupPicture).apply {
                    visible()
                    Glide.with(this@GroupViewHolder.context)
                        .load(group.pictureUrl)
                        .apply(pictureOptions)
                        .into(this)
                }
            } else {
                itemView.findViewById<ImageView>(ViewIds.groupPicture).apply {
                    invisible()
                }
            }
            if (group.avatarUrl.isNotEmpty()) {
                itemView.findViewById<ImageView>(ViewIds.groupAvatar).apply {
                    visible()
                    Glide.with(this@GroupViewHolder.context)
                        .load(group.avatarUrl)
                        .apply(avatarOptions)
                        .into(this)
                }
            } else {
                itemView.findViewById<ImageView>(ViewIds.groupAvatar).apply {
                    invisible()
                }
            }
            // The title container is named by the group's key and is handed to groupClickListener,
            // so the host can use it as a shared element in a transition.
            itemView.findViewById<LinearLayout>(ViewIds.titleContainer).run { transitionName = group.key }
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    groupClickListener(groups[position], itemView.findViewById<LinearLayout>(ViewIds.titleContainer))
                }
            }
        }

    }

    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindProgress() {
            itemView.findViewById<ProgressBar>(ViewIds.progressBar).apply {
                isIndeterminate = true
            }
        }

    }

}
