/*
 * Shows bookmarked comments in a RecyclerView, with an optional spinner row at the end while more
 * items load. The spinner row is a blank BookmarkComment added to the end of the same comments
 * list, and isLoadingItemShown marks it. getItemViewType uses that flag to give the last position
 * view type 1, and onCreateViewHolder maps type 1 to the progress layout. Callers replace the list
 * with replaceComments, add pages with appendComments, and toggle the spinner with
 * showLoadingItem/removeLoadingItem. Clicking a comment row hands its BookmarkComment to the
 * listener.
 */
package ru.lanrafen.android.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.item_bookmark_comment.view.*
import kotlinx.android.synthetic.main.item_progress.view.*
import ru.lanrafen.android.extensions2.formatDateTime
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.domain.entity.bookmark.BookmarkComment
import ru.lanrafen.android.utils.glide.GlideOptions as GlideUtils

class BookmarkCommentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True only while the last element of comments is the placeholder row; getItemViewType and the
     * remove step both depend on it matching the list.
     */
    private var isLoadingItemShown = false
    /**
     * Built once and reused for every avatar load in CommentViewHolder.bind.
     */
    private val requestOptions: RequestOptions = GlideUtils.getCircleCropWithPlaceholder()

    /**
     * Must be set through setListener before any comment row is clicked, otherwise reading the
     * lateinit property throws.
     */
    private lateinit var listener: (BookmarkComment) -> Unit
    private val comments: ArrayList<BookmarkComment> = ArrayList()

    fun setListener(listener: (BookmarkComment) -> Unit) {
        this.listener = listener
    }

    fun isEmpty(): Boolean = comments.isEmpty()

    /**
     * Clearing the list also drops any placeholder row, so the flag is reset to keep it in step.
     */
    fun replaceComments(comments: List<BookmarkComment>) {
        isLoadingItemShown = false
        this.comments.clear()
        this.comments.addAll(comments)
        notifyDataSetChanged()
    }

    fun appendComments(comments: List<BookmarkComment>) {
        removeLoadingItem()
        // Measured after the placeholder is removed, so the new items start right after the real
        // comments: 10 rows with a spinner become 9, then 5 new items are announced as inserted at
        // positions 9 to 13.
        val oldSize = this.comments.size
        this.comments.addAll(comments)
        notifyItemRangeInserted(oldSize, comments.size)
    }

    /**
     * The flag check stops a second placeholder row from being added when this is called twice.
     */
    fun showLoadingItem() {
        if (!isLoadingItemShown) {
            this.isLoadingItemShown = true
            // An empty BookmarkComment stands for the spinner row; onBindViewHolder never reads
            // its fields because it gets a ProgressViewHolder.
            comments.add(BookmarkComment())
            notifyItemInserted(comments.size - 1)
        }
    }

    fun removeLoadingItem() {
        if (isLoadingItemShown) {
            this.isLoadingItemShown = false
            val lastIndex = comments.size - 1
            // Guards against an empty list, where lastIndex would be -1.
            if (lastIndex >= 0) {
                comments.removeAt(lastIndex)
                notifyItemRemoved(lastIndex)
                notifyItemRangeChanged(lastIndex, lastIndex)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position can be the spinner, and only while the flag is set; every other
        // row is a comment (type 0).
        return if (position == comments.size - 1 && isLoadingItemShown) {
            1
        } else {
            0
        }
    }

    override fun getItemCount(): Int = comments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> CommentViewHolder(parent.inflate2(R.layout.item_bookmark_comment))
            1 -> ProgressViewHolder(parent.inflate2(R.layout.item_progress))
            else -> CommentViewHolder(parent.inflate2(R.layout.item_bookmark_comment))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CommentViewHolder -> holder.bind(comments[position])
            is ProgressViewHolder -> holder.bind()
        }
    }

    inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val context: Context = view.context

        fun bind(comment: BookmarkComment) {
            itemView.userDisplayName.text = comment.owner.displayName
            itemView.commentTime.text = comment.time.formatDateTime()
            itemView.commentWebView.loadContent(comment.message)
            itemView.likesCount.text = comment.likes.count.toString()

            // заполняем карточку комментария
            var komment_to: String
            val downloaded_level: String = comment.owner.level.toString()
            val downloaded_city: String = comment.owner.city
            // Builds the link text from the comment_to string, a space and a string chosen by the
            // commented entity's type, then runs it through parseHtmlContent; types not listed use
            // to_unknown.
            itemView.discussionLink.text = itemView.discussionLink.parseHtmlContent(itemView.context.getString(R.string.comment_to) + " " +
                                                 when (comment.entityInfo.type) {
                                                     "POST" -> context.getString(R.string.to_post)
                                                     "QUESTION" -> context.getString(R.string.to_question)
                                                     "TASK" -> context.getString(R.string.to_task)
                                                     "APP" -> context.getString(R.string.to_app)
                                                     "GROUP" -> context.getString(R.string.to_group)
                                                     "QUIZ" -> context.getString(R.string.to_quiz)
                                                     "ARTICLE" -> context.getString(R.string.to_article)
                                                     "STORY" -> context.getString(R.string.to_story)
                                                     "QUEST" -> context.getString(R.string.to_quest)
                                                     "PROJECT" -> context.getString(R.string.to_project)
                                                     "USER" -> context.getString(R.string.to_user)
                                                     "LECTURE" -> context.getString(R.string.to_lecture)
                                                     "FORUM_QUESTION" -> context.getString(R.string.to_forum)
                                                     else -> context.getString(R.string.to_unknown)
                                                 })
            // With level 5 and an empty city this gives "5 " plus the level string; with a city it
            // adds ", " and the city after that.
            komment_to = if (downloaded_city.isEmpty()) {
                "$downloaded_level " + context.getString(R.string.level)
            } else {
                "$downloaded_level " + context.getString(R.string.level) + ", " + downloaded_city
            }

            itemView.userLevelCity.text = komment_to
            // загружаем фото комментатора
            Glide.with(context).load(comment.owner.pictureUrl).apply(requestOptions).into(itemView.userAvatar)
            // The position is read when the click happens, not when the row is bound, so inserts
            // and removals made later still give the right comment; NO_POSITION means the row is
            // leaving the list and the click is ignored.
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    listener.invoke(comments[position])
                }
            }
        }
    }

    /**
     * The row only holds a spinner, so binding just forces it into indeterminate mode.
     */
    class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind() {
            itemView.progressBar.isIndeterminate = true
        }
    }
}
