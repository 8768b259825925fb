/*
 * A RecyclerView adapter that shows a list of Question rows, optionally followed by one loading
 * row at the end. Both kinds of row live in the single `questions` list. The loading row is a
 * blank Question with id -101, added as the last element, and `showProgress` tells getItemViewType
 * to draw that last position with view type 1. Callers fill the list with setQuestions or
 * appendQuestions and show the loader with addProgress; appendQuestions removes the loader before
 * adding the next page. updateQuestion finds rows by id, and setClickListener must be called
 * before any row is tapped.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.utils.glide.GlideOptions as GlideHelper
import java.util.Locale

class QuestionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the real questions, plus the -101 placeholder as its last element while showProgress
     * is true, so getItemCount counts the loader too.
     */
    private val questions = mutableListOf<Question>()
    private val requestOptions: RequestOptions = GlideHelper.getCircleCropWithPlaceholder()
    /**
     * This is lateinit, so a tap before setClickListener has run would read an uninitialised
     * property and throw.
     */
    private lateinit var questionClickListener: (Question) -> Unit
    /**
     * This is true exactly while the placeholder sits at the end of questions, and removeProgress
     * relies on that.
     */
    private var showProgress = false

    /**
     * This compares with List.contains, which uses Question's equals and not the id. The check
     * costs one scan of questions for each new item.
     */
    private fun containsAny(newQuestions: List<Question>): Boolean {
        for (q in newQuestions) {
            if (questions.contains(q)) return true
        }
        return false
    }
    /**
     * Rows are matched by id, not by equality, so an edited copy of a question still finds its
     * row. The result is -1 if no row matches.
     */
    private fun indexOfQuestion(question: Question) = this.questions.indexOfFirst {it.id == question.id }

    /**
     * If any incoming question is already present, the whole batch is rejected and nothing
     * changes, and the loader stays. Otherwise, with 10 rows where the loader is at 9,
     * removeProgress leaves 9 rows, and 5 new ones are inserted at positions 9 to 13.
     */
    fun appendQuestions(newQuestions: List<Question>): Boolean {
        if (containsAny(newQuestions)) return false
        removeProgress() // Перед добавлением нового списка убираем progress bar, если он есть
        val startIndex = questions.size
        questions.addAll(newQuestions)
        notifyItemRangeInserted(startIndex, newQuestions.size)
        return true
    }

    /**
     * Always returns 0, the new item's position. An existing loader row stays last.
     */
    fun prependQuestion(newQuestion: Question): Int {
        questions.add(0, newQuestion)
        notifyItemInserted(0)
        return 0
    }

    /**
     * Clearing the flag together with the list also drops the placeholder, so no stale loader row
     * survives.
     */
    fun clearQuestions() {
        showProgress = false
        questions.clear()
        notifyDataSetChanged()
    }

    /**
     * This removes the last element on the assumption that it is the placeholder, which holds
     * because addProgress appends it and appendQuestions removes it before adding.
     */
    fun removeProgress() {
        if (showProgress) {
            showProgress = false
            val position = questions.size - 1
            if (position >= 0) {
                questions.removeAt(position)
                notifyItemRemoved(position)
                notifyItemRangeChanged(position, position)
            }
        }
    }

    override fun getItemCount() = questions.size
    /**
     * The loader row reports id -101.
     */
    override fun getItemId(position: Int) = questions[position].id.toLong()
    override fun getItemViewType(position: Int): Int {
        // 1 - progress item at the end of the list, 0 - question item
        return if (position == questions.size - 1 && showProgress) 1 else 0
    }

    fun isEmpty(): Boolean {
        return questions.isEmpty()
    }


    /**
     * Replaces everything, placeholder included, and redraws all rows without item animations.
     */
    fun setQuestions(newQuestions: List<Question>) {
        showProgress = false
        questions.clear()
        questions.addAll(newQuestions)
        notifyDataSetChanged()
    }

    fun setClickListener(listener: (Question) -> Unit) {
        this.questionClickListener = listener
    }

    /**
     * Repeated calls do nothing while the loader is already shown, so at most one placeholder
     * exists.
     */
    fun addProgress() {
        if (!showProgress) {
            showProgress = true
            val progressObj = Question()
            progressObj.id = -101
            questions.add(progressObj)
            notifyItemInserted(questions.size - 1)
        }
    }

    /**
     * A row whose visibilityStatus is "DELETED" is removed; any other status replaces the row in
     * place. It returns the position that was touched, or -1 when the id is not in the list, in
     * which case nothing changes.
     */
    fun updateQuestion(question: Question): Int {
        val position = indexOfQuestion(question)
        if (position != -1) {
            if (question.visibilityStatus == "DELETED") {
                questions.removeAt(position)
                notifyItemRemoved(position)
            } else {
                questions[position] = question
                notifyItemChanged(position)
            }
        }
        return position
    }

    /**
     * The holder type was chosen in onCreateViewHolder from getItemViewType, so a
     * ProgressViewHolder never reads the placeholder's question fields.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is QuestionViewHolder -> holder.bind(questions[position])
            is ProgressViewHolder -> holder.bind()
        }
    }

    /**
     * Any view type other than 1 gets the question layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> QuestionViewHolder(parent.inflate(R.layout.item_question))
            1 -> ProgressViewHolder(parent.inflate(R.layout.item_progress))
            else -> QuestionViewHolder(parent.inflate(R.layout.item_question))
        }
    }

    /**
     * Declared inner so that bind and the click handler can read the adapter's questions,
     * requestOptions and listener.
     */
    inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context
        fun bind(question: Question) {
            itemView.findViewById<TextView>(R.id.userName).text = question.userInfo.displayName
            val userLevel: TextView = itemView.findViewById(R.id.userLevel)
            // For example, level 5 shows as "5" followed by a space and the localised level
            // string.
            userLevel.text = String.format(Locale.getDefault(), "%d %s", question.userInfo.level, context.getString(R.string.level))
            itemView.findViewById<TextView>(R.id.userCity).text = question.userInfo.city
            itemView.findViewById<TextView>(R.id.questionTitle).text = question.title
            itemView.findViewById<TextView>(R.id.questionDesc).apply {
                text = this.parseHtmlContent(question.description).toString()
            }
            itemView.findViewById<TextView>(R.id.questionCommentsCount).text = question.commentsCount.toString()
            itemView.findViewById<TextView>(R.id.questionLikesCount).text = question.likes.count.toString()
            val taskInfo = question.taskInfo
            // The task block is shown only when taskInfo is present and is removed from the layout
            // otherwise.
            if (taskInfo != null) {
                itemView.findViewById<LinearLayout>(R.id.taskInfoContainer).visible()
                itemView.findViewById<TextView>(R.id.questionTaskTitle).text = taskInfo.title
                if (question.type == "TASK_QUESTION") {
                    itemView.findViewById<ImageView>(R.id.questionTypeIcon).setBackgroundResource(R.drawable.ic_task_practice)
                    itemView.findViewById<TextView>(R.id.questionType).text = context.getString(R.string.question_practice)
                }
            } else {
                itemView.findViewById<LinearLayout>(R.id.taskInfoContainer).gone()
            }
            val status = question.likes.status
            // Only the exact status "LIKE" gets the coloured icon; an empty or any other status
            // shows grey.
            if (status.isNotEmpty() && status == "LIKE") {
                itemView.findViewById<ImageView>(R.id.questionLikeIcon).setBackgroundResource(R.drawable.ic_like_color)
            } else {
                itemView.findViewById<ImageView>(R.id.questionLikeIcon).setBackgroundResource(R.drawable.ic_like_grey)
            }
            // The label is made visible on every bind because the fallback branch hides it for
            // unknown statuses, and a recycled view would otherwise stay hidden.
            itemView.findViewById<TextView>(R.id.questionStatus).apply {
                visible()
                val holderContext = this@QuestionViewHolder.context
                when (question.status) {
                    "SOLVED" -> {
                        text = holderContext.getString(R.string.question_status_solved)
                        setBackgroundResource(R.drawable.bg_question_status_solved)
                        setTextColor(ContextCompat.getColor(holderContext, R.color.white))
                    }
                    "ARCHIVE" -> {
                        text = holderContext.getString(R.string.question_status_archive)
                        setBackgroundResource(R.drawable.bg_question_status_archive)
                        setTextColor(ContextCompat.getColor(holderContext, R.color.greyDark))
                    }
                    "NEW" -> {
                        text = holderContext.getString(R.string.question_status_new)
                        setBackgroundResource(R.drawable.bg_question_status_new)
                        setTextColor(ContextCompat.getColor(holderContext, R.color.white))
                    }
                    "DUBLICATE" -> {
                        text = holderContext.getString(R.string.question_status_dublicate)
                        setBackgroundResource(R.drawable.bg_question_status_dublicate)
                        setTextColor(ContextCompat.getColor(holderContext, R.color.blueDark))
                    }
                    "ACTIVE" -> {
                        text = holderContext.getString(R.string.question_status_active)
                        setBackgroundResource(R.drawable.bg_question_status_active)
                        setTextColor(ContextCompat.getColor(holderContext, R.color.white))
                    }
                    else -> invisible()
                }
            }
            itemView.findViewById<ImageView>(R.id.userPicture).apply {
                // An empty URL hides the avatar but keeps its space, since invisible does not
                // collapse the view as gone does.
                if (question.userInfo.pictureUrl.isNotEmpty()) {
                    visible()
                    Glide.with(this@QuestionViewHolder.context)
                        .load(question.userInfo.pictureUrl)
                        .apply(requestOptions)
                        .into(this)
                } else {
                    invisible()
                }
            }
            // The position is read when the tap happens rather than at bind time, so taps after
            // inserts or removals reach the current item. NO_POSITION, which occurs while the row
            // is being removed or awaiting layout, is ignored.
            itemView.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    questionClickListener.invoke(questions[adapterPosition])
                }

            }
        }
    }

    inner class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nothing from the placeholder question is bound; the row only shows a spinner.
         */
        fun bind() {
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
            progressBar.isIndeterminate = true
        }
    }

}
