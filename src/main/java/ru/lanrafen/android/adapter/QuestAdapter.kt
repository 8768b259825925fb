/*
 * Shows a list of quests, each row with a title, an optional picture, a completed/total count with
 * a progress bar, a status icon and a nested list of the quest's levels. updateQuests replaces the
 * whole backing list and redraws every row. Each bind builds a fresh LevelsAdapter whose level
 * clicks are passed, together with the row's quest, to the callback from setOnLevelClickListener.
 * That callback is lateinit, so it must be set before any level is clicked or the access throws.
 * Tapping the expand icon rotates it and then toggles the row's levels list.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.item_quest.view.*
import ru.lanrafen.android.domain.entity.additional.QuestWithLevels
import ru.lanrafen.android.domain.entity.quests.Quest
import ru.lanrafen.android.domain.entity.quests.QuestLevel
import ru.lanrafen.android.extensions2.addDivider
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.widgets.recycler.DynamicLinearLayoutManager
import java.util.Locale

class QuestAdapter : RecyclerView.Adapter<QuestAdapter.ViewHolder>() {
    // Levels adapter of the item at position 0
    private var expandedAdapter: LevelsAdapter? = null
    private val quests = mutableListOf<QuestWithLevels>()
    private lateinit var listener: ((Quest, QuestLevel) -> Unit)
    /**
     * Null until a row is bound at position 0; after that it returns the firstView of that row's
     * levels adapter.
     */
    val expandedView
        get() = expandedAdapter?.firstView

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(quests[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder = ViewHolder(parent.inflate(R.layout.item_quest))

    /**
     * Replaces the contents wholesale, and notifyDataSetChanged rebinds every visible row, so each
     * of them gets a new levels adapter.
     */
    fun updateQuests(questWithLevels: List<QuestWithLevels>) {
        quests.apply {
            clear()
            addAll(questWithLevels)
        }
        notifyDataSetChanged()
    }

    fun setOnLevelClickListener(l: (Quest, QuestLevel) -> Unit) {
        listener = l
    }

    override fun getItemCount(): Int = quests.size
    /**
     * Row ids come from the quest id converted to Long.
     */
    override fun getItemId(position: Int): Long = quests[position].quest.id.toLong()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val context: Context = view.context
        fun bind(questWithLevels: QuestWithLevels) {
            val quest = questWithLevels.quest
            with(itemView) {
                questTitle.text = quest.title
                if (quest.pictureUrl.isNotEmpty()) {
                    questPicture.visible()
                    Glide.with(this@ViewHolder.context)
                            .load(quest.pictureUrl)
                            .into(questPicture)
                } else {
                    questPicture.gone()
                }
                // For example, 3 of 5 levels completed gives the text "3/5 ", with a trailing
                // space.
                questProgressState.text = String.format(Locale.getDefault(), "%d/%d ", quest.levelsCompleted, quest.levelsCount)
                // Equal counts pick the completed drawable, and this includes a quest with 0 of 0
                // levels.
                if (quest.levelsCompleted == quest.levelsCount) {
                    questProgress.progressDrawable = ContextCompat.getDrawable(this@ViewHolder.context, R.drawable.pb_state_complete)
                } else {
                    questProgress.progressDrawable = ContextCompat.getDrawable(this@ViewHolder.context, R.drawable.pb_state_progress)
                }

                // Max is set before progress because ProgressBar clamps progress to the current
                // max: with an old max of 3, a progress of 5 would become 3.
                questProgress.max = quest.levelsCount
                questProgress.progress = quest.levelsCompleted
                // Visibility is reset because a recycled row may have been hidden by the else
                // branch on an earlier bind.
                questStatusIcon.visible()
                when (quest.userStatus) {
                    "UNAVAILABLE" -> questStatusIcon.setBackgroundResource(R.drawable.ic_unavailable)
                    "AVAILABLE" -> questStatusIcon.setBackgroundResource(R.drawable.ic_available)
                    "IN_PROGRESS" -> questStatusIcon.setBackgroundResource(R.drawable.ic_progress)
                    "COMPLETED" -> questStatusIcon.setBackgroundResource(R.drawable.ic_completed)
                    else -> questStatusIcon.gone()
                }
                // A new layout manager and adapter are made on every bind, so a recycled row does
                // not keep the expanded state it had before.
                val layoutManager = DynamicLinearLayoutManager(this@ViewHolder.context)
                recyclerView.layoutManager = layoutManager
                val adapter = LevelsAdapter()
                adapter.setHasStableIds(true)
                recyclerView.adapter = adapter
                // Item decorations persist across binds, so this guard stops recycled rows from
                // stacking extra dividers.
                if (recyclerView.itemDecorationCount == 0) recyclerView.addDivider()
                adapter.setListener {
                    // The position is read at click time rather than captured at bind, so a moved
                    // row reports its current quest; clicks while it has NO_POSITION are ignored.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        val quest = quests[position].quest
                        listener(quest, it)
                    }
                }
                adapter.setLevels(questWithLevels.levels)
                // This is only assigned when position 0 is bound; binding other rows leaves the
                // earlier value in place.
                if (adapterPosition == 0) expandedAdapter = adapter
                expandIcon.setOnClickListener {
                    // Rotates from 0 to 180 degrees about the icon's centre, and fillAfter keeps
                    // the final angle. Every tap starts again from 0, so the icon never turns
                    // back.
                    val anim = RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    anim.duration = 200
                    anim.fillAfter = true
                    anim.interpolator = LinearInterpolator()
                    anim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {
                            // The list is toggled only when the animation ends, about 200 ms after
                            // the tap.
                            adapter.toggleShowAll()
                        }
                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                    expandIcon.startAnimation(anim)
                }
            }
        }
    }
}
