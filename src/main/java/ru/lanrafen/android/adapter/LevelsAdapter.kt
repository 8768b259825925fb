/*
 * Renders quest levels as RecyclerView rows showing title, level number, lesson progress, a status
 * icon and an optional picture. setLevels replaces the backing list and redraws, toggleShowAll
 * switches between all levels and a capped count, and getItemCount sets how many rows are
 * requested. Each bind looks up every view by id and fills it from one level. setListener must run
 * before any row is clicked, because clicks invoke the lateinit listener.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.core.StatusTinter
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import java.util.Locale

class LevelsAdapter : RecyclerView.Adapter<LevelsAdapter.LevelViewHolder>() {

    private val levels = mutableListOf<QuestLevel>()
    private var showAll: Boolean = false
    /**
     * Set only through setListener, so a row click before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: (QuestLevel) -> Unit
    /**
     * Keeps the item view of the first holder ever bound, which need not be position 0; it is
     * never reset, even when setLevels replaces the data.
     */
    var firstView: View? = null
        private set

    override fun onBindViewHolder(holder: LevelViewHolder, position: Int) {
        if (firstView === null) {
            firstView = holder.itemView
        }
        holder.bind(levels[position])
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LevelViewHolder {
        return LevelViewHolder(parent.inflate(R.layout.item_level))
    }

    fun setLevels(questLevels: List<QuestLevel>) {
        this.levels.clear()
        levels.addAll(questLevels)
        notifyDataSetChanged()
    }

    fun setListener(l: (QuestLevel) -> Unit) {
        listener = l
    }

    fun toggleShowAll() {
        showAll = !showAll
        notifyDataSetChanged()
    }

    // While collapsed, at most six levels are shown
    override fun getItemCount(): Int {
        // For example, 10 levels give 6 rows collapsed and 10 expanded, while 4 levels give 4 rows
        // either way.
        return if (showAll) levels.size else if (levels.size < 6) levels.size else 6
    }

    override fun getItemId(position: Int): Long {
        return levels[position].id
    }

    inner class LevelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context: Context = view.context
        fun bind(questLevel: QuestLevel) {
            itemView.findViewById<TextView>(ViewIds.levelTitle).text = questLevel.title
            // Completed lessons over total, e.g. 3 of 5 gives "3/5 " with a trailing space.
            itemView.findViewById<TextView>(ViewIds.levelProgressState).text = String.format(Locale.getDefault(), "%d/%d ", questLevel.userLesson, questLevel.lessonsCount)
            itemView.findViewById<TextView>(ViewIds.levelCount).text = String.format(Locale.getDefault(), "%s %d ", context.getString(R.string.level_capital), questLevel.level)
            // Complete only on exact equality, so a level with 0 of 0 lessons also gets the
            // complete drawable.
            if (questLevel.userLesson == questLevel.lessonsCount) {
                itemView.findViewById<ProgressBar>(ViewIds.levelProgress).progressDrawable = ContextCompat.getDrawable(context, R.drawable.pb_state_complete)
            } else {
                itemView.findViewById<ProgressBar>(ViewIds.levelProgress).progressDrawable = ContextCompat.getDrawable(context, R.drawable.pb_state_progress)
            }
            // Max is set before progress because ProgressBar clamps progress to the current max,
            // so a recycled row with max 3 would otherwise cut a progress of 5 down to 3.
            itemView.findViewById<ProgressBar>(ViewIds.levelProgress).max = questLevel.lessonsCount
            itemView.findViewById<ProgressBar>(ViewIds.levelProgress).progress = questLevel.userLesson
            // Reset on every bind because rows are recycled and the else branch below may have
            // hidden this icon for an earlier level.
            itemView.findViewById<ImageView>(ViewIds.levelStatusIcon).visible()

            // All four views get the same flag, true only for the exact status "UNAVAILABLE".
            StatusTinter.tint(itemView.findViewById<ImageView>(ViewIds.levelPicture), questLevel.userStatus == "UNAVAILABLE")
            StatusTinter.tint(itemView.findViewById<TextView>(ViewIds.levelCount), questLevel.userStatus == "UNAVAILABLE")
            StatusTinter.tint(itemView.findViewById<TextView>(ViewIds.levelProgressState), questLevel.userStatus == "UNAVAILABLE")
            StatusTinter.tint(itemView.findViewById<ImageView>(ViewIds.levelStatusIcon), questLevel.userStatus == "UNAVAILABLE")

            // Only these four strings choose an icon; any other value, including a different
            // letter case, hides it.
            when (questLevel.userStatus) {
                "IN_PROGRESS" -> {
                    itemView.findViewById<ImageView>(ViewIds.levelStatusIcon).setBackgroundResource(R.drawable.ic_progress)
                }

                "COMPLETED" -> {
                    itemView.findViewById<ImageView>(ViewIds.levelStatusIcon).setBackgroundResource(R.drawable.ic_completed)
                }

                "UNAVAILABLE" -> {
                    itemView.findViewById<ImageView>(ViewIds.levelStatusIcon).setBackgroundResource(R.drawable.ic_unavailable)
                }

                "AVAILABLE" -> {
                    itemView.findViewById<ImageView>(ViewIds.levelStatusIcon).setBackgroundResource(R.drawable.ic_available)
                }

                else -> {
                    itemView.findViewById<ImageView>(ViewIds.levelStatusIcon).invisible()
                }
            }

            if (questLevel.pictureUrl.isNotEmpty()) {
                itemView.findViewById<ImageView>(ViewIds.levelPicture)
                    .visible()
                Glide.with(context)
                    .load(questLevel.pictureUrl)
                    .into(itemView.findViewById<ImageView>(ViewIds.levelPicture))
            } else {
                itemView.findViewById<ImageView>(ViewIds.levelPicture).invisible()
            }
            // The position is read at click time rather than captured during bind, so it follows
            // later moves; a click is dropped when the holder has no current adapter position.
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) listener(levels[position])
            }
        }
    }
}
