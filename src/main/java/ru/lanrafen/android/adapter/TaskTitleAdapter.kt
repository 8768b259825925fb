/*
 * Supplies a list widget with TaskTitle rows from a fixed list, showing each item's formatted
 * description in the taskItemTitle view of the given layout. getCount, getItem and getItemId read
 * the constructor list directly, and the position doubles as the id.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.domain.entity.tasks.TaskTitle

class TaskTitleAdapter(context: Context, private val layoutResId: Int, private val tasksTitles: List<TaskTitle>) : ArrayAdapter<TaskTitle>(context, layoutResId, tasksTitles) {

    override fun getCount() = tasksTitles.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItem(position: Int): TaskTitle = tasksTitles[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled convertView when one is given and inflates layoutResId only when it
        // is null.
        val view = convertView ?: parent.inflate(layoutResId)
        val item = getItem(position)
        view.findViewById<TextView>(R.id.taskItemTitle).text = item.getFormattedTaskDescription()
        return view
    }
}
