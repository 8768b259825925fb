/*
 * Shows top-level comments and their replies as one flat RecyclerView list, with an optional
 * loading row at the end. buildItems flattens each comment and its childrenComments into
 * RecyclerComment rows, placing the parent before or after its replies according to the numeric
 * order. Each public mutator edits items and then makes the matching notify call. The loading row
 * is a placeholder Comment at the end of items, and while hasProgress is set, getItemViewType
 * gives that row the progress layout. Tapping a like, dislike or likes icon stores the row's
 * comment in selectedComment and passes it to the listener; addChildComment later uses that stored
 * comment as the parent of a new reply.
 */
package ru.lanrafen.android.adapter

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import java.util.Locale
import kotlin.math.abs
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.formatDateTime
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.ui.webview.AppWebView
import ru.lanrafen.android.utils.glide.GlideOptions

/**
 * Uses view type 0 for comment rows and 1 for the trailing progress row; every row, including the
 * progress one, is stored in items.
 */
class CommentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set through setListener; because it is lateinit, a tap on a like or dislike icon before
     * setListener is called throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: (Comment) -> Unit
    /**
     * The last comment whose like, dislike or likes icon was tapped; addChildComment reads it as
     * the parent of the reply it inserts.
     */
    private var selectedComment: Comment? = null
    /**
     * Flattened rows in display order: top-level comments, their replies, and possibly a progress
     * placeholder as the last element.
     */
    private var items: ArrayList<RecyclerComment> = arrayListOf()
    /**
     * True exactly while the last element of items is the placeholder added by showProgress.
     */
    private var hasProgress = false
    private val requestOptions = GlideOptions.getCircleCropWithPlaceholder()

    /**
     * Binds one comment row, resetting every view it touches so a recycled holder does not keep
     * state from its previous comment.
     */
    inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context = view.context

        fun bindComment(position: Int) {
            val item = items[position]
            // The first row gets 16dp of top space and later rows get 4dp; replies are indented by
            // 24dp instead of 8dp, so a reply reads as nested under its parent.
            val marginTop = if (position == 0) context.dpToPixels(16f).toInt() else context.dpToPixels(4f).toInt()
            val marginStart = if (item.isChild) context.dpToPixels(24f).toInt() else context.dpToPixels(8f).toInt()
            val marginEnd = context.dpToPixels(8f).toInt()
            val marginBottom = context.dpToPixels(4f).toInt()

            (itemView.findViewById<LinearLayout>(ViewIds.rootLayout).layoutParams as RecyclerView.LayoutParams)
                .setMargins(marginStart, marginTop, marginEnd, marginBottom)

            val comment = item.comment
            if (comment.owner.pictureUrl.isNotEmpty()) {
                Glide.with(context)
                    .load(comment.owner.pictureUrl)
                    .apply(requestOptions)
                    .into(itemView.findViewById<ImageView>(ViewIds.userPhoto))
            } else {
                // Clearing cancels any Glide request still pending from this holder's previous
                // comment, so that late image cannot replace the default avatar set on the next
                // line.
                Glide.with(context).clear(itemView.findViewById<ImageView>(ViewIds.userPhoto))
                itemView.findViewById<ImageView>(ViewIds.userPhoto).setImageResource(R.drawable.ic_avatar)
            }
            itemView.findViewById<TextView>(ViewIds.userDisplayName).text = comment.owner.displayName
            itemView.findViewById<TextView>(ViewIds.commentTime).text = comment.time.formatDateTime()

            // WebView трюки, чтобы грамотно жило в RecyclerView
            val webView = itemView.findViewById<AppWebView>(ViewIds.webView)
            webView.loadContent(comment.message, true, true)
            var initialY = 0f
            var initialX = 0f
            // Compares the finger's movement since ACTION_DOWN. If it moved more vertically, the
            // parent may intercept and scroll the list. If it moved more horizontally (or
            // equally), the parent is told not to intercept, so the WebView keeps the gesture. For
            // example, down at (10,10) and move to (40,15) gives |diffY|=5 < |diffX|=30, so
            // interception is disallowed.
            webView.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = event.x
                        initialY = event.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val diffX = initialX - event.x
                        val diffY = initialY - event.y
                        if (abs(diffY) > abs(diffX)) {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                        } else {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                        }
                    }
                }
                // The event is forwarded to the WebView's own handler before the listener returns
                // true, so the WebView still scrolls and handles taps even though the listener
                // consumes the event.
                v.onTouchEvent(event)
                true
            }
            // With a city the line reads as level, the localized level label, a comma and the
            // city; without a city the comma and city are dropped.
            if (comment.owner.city.isNotEmpty()) {
                itemView.findViewById<TextView>(ViewIds.userLevelCity).text = String.format(
                    Locale.getDefault(),
                    "%d %s, %s",
                    comment.owner.level,
                    context.getString(R.string.level),
                    comment.owner.city
                )
            } else {
                itemView.findViewById<TextView>(ViewIds.userLevelCity).text = String.format(
                    Locale.getDefault(),
                    "%d %s",
                    comment.owner.level,
                    context.getString(R.string.level)
                )
            }
            val likeCount = comment.likes.count
            // Zero counts as non-negative, so only a count below zero gets the negative colour.
            if (likeCount >= 0) {
                itemView.findViewById<TextView>(ViewIds.likesCount).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.comment_like_count
                    )
                )
            } else {
                itemView.findViewById<TextView>(ViewIds.likesCount).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.comment_like_negative_count
                    )
                )
            }
            itemView.findViewById<TextView>(ViewIds.likesCount).text = likeCount.toString()
            // Every branch sets all four icons, so a recycled row never keeps an old highlight.
            // LIKE, ARTICLE, HOT, FAVORITE and FOLLOW show the like icon in colour, and the last
            // four also add a type badge. DISLIKE, FOUL, SPAM, TROLLING and ABUSE show the dislike
            // icon in colour, and the last four also add a badge. Any other status greys both
            // icons.
            when (comment.likes.status) {
                "LIKE" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_like)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(0)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_comment_dislike_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(0)
                }
                "DISLIKE" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_comment_like_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(0)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_dislike)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(0)
                }
                "ARTICLE" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_like)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(R.drawable.ic_article)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_comment_dislike_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(0)
                }
                "HOT" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_like)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(R.drawable.ic_hot)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_comment_dislike_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(0)
                }
                "FAVORITE" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_like)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(R.drawable.ic_favorite)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_comment_dislike_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(0)
                }
                "FOLLOW" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_like)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(R.drawable.ic_follow)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_comment_dislike_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(0)
                }
                "FOUL" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_comment_like_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(0)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_dislike)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(R.drawable.ic_foul)
                }
                "SPAM" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_comment_like_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(0)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_dislike)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(R.drawable.ic_spam)
                }
                "TROLLING" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_comment_like_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(0)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_dislike)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(R.drawable.ic_trolling)
                }
                "ABUSE" -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_comment_like_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(0)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_dislike)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(R.drawable.ic_abuse)
                }
                else -> {
                    itemView.findViewById<ImageView>(ViewIds.commentLike).setBackgroundResource(R.drawable.ic_comment_like_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentLikeType).setBackgroundResource(0)
                    itemView.findViewById<ImageView>(ViewIds.commentDislike).setBackgroundResource(R.drawable.ic_comment_dislike_grey)
                    itemView.findViewById<ImageView>(ViewIds.commentDislikeType).setBackgroundResource(0)
                }
            }
            // answer takes precedence over useful. When neither is set, the badge is made
            // invisible rather than gone, so its space in the layout is kept.
            if (comment.attributes.answer) {
                itemView.findViewById<TextView>(ViewIds.commentStatus).visible()
                itemView.findViewById<TextView>(ViewIds.commentStatus).setBackgroundResource(R.drawable.green_background)
                itemView.findViewById<TextView>(ViewIds.commentStatus).text = context.getString(R.string.answer)
            } else if (comment.attributes.useful) {
                itemView.findViewById<TextView>(ViewIds.commentStatus).visible()
                itemView.findViewById<TextView>(ViewIds.commentStatus).setBackgroundResource(R.drawable.blue_background)
                itemView.findViewById<TextView>(ViewIds.commentStatus).text = context.getString(R.string.useful)
            } else {
                itemView.findViewById<TextView>(ViewIds.commentStatus).invisible()
            }

            // Reads adapterPosition when the tap happens, not the position used at bind time,
            // because insertions and removals since binding may have shifted this row. NO_POSITION
            // is skipped because the row is then being removed or has not been laid out yet.
            itemView.findViewById<ImageView>(ViewIds.commentDislike).setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    selectedComment = items[position].comment
                    selectedComment?.let { listener.invoke(it) }
                }
            }
            itemView.findViewById<ImageView>(ViewIds.commentLike).setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    selectedComment = items[position].comment
                    selectedComment?.let { listener.invoke(it) }
                }
            }
            itemView.findViewById<ImageView>(ViewIds.likesIcon).setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    selectedComment = items[position].comment
                    selectedComment?.let { listener.invoke(it) }
                }
            }
        }
    }

    /**
     * Used only for the last row while hasProgress is true.
     */
    inner class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindProgress() {
            // Set on every bind so a reused progress view always shows the indeterminate
            // animation.
            itemView.findViewById<ProgressBar>(ViewIds.progressBar).isIndeterminate = true
        }
    }

    // order 2: parent before its children, order 1: children before the parent
    private fun buildItems(comments: List<Comment>, order: Int): ArrayList<RecyclerComment> {
        val recyclerComments = arrayListOf<RecyclerComment>()
        // A null childrenComments is treated as no replies. Only direct children are added, each
        // marked isChild so bindComment indents it.
        comments.forEach { comment ->
            if (order == 2) {
                recyclerComments.add(RecyclerComment(comment, false))
            }
            comment.childrenComments?.let { children ->
                children.forEach { child ->
                    recyclerComments.add(RecyclerComment(child, true))
                }
            }
            if (order == 1) {
                recyclerComments.add(RecyclerComment(comment, false))
            }
        }
        return recyclerComments
    }

    private fun indexOfComment(commentId: Int): Int {
        // Linear scan that returns the first row whose comment id matches, or -1 when there is
        // none.
        return items.indexOfFirst { commentId == it.comment.id }
    }

    fun addComments(comments: List<Comment>, order: Int) {
        // The progress row is removed first so the new comments are appended after the existing
        // comments rather than after the placeholder; size is read afterwards so the inserted
        // range starts at the right index.
        removeProgress()
        val size = items.size
        items.addAll(buildItems(comments, order))
        this@CommentAdapter.notifyItemRangeInserted(size, items.size - size)
    }

    fun insertComment(comment: Comment, order: String, limit: Int) {
        // Свежие коментарии проверить на дубли
        if (indexOfComment(comment.id) == -1) {
            // With "CREATED_TIME_DESC" the new comment goes to the top. Otherwise it is appended
            // just above any progress row, and only while that position is below limit. For
            // example, with limit 20 and 20 rows including the progress row, pos is 19 and the
            // comment is inserted; with 20 comment rows and no progress row, pos is 20 and nothing
            // is added.
            val index = if (order == "CREATED_TIME_DESC") {
                items.add(0, RecyclerComment(comment, false))
                0
            } else {
                val pos = if (hasProgress) items.size - 1 else items.size
                if (pos < limit) {
                    items.add(pos, RecyclerComment(comment, false))
                    pos
                } else {
                    -1
                }
            }
            if (index != -1) {
                this@CommentAdapter.notifyItemInserted(index)
            }
        }
    }

    /**
     * Returns the index where the reply was inserted, or -1 if the id is already listed or no
     * comment has been selected.
     */
    fun addChildComment(comment: Comment, order: Int): Int {
        // Свежие коментарии проверить на дубли
        if (indexOfComment(comment.id) == -1) {
            selectedComment?.let { parent ->
                val parentIndex = indexOfComment(parent.id)
                // Counted before the new reply is added to the parent's list on a later line, so
                // the count covers only the existing replies.
                val numChildren = parent.childrenComments?.size ?: 0
                // For order 1, replies come before the parent, so parent index 5 with 2 replies
                // gives 3 and the new reply becomes the first of the group. For order 2, replies
                // follow the parent, so parent index 3 with 2 replies gives 6, just after the last
                // reply.
                val index = when (order) {
                    1 -> {
                        parentIndex - numChildren
                    }
                    2 -> {
                        parentIndex + numChildren + 1
                    }
                    else -> {
                        0
                    }
                }
                items.add(index, RecyclerComment(comment, true))
                // Keeping the parent's childrenComments in step means a later reply computes its
                // index from the right count, and removeComment can find this reply's row.
                parent.childrenComments?.add(comment)
                this@CommentAdapter.notifyItemInserted(index)
                return index
            }
        }
        return -1
    }

    fun updateComment(comment: Comment) {
        val index = indexOfComment(comment.id)
        if (index != -1) {
            // Replaces the whole Comment in the row while keeping its isChild flag, so the
            // indentation stays the same.
            items[index].comment = comment
            this@CommentAdapter.notifyItemChanged(index)
        }
    }

    fun removeComment(commentId: Int) {
        val index = indexOfComment(commentId)
        if (index != -1) {
            val removed = items.removeAt(index)
            this@CommentAdapter.notifyItemRemoved(index)
            // A parentCommentId of 0 marks a top-level comment, so each of its replies' rows is
            // looked up by id and removed too. For a reply, only the parent's childrenComments
            // list is updated, so later addChildComment counts stay correct.
            if (removed.comment.parentCommentId == 0) {
                removed.comment.childrenComments?.forEach { childComment ->
                    val childIndex = indexOfComment(childComment.id)
                    items.removeAt(childIndex)
                    this@CommentAdapter.notifyItemRemoved(childIndex)
                }
            } else {
                // The parent's row is looked up after the reply's row has already been removed;
                // the lookup is by id, so the shift in indexes does not matter.
                val parent = items[indexOfComment(removed.comment.parentCommentId)].comment
                val children = parent.childrenComments
                if (children != null) {
                    val iterator = children.iterator()
                    while (iterator.hasNext()) {
                        if (iterator.next().id == commentId) {
                            iterator.remove()
                        }
                    }
                }
            }
        }
    }

    fun getLastComment(): Comment? {
        // While the progress row is shown, the last row is that placeholder, so its Comment is
        // returned.
        return if (items.isNotEmpty()) items[items.size - 1].comment else null
    }

    fun findPosition(id: Int): Int = indexOfComment(id)

    fun removeProgress() {
        if (hasProgress) {
            hasProgress = false
            // The placeholder is always the last element, because showProgress appends it and
            // every other insertion goes before it or at the top.
            val index = items.size - 1
            if (index >= 0) {
                items.removeAt(index)
                this@CommentAdapter.notifyItemRemoved(index)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Each row's id is its comment's id, so the progress row reports the id of its placeholder
     * Comment.
     */
    override fun getItemId(position: Int): Long = items[position].comment.id.toLong()

    /**
     * Type 1 is used only for the last position while hasProgress is true; every other row is a
     * comment row.
     */
    override fun getItemViewType(position: Int): Int = if (position == items.size - 1 && hasProgress) 1 else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentViewHolder) {
            holder.bindComment(position)
        } else if (holder is ProgressViewHolder) {
            holder.bindProgress()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> CommentViewHolder(parent.inflate2(R.layout.item_comment))
            1 -> ProgressViewHolder(parent.inflate2(R.layout.item_progress))
            else -> CommentViewHolder(parent.inflate2(R.layout.item_comment))
        }
    }

    fun isEmpty(): Boolean = items.isEmpty()

    fun setComments(comments: List<Comment>, order: Int) {
        // Discards every row, including any progress placeholder, before rebuilding from the given
        // comments.
        items.clear()
        items.addAll(buildItems(comments, order))
        this@CommentAdapter.notifyDataSetChanged()
    }

    fun setListener(l: (Comment) -> Unit) {
        listener = l
    }

    fun showProgress() {
        if (!hasProgress) {
            hasProgress = true
            // A default Comment fills the placeholder row so that items keeps a single element
            // type; its content is never bound, because that row uses the progress layout.
            items.add(RecyclerComment(Comment(), false))
            this@CommentAdapter.notifyItemInserted(items.size - 1)
        }
    }

    fun updateLikes(commentId: Int, likes: Likes) {
        val index = indexOfComment(commentId)
        if (index != -1) {
            // Changes the likes field on the row's existing Comment object instead of replacing
            // the Comment, and then rebinds the row.
            items[index].comment.likes = likes
            this@CommentAdapter.notifyItemChanged(index)
        }
    }

    /**
     * comment is a var so updateComment can swap it in place; isChild is fixed when the row is
     * built and controls the indentation.
     */
    data class RecyclerComment(
        var comment: Comment,
        val isChild: Boolean
    )
}
