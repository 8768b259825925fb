/*
 * Feeds a RecyclerView with Quiz entries and draws each one either as a standard row or, when the
 * adapter is built with lectureMode, as a lecture row that also shows a type label. addQuizzes
 * appends pages, while replaceQuizzes and clear reset the list. removeProgress drops the last
 * entry while showProgress is set, and each change is followed by the matching notify call.
 * getItemViewType picks the row kind, onCreateViewHolder inflates the layout for it, and
 * onBindViewHolder fills the row from quizzes by position. Row clicks go to one listener, which
 * setListener must supply before the first click because the field is lateinit.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.roundToHalf
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.core.getTeacherImage
import ru.lanrafen.android.domain.entity.quiz.Quiz
import ru.lanrafen.android.utils.glide.GlideOptions.getCircleCropOptions
import java.util.Locale

/**
 * lectureMode is fixed at construction and decides the layout for every row in the adapter.
 */
class QuizAdapter(private val lectureMode: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list; adapter positions map one to one onto it, so a progress footer counts as one
     * of these entries.
     */
    private val quizzes: MutableList<Quiz> = mutableListOf()
    /**
     * When true, the last entry of quizzes is drawn as the progress footer outside lecture mode,
     * and it is the entry removeProgress deletes. Callers set it to true; the adapter itself only
     * ever sets it to false.
     */
    var showProgress: Boolean = false
    private lateinit var listener: (Quiz) -> Unit
    private val imageOptions = getCircleCropOptions()

    /**
     * Uses the quiz id, widened from Int, as the row id.
     */
    override fun getItemId(position: Int): Long {
        return quizzes[position].id.toLong()
    }

    // View types: 0 - quiz item, 1 - progress footer, 2 - lecture quiz item
    override fun getItemViewType(position: Int): Int {
        // lectureMode is checked first, so in lecture mode every row is type 2 even while
        // showProgress is set. Example: not lecture mode, showProgress true, 4 entries: position 3
        // is type 1 and positions 0 to 2 are type 0.
        return when {
            lectureMode -> 2
            showProgress && position == quizzes.size - 1 -> 1
            else -> 0
        }
    }

    override fun getItemCount() = quizzes.size

    fun setListener(l: (Quiz) -> Unit) {
        listener = l
    }

    /**
     * The footer is removed before the size is read, so new items start where the footer was.
     * Example: 10 entries with footer become 9, then 5 are added and the insertion is reported at
     * 9 with count 5.
     */
    fun addQuizzes(quizzes: List<Quiz>) {
        removeProgress()
        val position = this.quizzes.size
        this.quizzes.addAll(quizzes)
        notifyItemRangeInserted(position, quizzes.size)
    }

    /**
     * Drops the footer flag and every entry, then redraws everything.
     */
    fun clear() {
        showProgress = false
        quizzes.clear()
        notifyDataSetChanged()
    }

    /**
     * Does nothing unless showProgress is set, and the size check keeps an empty list from
     * throwing.
     */
    fun removeProgress() {
        if (showProgress) {
            showProgress = false
            val size = quizzes.size - 1
            if (size >= 0) {
                quizzes.removeAt(size)
                notifyItemRemoved(size)
                notifyItemRangeChanged(size, size)
            }
        }
    }

    fun isEmpty() = quizzes.isEmpty()

    /**
     * Unlike addQuizzes, this swaps the whole content and redraws all rows instead of reporting a
     * range.
     */
    fun replaceQuizzes(quizzes: List<Quiz>) {
        showProgress = false
        this.quizzes.clear()
        this.quizzes.addAll(quizzes)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is QuizViewHolder -> holder.bind(quizzes[position])
            is LectureQuizViewHolder -> holder.bind(quizzes[position])
            is ProgressViewHolder -> holder.bind()
        }
    }

    /**
     * Maps view types 0, 1 and 2 to their layouts; any other type falls back to a QuizViewHolder
     * over item_task.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> QuizViewHolder(parent.inflate(R.layout.item_quiz))
            1 -> ProgressViewHolder(parent.inflate(R.layout.item_progress))
            2 -> LectureQuizViewHolder(parent.inflate(R.layout.item_quiz_lecture))
            else -> QuizViewHolder(parent.inflate(R.layout.item_task))
        }
    }

    /**
     * Standard row: title, level and lesson, rating, reward, status and type icons, a last result
     * for closed quizzes, and a picture.
     */
    inner class QuizViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context: Context = view.context

        fun bind(quiz: Quiz) {
            itemView.findViewById<TextView>(ViewIds.quizTitle).text = quiz.title
            // Example: level 3 and lesson 2 give "3 " plus the level string, then ", 2 " plus the
            // lesson string.
            itemView.findViewById<TextView>(ViewIds.questTitleLevel).text = String.format(Locale.getDefault(), "%d %s, %d %s", quiz.level, context.getString(R.string.level), quiz.lesson, context.getString(R.string.lesson))
            itemView.findViewById<MaterialRatingBar>(ViewIds.quizRating).rating = quiz.rating.toFloat()
            itemView.findViewById<TextView>(ViewIds.quizReward).text = String.format(Locale.getDefault(), " x %d", quiz.reward)
            // A status outside these five strings leaves the icon background untouched, so a
            // recycled view keeps whatever an earlier quiz set.
            when (quiz.userQuiz.status) {
                "UNAVAILABLE" -> itemView.findViewById<ImageView>(ViewIds.quizStatusIcon).setBackgroundResource(R.drawable.ic_unavailable)
                "AVAILABLE" -> itemView.findViewById<ImageView>(ViewIds.quizStatusIcon).setBackgroundResource(R.drawable.ic_available)
                "IN_PROGRESS" -> itemView.findViewById<ImageView>(ViewIds.quizStatusIcon).setBackgroundResource(R.drawable.ic_progress)
                "CLOSED" -> itemView.findViewById<ImageView>(ViewIds.quizStatusIcon).setBackgroundResource(R.drawable.ic_completed)
                "UNKNOWN" -> itemView.findViewById<ImageView>(ViewIds.quizStatusIcon).setBackgroundResource(R.drawable.ic_unavailable)
            }
            // Only CLOSED quizzes show the result container; every other status hides it with
            // gone. Example: 7 passed of 10 shows "7/10".
            if (quiz.userQuiz.status == "CLOSED") {
                itemView.findViewById<LinearLayout>(ViewIds.quizLastResultContainer).visible()
                itemView.findViewById<TextView>(ViewIds.quizResult).text = String.format(Locale.getDefault(), "%s/%s", quiz.userQuiz.questionsPassedCount, quiz.userQuiz.questionsTotalCount)
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.quizLastResultContainer).gone()
            }
            // QUIZ gets its own icon, while TASK, EXAM and TEST share the second one; any other
            // type leaves the previous icon.
            when (quiz.type) {
                "QUIZ" -> itemView.findViewById<ImageView>(ViewIds.quizTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_1)
                "TASK" -> itemView.findViewById<ImageView>(ViewIds.quizTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_2)
                "EXAM" -> itemView.findViewById<ImageView>(ViewIds.quizTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_2)
                "TEST" -> itemView.findViewById<ImageView>(ViewIds.quizTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_2)
            }
            // The picture comes through getTeacherImage and Glide, using the circle-crop options
            // shared by all rows.
            Glide.with(context)
                .load(getTeacherImage(quiz.pictureUrl, false))
                .apply(imageOptions)
                .into(itemView.findViewById<ImageView>(ViewIds.quizImage))
            // The position is read when the row is tapped, not captured at bind time, so later
            // inserts or removals still resolve to the current entry; NO_POSITION is skipped.
            itemView.setOnClickListener {
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) listener(quizzes[position])
            }
        }
    }

    /**
     * Lecture row: same fields as the standard row under lecture ids, plus a text label for the
     * quiz type.
     */
    inner class LectureQuizViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context: Context = view.context

        fun bind(quiz: Quiz) {
            itemView.findViewById<TextView>(ViewIds.quizLectureTitle).text = quiz.title
            itemView.findViewById<TextView>(ViewIds.questLectureTitleLevel).text = String.format(Locale.getDefault(), "%d %s, %d %s", quiz.level, context.getString(R.string.level), quiz.lesson, context.getString(R.string.lesson))
            // Unlike the standard row, the rating passes through roundToHalf before it is shown.
            itemView.findViewById<MaterialRatingBar>(ViewIds.quizLectureRating).rating = roundToHalf(quiz.rating)
            itemView.findViewById<TextView>(ViewIds.quizLectureReward).text = String.format(Locale.getDefault(), " x %d", quiz.reward)
            when (quiz.userQuiz.status) {
                "UNAVAILABLE" -> itemView.findViewById<ImageView>(ViewIds.quizLectureStatusIcon).setBackgroundResource(R.drawable.ic_unavailable)
                "AVAILABLE" -> itemView.findViewById<ImageView>(ViewIds.quizLectureStatusIcon).setBackgroundResource(R.drawable.ic_available)
                "IN_PROGRESS" -> itemView.findViewById<ImageView>(ViewIds.quizLectureStatusIcon).setBackgroundResource(R.drawable.ic_progress)
                "CLOSED" -> itemView.findViewById<ImageView>(ViewIds.quizLectureStatusIcon).setBackgroundResource(R.drawable.ic_completed)
                "UNKNOWN" -> itemView.findViewById<ImageView>(ViewIds.quizLectureStatusIcon).setBackgroundResource(R.drawable.ic_unavailable)
            }
            if (quiz.userQuiz.status == "CLOSED") {
                itemView.findViewById<LinearLayout>(ViewIds.quizLectureLastResultContainer).visible()
                itemView.findViewById<TextView>(ViewIds.quizLectureResult).text = String.format(Locale.getDefault(), "%s/%s", quiz.userQuiz.questionsPassedCount, quiz.userQuiz.questionsTotalCount)
            } else {
                itemView.findViewById<LinearLayout>(ViewIds.quizLectureLastResultContainer).gone()
            }
            // Each known type sets both the label text and the icon; an unmatched type leaves both
            // as they were on a recycled view.
            when (quiz.type) {
                "QUIZ" -> {
                    itemView.findViewById<TextView>(ViewIds.quizLectureType).text = context.getString(R.string.quiz_type_quiz)
                    itemView.findViewById<ImageView>(ViewIds.quizLectureTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_1)
                }
                "TASK" -> {
                    itemView.findViewById<TextView>(ViewIds.quizLectureType).text = context.getString(R.string.quiz_type_task)
                    itemView.findViewById<ImageView>(ViewIds.quizLectureTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_2)
                }
                "EXAM" -> {
                    itemView.findViewById<TextView>(ViewIds.quizLectureType).text = context.getString(R.string.quiz_type_exam)
                    itemView.findViewById<ImageView>(ViewIds.quizLectureTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_2)
                }
                "TEST" -> {
                    itemView.findViewById<TextView>(ViewIds.quizLectureType).text = context.getString(R.string.quiz_type_test)
                    itemView.findViewById<ImageView>(ViewIds.quizLectureTypeIcon).setBackgroundResource(R.drawable.ic_quiz_type_2)
                }
            }
            Glide.with(context)
                .load(getTeacherImage(quiz.pictureUrl, false))
                .apply(imageOptions)
                .into(itemView.findViewById<ImageView>(ViewIds.quizLectureImage))
            itemView.setOnClickListener {
                val position = this.adapterPosition
                if (position != RecyclerView.NO_POSITION) listener(quizzes[position])
            }
        }
    }

    /**
     * Footer row; binding only sets its ProgressBar to indeterminate.
     */
    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            itemView.findViewById<ProgressBar>(ViewIds.progressBar).isIndeterminate = true
        }
    }
}
