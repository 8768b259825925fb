/*
 * Shows a fixed array of time-zone strings in a RecyclerView, one item_time_zone row per string. A
 * tapped row's position and string go to the listener given through setClickListener. That
 * listener must be set before any tap, since the field is lateinit.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.inflate

class TimeZoneAdapter(private val timeZones: Array<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private lateinit var clickListener: (Int, String) -> Unit

    override fun getItemCount(): Int = timeZones.size

    /**
     * The cast holds because onCreateViewHolder ignores viewType and only ever creates
     * TimeZoneViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TimeZoneViewHolder).bind(timeZones[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeZoneViewHolder {
        return TimeZoneViewHolder(parent.inflate(R.layout.item_time_zone))
    }

    fun setClickListener(l: (Int, String) -> Unit) {
        clickListener = l
    }

    inner class TimeZoneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(timeZone: String) {
            itemView.findViewById<TextView>(ViewIds.timeZone).text = timeZone
            // The position is read at tap time, so the reported index and string match the current
            // row; NO_POSITION, such as during a pending layout, is ignored.
            itemView.setOnClickListener {
                val position: Int = adapterPosition
                if (position != RecyclerView.NO_POSITION) clickListener(position, timeZones[position])
            }
        }
    }
}
