/*
 * Shows a list of tasks in a RecyclerView, optionally followed by one loading-spinner row for
 * paged loading. All rows come from one mutable list. While the spinner shows, a default Task()
 * placeholder sits at the end of the list and showingProgress is set, so getItemViewType gives
 * that last position type 1. appendTasks drops the placeholder before adding a page, while
 * setTasks and clearTasks reset the list and flag and redraw everything. TaskViewHolder.bind turns
 * each task's complexity, status and type strings into icons and colors, loads the teacher image
 * with Glide, and passes clicks to the listener set through setListener.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import java.util.Locale
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.core.getTeacherImage
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.roundToHalf
import ru.lanrafen.android.extensions2.setTint
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.utils.glide.GlideOptions

/**
 * When lectureMode is true, every row uses the lecture layout and shows level and lesson in one
 * combined field; otherwise rows use item_task and show the quest title separately.
 */
class TaskAdapter(private val lectureMode: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is lateinit, so a row click before setListener has been called throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: (Task) -> Unit
    /**
     * Besides real tasks, this holds the placeholder Task() added by addProgress, so its size is
     * also the item count.
     */
    private var tasks: MutableList<Task> = mutableListOf()
    /**
     * This is true only while the last element of tasks is the placeholder from addProgress;
     * removeProgress relies on that to know which element to drop.
     */
    private var showingProgress = false
    /**
     * These options come from GlideOptions.getCircleCropOptions and are applied to every teacher
     * image load in bind.
     */
    private var requestOptions = GlideOptions.getCircleCropOptions()

    /**
     * The placeholder is removed first so a new page lands after the real tasks. For example, 10
     * tasks plus the placeholder (11 items) drop to 10, and adding 5 notifies an insert of 5 items
     * starting at index 10.
     */
    fun appendTasks(tasks: List<Task>) {
        removeProgress()
        val oldSize = this.tasks.size
        this.tasks.addAll(tasks)
        notifyItemRangeInserted(oldSize, tasks.size)
    }

    /**
     * This empties the list and the progress flag together, so no stale placeholder survives, and
     * then it redraws the whole list.
     */
    fun clearTasks() {
        showingProgress = false
        tasks.clear()
        notifyDataSetChanged()
    }

    /**
     * It only acts when the flag is set, so calling it twice, or calling it with no spinner shown,
     * changes nothing.
     */
    fun removeProgress() {
        if (showingProgress) {
            showingProgress = false
            (tasks.size - 1).takeIf { it >= 0 }?.also {
                tasks.removeAt(it)
                notifyItemRemoved(it)
                notifyItemRangeChanged(it, it)
            }
        }
    }

    /**
     * While the spinner is showing this returns false even if there are no real tasks, because the
     * placeholder counts as an element.
     */
    fun isTaskListEmpty(): Boolean {
        return tasks.isEmpty()
    }

    /**
     * This replaces the whole list, and the placeholder with it, which is why the flag is cleared
     * before the full redraw.
     */
    fun setTasks(tasks: List<Task>) {
        showingProgress = false
        this.tasks.clear()
        this.tasks.addAll(tasks)
        notifyDataSetChanged()
    }

    fun setListener(listener: (Task) -> Unit) {
        this.listener = listener
    }

    /**
     * The flag stops a second placeholder from being appended while one is already at the end.
     */
    fun addProgress() {
        if (!showingProgress) {
            showingProgress = true
            tasks.add(Task())
            notifyItemInserted(tasks.size - 1)
        }
    }

    override fun getItemCount(): Int {
        return tasks.size
    }

    /**
     * The placeholder row reports the id of a default Task(), not a real task id.
     */
    override fun getItemId(position: Int): Long {
        return tasks[position].id.toLong()
    }

    /**
     * This picks the view type that onCreateViewHolder maps to a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            lectureMode -> 2 //item_task_lecture.xml
            // With showingProgress set and 4 items (3 tasks plus the placeholder), positions 0 to
            // 2 get type 0 and position 3 gets type 1. Lecture mode is checked first, so it gives
            // type 2 to every position.
            position != tasks.size - 1 || !showingProgress -> 0 //item_task.xml
            else -> 1 //item_progress.xml
        }
    }

    /**
     * Only the two holder types created by this adapter are handled; anything else is left
     * unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TaskViewHolder) {
            holder.bind(tasks[position])
        } else if (holder is ProgressViewHolder) {
            holder.bindProgress()
        }
    }

    /**
     * Any view type other than 0, 1 or 2 falls back to the plain task layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> TaskViewHolder(parent.inflate(R.layout.item_task))
            1 -> ProgressViewHolder(parent.inflate(R.layout.item_progress))
            2 -> TaskViewHolder(parent.inflate(R.layout.item_task_lecture))
            else -> TaskViewHolder(parent.inflate(R.layout.item_task))
        }
    }

    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindProgress() {
            // This only makes the bar indeterminate; the spinner shows no data from any task.
            itemView.findViewById<ProgressBar>(ViewIds.progressBar).apply {
                isIndeterminate = true
            }
        }
    }

    inner class TaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * This context is used for strings, colors and drawables, and as the Glide request
         * context.
         */
        private val context: Context = view.context

        /**
         * Every view is set on each bind because holders are recycled, so state from the previous
         * task has to be overwritten or hidden.
         */
        fun bind(task: Task) {
            itemView.findViewById<TextView>(ViewIds.taskTitle).text = task.title
            // The rating goes through roundToHalf before the rating bar shows it.
            itemView.findViewById<MaterialRatingBar>(ViewIds.taskRating).rating = roundToHalf(task.rating)

            // For level 3 and lesson 5 the text reads "3 <level>, 5 <lesson>", using the localized
            // level and lesson strings. Only the view it is written into differs between the two
            // modes.
            if (lectureMode) {
                itemView.findViewById<TextView>(ViewIds.questTitleLevelLecture).text = String.format(
                        Locale.getDefault(),
                        "%d %s, %d %s",
                        task.quest.level,
                        context.getString(R.string.level),
                        task.quest.lesson,
                        context.getString(R.string.lesson)
                )
            } else {
                itemView.findViewById<TextView>(ViewIds.questTitle).text = task.quest.title
                itemView.findViewById<TextView>(ViewIds.questLevelLecture).text = String.format(
                        Locale.getDefault(),
                        "%d %s, %d %s",
                        task.quest.level,
                        context.getString(R.string.level),
                        task.quest.lesson,
                        context.getString(R.string.lesson)
                )
            }

            // The reward text has a leading space, so a reward of 7 shows as " x 7".
            itemView.findViewById<TextView>(ViewIds.taskReward).text = String.format(Locale.getDefault(), " x %d", task.reward)

            // The icon is made visible again before the when, because an earlier bind of this
            // recycled holder may have hidden it in the else branch.
            itemView.findViewById<ImageView>(ViewIds.taskComplexity).visible()
            // Each known complexity has a colored icon and a grey one, and the grey one is used
            // only when userStatus is "UNKNOWN"; any other complexity hides the icon.
            when (task.complexity) {
                "MEDIUM" -> if (task.userStatus != "UNKNOWN") {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_medium)
                } else {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_medium_grey)
                }
                "EASY" -> if (task.userStatus != "UNKNOWN") {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_easy)
                } else {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_easy_grey)
                }
                "HARD" -> if (task.userStatus != "UNKNOWN") {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_hard)
                } else {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_hard_grey)
                }
                "FUTURE" -> if (task.userStatus != "UNKNOWN") {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_epic)
                } else {
                    itemView.findViewById<ImageView>(ViewIds.taskComplexity).setBackgroundResource(R.drawable.ic_task_complexity_epic_grey)
                }
                else -> itemView.findViewById<ImageView>(ViewIds.taskComplexity).invisible()
            }

            // Visibility is reset here for the same reason as the complexity icon above.
            itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).visible()
            // Each listed status sets the status icon, the open/closed label and its background
            // and text color, the dark-matter icon and the rating tint. An unlisted status only
            // hides the status icon and leaves those other views untouched.
            when (task.userStatus) {
                "SOLVED" -> {
                    itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).setBackgroundResource(R.drawable.ic_completed)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).text = context.getString(R.string.open)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setBackgroundResource(R.drawable.blue_background)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<ImageView>(ViewIds.darkMatterIcon).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dark_matter))
                    itemView.findViewById<MaterialRatingBar>(ViewIds.taskRating).setTint(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.rating_bar_progress)))
                }
                "PREASSIGNED" -> {
                    itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).setBackgroundResource(R.drawable.ic_unavailable)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).text = context.getString(R.string.open)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setBackgroundResource(R.drawable.blue_background)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<ImageView>(ViewIds.darkMatterIcon).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dark_matter))
                    itemView.findViewById<MaterialRatingBar>(ViewIds.taskRating).setTint(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.rating_bar_progress)))
                }
                "IN_PROGRESS" -> {
                    itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).setBackgroundResource(R.drawable.ic_progress)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).text = context.getString(R.string.open)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setBackgroundResource(R.drawable.blue_background)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<ImageView>(ViewIds.darkMatterIcon).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dark_matter))
                    itemView.findViewById<MaterialRatingBar>(ViewIds.taskRating).setTint(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.rating_bar_progress)))
                }
                "ASSIGNED" -> {
                    itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).setBackgroundResource(R.drawable.ic_available)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).text = context.getString(R.string.open)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setBackgroundResource(R.drawable.blue_background)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<ImageView>(ViewIds.darkMatterIcon).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dark_matter))
                    itemView.findViewById<MaterialRatingBar>(ViewIds.taskRating).setTint(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.rating_bar_progress)))
                }
                "UNKNOWN" -> {
                    // "UNKNOWN" uses a grey label background, a grey dark-matter icon and the
                    // rating background color as the tint, matching the grey complexity icons.
                    itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).setBackgroundResource(R.drawable.ic_unavailable)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).text = context.getString(R.string.open)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setBackgroundResource(R.color.greyDark)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<ImageView>(ViewIds.darkMatterIcon).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dark_matter_grey))
                    itemView.findViewById<MaterialRatingBar>(ViewIds.taskRating).setTint(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.rating_bar_background)))
                }
                "SOLVED_FINAL" -> {
                    // "SOLVED_FINAL" is the only status that shows the closed label, with a grey
                    // background and dark grey text.
                    itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).setBackgroundResource(R.drawable.ic_completed)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).text = context.getString(R.string.closed)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setBackgroundResource(R.drawable.grey_background)
                    itemView.findViewById<TextView>(ViewIds.openCloseText).setTextColor(ContextCompat.getColor(context, R.color.greyDark))
                    itemView.findViewById<ImageView>(ViewIds.darkMatterIcon).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dark_matter))
                    itemView.findViewById<MaterialRatingBar>(ViewIds.taskRating).setTint(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.rating_bar_progress)))
                }
                else -> itemView.findViewById<ImageView>(ViewIds.taskStatusIcon).invisible()
            }

            // Visibility is reset again; an unrecognized task type hides the type icon.
            itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).visible()
            when (task.type) {
                "TYPING" -> itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).setBackgroundResource(R.drawable.ic_task_code)
                "BIG_PROJECT" -> itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).setBackgroundResource(R.drawable.ic_task_big_project)
                "BONUS" -> itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).setBackgroundResource(R.drawable.ic_task_bonus)
                "VIDEO" -> itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).setBackgroundResource(R.drawable.ic_task_video)
                "HOMEWORK" -> itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).setBackgroundResource(R.drawable.ic_task_homework)
                "PRACTIC" -> itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).setBackgroundResource(R.drawable.ic_task_practice)
                else -> itemView.findViewById<ImageView>(ViewIds.taskTypeIcon).invisible()
            }

            // The second argument asks for the variant matching the greyed-out "UNKNOWN" status.
            val imageLink: Int = getTeacherImage(task.teacher, task.userStatus == "UNKNOWN")

            // Glide loads the drawable resource id returned by getTeacherImage into teacherImage,
            // using the shared requestOptions.
            Glide
                    .with(context)
                    .load(imageLink)
                    .apply(requestOptions)
                    .into(itemView.findViewById<ImageView>(ViewIds.teacherImage))

            // The listener is set on every bind. It reads adapterPosition when the click happens,
            // not when binding, so it opens the item at the row's current place. Clicks while the
            // position is NO_POSITION, for example on a holder being removed, are ignored.
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener(tasks[position])
                }
            }
        }
    }
}
