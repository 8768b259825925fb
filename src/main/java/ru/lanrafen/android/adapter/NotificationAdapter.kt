/*
 * Feeds a RecyclerView with notifications and an optional loading footer, both kept in one mutable
 * list. The footer is a blank Notification that showProgress appends and hideProgress removes. The
 * progressVisible flag tells getItemViewType to render the last position as a spinner.
 * appendNotifications drops the footer before adding the next page, while setNotifications
 * replaces the whole list and clears the flag. setOnNotificationClickListener must be called
 * before any row is clicked, because the listener is a lateinit field read on click.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.formatDateTime
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.notification.Notification

class NotificationAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the real notifications plus, while progressVisible is true, one trailing placeholder,
     * so the positions and counts reported to RecyclerView include that placeholder.
     */
    private var notifications: MutableList<Notification> = mutableListOf()
    private var progressVisible = false

    private lateinit var notificationClickListener: ((Notification) -> Unit)

    // The last item is the loading footer while progress is shown
    override fun getItemViewType(position: Int): Int =
        when {
            // Example: with three notifications and the footer shown, the list has size 4, so
            // position 3 gets PROGRESS and positions 0 to 2 get NOTIFICATION.
            position == notifications.lastIndex && progressVisible -> PROGRESS
            else -> NOTIFICATION
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            NOTIFICATION -> NotificationViewHolder(parent.inflate(R.layout.item_notification))
            PROGRESS -> ProgressViewHolder(parent.inflate(R.layout.item_progress))
            else -> NotificationViewHolder(parent.inflate(R.layout.item_lecture))
        }

    override fun getItemCount(): Int = notifications.size

    override fun getItemId(position: Int): Long = notifications[position].id.toLong()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is NotificationViewHolder -> holder.bind(notifications[position])
            is ProgressViewHolder -> holder.bind()
        }
    }

    fun setOnNotificationClickListener(l: (Notification) -> Unit) {
        notificationClickListener = l
    }

    fun hideProgress() {
        if (progressVisible) {
            progressVisible = false
            // The footer is expected to be the last element, and the index check avoids calling
            // removeAt on an empty list.
            val lastIndex = notifications.lastIndex
            if (lastIndex >= 0) {
                notifications.removeAt(lastIndex)
                notifyItemRemoved(lastIndex)
            }
        }
    }

    // Appends an empty placeholder item that is rendered as the progress footer
    fun showProgress() {
        if (!progressVisible) {
            // The flag is set before the insert so that getItemViewType already treats the new
            // last position as the footer.
            progressVisible = true
            notifications.add(Notification())
            notifyItemInserted(notifications.lastIndex)
        }
    }

    private fun indexOfNotification(notification: Notification): Int {
        notifications.forEachIndexed { index, n ->
            if (notification.id == n.id) return index
        }
        return -1
    }

    fun appendNotifications(notifications: List<Notification>) {
        hideProgress()
        // hideProgress ran first, so this size excludes the footer: 3 items plus the footer become
        // 3, a page of 2 lands at positions 3 and 4, and notifyItemRangeInserted(3, 2) is sent.
        val lastIndex = this.notifications.size
        this.notifications.addAll(notifications)
        notifyItemRangeInserted(lastIndex, notifications.size)
    }

    fun setNotifications(notifications: List<Notification>) {
        // clear also drops the placeholder, so the footer needs no separate removal before
        // notifyDataSetChanged rebinds everything.
        progressVisible = false
        this.notifications.clear()
        this.notifications.addAll(notifications)
        notifyDataSetChanged()
    }

    fun updateNotification(notification: Notification) {
        // Matches by id and takes the first hit, so an unknown id leaves the list and the views
        // untouched.
        val index = indexOfNotification(notification)
        if (index == -1) return
        this.notifications[index] = notification
        notifyItemChanged(index)
    }

    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(notification: Notification) {
            with(itemView) {
                // Both branches are needed because holders are recycled: the read mark is reset on
                // every bind and is shown only for unread items.
                if (notification.isRead) findViewById<ImageView>(ViewIds.readMarkImageView).gone()
                else findViewById<ImageView>(ViewIds.readMarkImageView).visible()

                findViewById<TextView>(ViewIds.titleNotification).text = notification.title
                findViewById<TextView>(ViewIds.notificationDate).text = notification.time.formatDateTime()

                setOnClickListener {
                    // The item is looked up by the holder's current position when the click
                    // happens, so replacements made by updateNotification reach the listener, and
                    // clicks on a holder without a position are ignored.
                    val position: Int = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        notificationClickListener(notifications[position])
                    }
                }

            }
        }
    }


    inner class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            with(itemView) {
                (findViewById<ProgressBar>(ViewIds.progressBar)).isIndeterminate = true
            }
        }
    }

    companion object {
        private const val NOTIFICATION = 0
        private const val PROGRESS = 1
    }
}
