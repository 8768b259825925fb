/*
 * Shows a paged list of forum questions, with an optional loading row at the end. The loading row
 * is a blank ForumQuestion placeholder appended to the same list, and the showProgress flag marks
 * it, so getItemViewType, getItemCount and the binders treat the last slot specially only while
 * that flag is set. appendQuestions first drops the placeholder and then adds the new page after
 * it. updateQuestion finds an existing row by id and then either replaces it or removes it.
 * Clicking a row hands the question at its current adapter position to the listener set through
 * setClickListener.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import java.util.Locale
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.utils.glide.GlideOptions

class ForumAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val questions = mutableListOf<ForumQuestion>()
    private var showProgress: Boolean = false
    /**
     * Must be set before any question row is clicked, because reading an unset lateinit property
     * throws.
     */
    private lateinit var clickListener: (ForumQuestion) -> Unit
    /**
     * Built once and reused for every avatar load.
     */
    private val requestOptions = GlideOptions.getCircleCropWithPlaceholder()

    fun appendQuestions(forumQuestions: List<ForumQuestion>) {
        removeProgress()
        val start = questions.size
        questions.addAll(forumQuestions)
        notifyItemRangeInserted(start, forumQuestions.size)
    }

    /**
     * Linear scan that matches on id only and returns the first match, or NO_POSITION when none is
     * found.
     */
    private fun indexOf(question: ForumQuestion): Int {
        questions.forEachIndexed { i, item ->
            if (question.id == item.id) return i
        }
        return RecyclerView.NO_POSITION
    }

    /**
     * Inserts at the top, so the placeholder, if present, stays last, and the returned position is
     * always 0.
     */
    fun prependQuestion(forumQuestion: ForumQuestion): Int {
        questions.add(0, forumQuestion)
        notifyItemInserted(0)
        return 0
    }

    fun removeProgress() {
        if (showProgress) {
            showProgress = false
            // addProgress appends the placeholder and each insert before it keeps it last, so the
            // final index is the placeholder's position.
            val index = questions.size - 1
            if (index >= 0) {
                questions.removeAt(index)
                notifyItemRemoved(index)
                notifyItemRangeChanged(index, index)
            }
        }
    }

    fun isEmpty(): Boolean = questions.isEmpty()

    /**
     * Replacing the list also drops any placeholder, so the flag is reset to match.
     */
    fun setQuestions(forumQuestions: List<ForumQuestion>) {
        showProgress = false
        questions.clear()
        questions.addAll(forumQuestions)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = questions.size

    override fun getItemId(position: Int): Long = questions[position].id.toLong()

    /**
     * For example, with ten questions plus the placeholder the size is 11, so only position 10
     * gets type 1, and only while showProgress is true.
     */
    override fun getItemViewType(position: Int): Int =
            if (position == questions.size - 1 && showProgress) 1
            else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is QuestionViewHolder -> holder.bind(questions[position])
            is ProgressViewHolder -> holder.bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                0 -> QuestionViewHolder(parent.inflate(R.layout.item_forum_question))
                1 -> ProgressViewHolder(parent.inflate(R.layout.item_progress))
                else -> QuestionViewHolder(parent.inflate(R.layout.item_forum_question))
            }

    fun setClickListener(l: (ForumQuestion) -> Unit) {
        clickListener = l
    }

    fun addProgress() {
        if (!showProgress) {
            showProgress = true
            // The placeholder makes getItemCount include the loading row.
            questions.add(ForumQuestion())
            notifyItemInserted(questions.size - 1)
        }
    }

    fun updateQuestion(forumQuestion: ForumQuestion): Int {
        val i = indexOf(forumQuestion)
        if (i != RecyclerView.NO_POSITION) {
            // A question whose status is "DELETED" loses its row; any other status replaces the
            // row in place, and the returned index is the old position or NO_POSITION.
            if (forumQuestion.visibilityStatus == "DELETED") {
                questions.removeAt(i)
                notifyItemRemoved(i)
            } else {
                questions[i] = forumQuestion
                notifyItemChanged(i)
            }
        }
        return i
    }

    inner class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context = view.context

        fun bind(forumQuestion: ForumQuestion) {
            itemView.findViewById<TextView>(ViewIds.userName).text = forumQuestion.user.displayName
            itemView.findViewById<TextView>(ViewIds.userLevel).text =
                    String.format(Locale.getDefault(), "%d %s", forumQuestion.user.level,
                            context.getString(R.string.level))
            itemView.findViewById<TextView>(ViewIds.userCity).text = forumQuestion.user.city
            itemView.findViewById<TextView>(ViewIds.questionTitle).text = forumQuestion.title


            //for html
            itemView.findViewById<TextView>(ViewIds.questionDesc).text =
                    itemView.findViewById<TextView>(ViewIds.questionDesc).parseHtmlContent(forumQuestion.description).toString()


            itemView.findViewById<TextView>(ViewIds.questionCommentsCount).text = forumQuestion.commentsCount.toString()
            itemView.findViewById<TextView>(ViewIds.questionLikesCount).text = forumQuestion.likes.count.toString()
            // The icon is set on every bind so that a recycled row does not keep the previous
            // question's like state.
            if (forumQuestion.likes.status.isNotEmpty() && forumQuestion.likes.status == "LIKE") {
                itemView.findViewById<ImageView>(ViewIds.questionLikeIcon)
                        .setBackgroundResource(R.drawable.ic_like_color)
            } else itemView.findViewById<ImageView>(ViewIds.questionLikeIcon)
                    .setBackgroundResource(R.drawable.ic_like_grey)

            // Both branches are needed because a recycled row otherwise keeps what the previous
            // bind left on the picture view.
            forumQuestion.user.pictureUrl.let {
                if (it.isNotEmpty()) {
                    itemView.findViewById<ImageView>(ViewIds.userPicture).visible()
                    Glide.with(context)
                            .load(it)
                            .apply(requestOptions)
                            .into(itemView.findViewById<ImageView>(ViewIds.userPicture))
                } else {
                    itemView.findViewById<ImageView>(ViewIds.userPicture).invisible()
                }
            }
            itemView.setOnClickListener {
                adapterPosition.let { index ->
                    if (index != RecyclerView.NO_POSITION) {
                        // Reads the list at the current position instead of the bound object, so
                        // the listener gets whatever question sits there now, and clicks during a
                        // pending removal (NO_POSITION) are skipped.
                        clickListener.invoke(questions[index])
                    }
                }
            }
        }
    }

    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Reapplied on every bind, since this holder has no other state to set.
         */
        fun bind() = with(itemView.findViewById<ProgressBar>(ViewIds.progressBar)) {
            isIndeterminate = true
        }
    }
}
