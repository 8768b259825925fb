/*
 * Shows a list of filter items as rows with a title and a check mark that is shown only when the
 * item's isChecked flag is set. The adapter owns a mutable copy of the items, and clicks,
 * clearChecked and selectItem all change the isChecked flags in place and then redraw every row
 * with notifyDataSetChanged. A row click reports its adapter position to the listener set through
 * setListener.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.additional.FilterItem

class FilterAdapter : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    private val items = mutableListOf<FilterItem>()
    /**
     * Must be set through setListener before any row is clicked, because reading an unset lateinit
     * property throws.
     */
    private lateinit var listener: (Int) -> Unit

    /**
     * Resets every flag but does not call the listener, so callers that need to react must do so
     * themselves.
     */
    fun clearChecked() {
        items.forEach {
            if (it.isChecked) it.isChecked = false
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder =
            FilterViewHolder(parent.inflate(R.layout.item_filter))

    fun setItems(filterItems: List<FilterItem>) {
        items.clear()
        items.addAll(filterItems)
        notifyDataSetChanged()
    }

    /**
     * Sets only the given item's flag without clearing the others, and NO_POSITION is ignored.
     */
    fun selectItem(position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            items[position].isChecked = true
            notifyDataSetChanged()
        }
    }

    fun setListener(l: (Int) -> Unit) {
        listener = l
    }

    override fun getItemCount(): Int = items.size

    inner class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(filterItem: FilterItem) {
            itemView.findViewById<TextView>(ViewIds.filterTitle).text = filterItem.title

            if (filterItem.isChecked) itemView.findViewById<ImageView>(ViewIds.filterChecked).visible()
            else itemView.findViewById<ImageView>(ViewIds.filterChecked).invisible()

            // Clearing all flags first and then toggling means a click always leaves the clicked
            // item checked: if it was checked, the loop clears it and the toggle sets it back to
            // true.
            itemView.setOnClickListener {
                items.forEach {
                    if (it.isChecked) it.isChecked = false
                }
                filterItem.isChecked = !filterItem.isChecked
                adapterPosition.let {
                    if (it != RecyclerView.NO_POSITION) {
                        listener.invoke(it)
                    }
                }
                notifyDataSetChanged()
            }
        }
    }
}
