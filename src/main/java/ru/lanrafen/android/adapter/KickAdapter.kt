/*
 * Lists kick groups with a fixed header row first and a time zone footer last, and sends switch,
 * row and footer taps to host-supplied listeners. setKickGroups wraps the real groups in two
 * placeholder entries, and getItemViewType depends on that by position: 0 is the header and the
 * last index is the footer. Only the rows in between are bound through KickGroupViewHolder. The
 * footer reads timeZoneTitle when it is bound, so setTimeZoneTitle triggers a full refresh.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.domain.entity.additional.KickGroup
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.widgets.kick.KickGroupView

class KickAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * All three listeners are lateinit and must be set before the matching views are tapped.
     */
    private lateinit var clickListener: (KickGroup, Boolean) -> Unit
    private lateinit var suspendChangeListener: (KickGroup, Boolean) -> Unit
    private lateinit var timeZoneClickListener: () -> Unit
    private var kickGroups = mutableListOf<KickGroup>()
    private var timeZoneTitle = ""

    /**
     * Sums over every entry, the header and footer placeholders included.
     */
    fun getTotalScheduleCount(): Int {
        return kickGroups.sumBy { kickGroup -> kickGroup.schedules.size }
    }

    fun setKickGroups(kickGroups: List<KickGroup>) {
        this.kickGroups.clear()
        this.kickGroups.addAll(kickGroups)
        // Placeholders for the header and footer rows
        this.kickGroups.add(0, KickGroup())
        this.kickGroups.add(KickGroup())
        // With three real groups the list holds five entries: header at 0, groups at 1 to 3,
        // footer at 4.
        notifyDataSetChanged()
    }

    fun setClickListener(l: (KickGroup, Boolean) -> Unit) {
        clickListener = l
    }

    fun setSuspendChangeListener(l: (KickGroup, Boolean) -> Unit) {
        suspendChangeListener = l
    }

    fun setTimeZoneClickListener(l: () -> Unit) {
        timeZoneClickListener = l
    }

    fun setTimeZoneTitle(timeZoneTitle: String) {
        this.timeZoneTitle = timeZoneTitle
        // A full refresh is used because only the footer shows this value and no footer index is
        // tracked.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return kickGroups.size
    }

    // 2 is the header, 3 the footer, 0 a regular kick group row
    override fun getItemViewType(position: Int): Int {
        // Before setKickGroups runs, the list is empty and no rows are requested; afterwards it
        // always has at least two entries, so 0 and the last index differ.
        return when (position) {
            0 -> 2
            kickGroups.size - 1 -> 3
            else -> 0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is KickGroupViewHolder) {
            holder.bind(kickGroups[position])
        } else if (holder is FooterViewHolder) {
            holder.bindTimeZoneHeader()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> HeaderViewHolder(parent.inflate(R.layout.item_kick_header))
            3 -> FooterViewHolder(parent.inflate(R.layout.item_kick_footer))
            else -> KickGroupViewHolder(parent.inflate(R.layout.item_kick))
        }
    }

    inner class KickGroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val context = itemView.context

        /**
         * Expects at least one schedule, since the time is taken from the first one.
         */
        fun bind(kickGroup: KickGroup) {
            val schedules = kickGroup.schedules
            val firstSchedule = schedules[0]
            itemView.findViewById<KickGroupView>(ViewIds.kickGroupView).apply {
                // Minutes are zero-padded and hours are not, so 7 hours and 5 minutes shows as
                // 7:05.
                setTime(String.format("%d:%02d", firstSchedule.getHours(), firstSchedule.getMinutes()))
            }
            itemView.findViewById<SwitchCompat>(ViewIds.suspendKickGroupSwitch).apply {
                isChecked = !kickGroup.isSuspend
            }
            val sb = StringBuilder()
            // Seven schedules are shown as the single "every day" label instead of a list of day
            // names.
            if (schedules.size == 7) {
                sb.append(context.getString(R.string.item_kick_everyday))
                if (kickGroup.isSuspend) {
                    sb.append(" | ")
                    sb.append(context.getString(R.string.item_kick_disabled))
                }
            } else {
                // Day labels are joined in list order with no separator added here, and
                // unrecognized day names add nothing.
                for (schedule in schedules) {
                    when (schedule.dayOfWeek) {
                        "MONDAY" -> sb.append(context.getString(R.string.item_kick_monday))
                        "TUESDAY" -> sb.append(context.getString(R.string.item_kick_tuesday))
                        "WEDNESDAY" -> sb.append(context.getString(R.string.item_kick_wednesday))
                        "THURSDAY" -> sb.append(context.getString(R.string.item_kick_thursday))
                        "FRIDAY" -> sb.append(context.getString(R.string.item_kick_friday))
                        "SATURDAY" -> sb.append(context.getString(R.string.item_kick_saturday))
                        "SUNDAY" -> sb.append(context.getString(R.string.item_kick_sunday))
                    }
                }
                if (kickGroup.isSuspend) {
                    sb.append("| ")
                    sb.append(context.getString(R.string.item_kick_disabled))
                }
            }
            itemView.findViewById<KickGroupView>(ViewIds.kickGroupView).setDays(sb.toString())
            itemView.findViewById<SwitchCompat>(ViewIds.suspendKickGroupSwitch).setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    // The switch has already toggled when this click listener runs, so the negated
                    // isChecked is the new suspended state.
                    suspendChangeListener(kickGroups[position], !itemView.findViewById<SwitchCompat>(ViewIds.suspendKickGroupSwitch).isChecked)
                }
            }
            itemView.findViewById<KickGroupView>(ViewIds.kickGroupView).setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    clickListener(kickGroups[position], it)
                }
            }
        }

    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindTimeZoneHeader() {
            // The title is read at bind time, so it shows whatever setTimeZoneTitle stored last.
            itemView.findViewById<TextView>(ViewIds.timeZoneTitle).text = timeZoneTitle
            itemView.findViewById<LinearLayout>(ViewIds.timeZoneContainer).setOnClickListener {
                timeZoneClickListener()
            }
        }

    }

}
