/*
 * Shows posts in a RecyclerView with the same paging pattern as the notification list. A blank
 * Post appended by showProgress acts as a loading footer, which progressVisible flags and
 * ProgressViewHolder renders. appendPosts removes the footer and inserts the next page, while
 * setPosts replaces everything. PostViewHolder fills in the text, the like state, the group
 * headers and two Glide images for each post, and sets visibility in every branch so a recycled
 * row shows no stale container or picture. The lateinit click listener must be set through
 * setOnPostClickListener before rows are clicked.
 */
package ru.lanrafen.android.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.formatDateTime
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.inflate
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.utils.glide.GlideOptions

class PostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var posts: MutableList<Post> = mutableListOf()
    private var progressVisible = false
    /**
     * Both Glide option sets are built once per adapter and shared by every PostViewHolder instead
     * of being created on each bind.
     */
    private val postImageOptions = GlideOptions.getDiskCacheOptions()
    private val avatarOptions = GlideOptions.getCircleCropWithPlaceholder()

    private lateinit var listener: ((Post) -> Unit)


    // The last item is the loading footer while progress is shown
    override fun getItemViewType(position: Int): Int =
        when {
            // Example: with five posts and the footer shown, the size is 6 and only position 5 is
            // typed PROGRESS.
            position == posts.lastIndex && progressVisible -> PROGRESS
            else -> POST
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            POST -> PostViewHolder(parent.inflate(R.layout.item_post))
            PROGRESS -> ProgressViewHolder(parent.inflate(R.layout.item_progress))
            else -> PostViewHolder(parent.inflate(R.layout.item_post))
        }

    override fun getItemCount(): Int = posts.size

    override fun getItemId(position: Int): Long = posts[position].id.toLong()

    /**
     * Counts the footer placeholder too, so it returns false while progress is shown even when no
     * posts have loaded.
     */
    fun isEmpty() = posts.isEmpty()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is PostViewHolder -> holder.bind(posts[position])
            is ProgressViewHolder -> holder.bind()
        }
    }

    fun setOnPostClickListener(l: (Post) -> Unit) {
        listener = l
    }

    fun hideProgress() {
        if (progressVisible) {
            progressVisible = false
            val lastIndex = posts.lastIndex
            // The footer is expected to be last, and the guard avoids removeAt on an empty list.
            if (lastIndex >= 0) {
                posts.removeAt(lastIndex)
                notifyItemRemoved(lastIndex)
            }
        }
    }

    // Appends an empty placeholder item that is rendered as the progress footer
    fun showProgress() {
        if (!progressVisible) {
            progressVisible = true
            posts.add(Post())
            notifyItemInserted(posts.lastIndex)
        }
    }

    fun appendPosts(posts: List<Post>) {
        hideProgress()
        // Taken after hideProgress, so it excludes the footer: 10 posts plus the footer become 10,
        // and a page of 10 is announced as notifyItemRangeInserted(10, 10).
        val lastIndex = this.posts.size
        this.posts.addAll(posts)
        notifyItemRangeInserted(lastIndex, posts.size)
    }

    fun setPosts(posts: List<Post>) {
        // clear also removes the placeholder, and notifyDataSetChanged rebinds all rows.
        progressVisible = false
        this.posts.clear()
        this.posts.addAll(posts)
        notifyDataSetChanged()
    }

    inner class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val context = itemView.context

        fun bind(post: Post) {
            with(itemView) {
                findViewById<TextView>(ViewIds.postTitle).text = post.title
                findViewById<TextView>(ViewIds.postDesc).text = post.description
                findViewById<TextView>(ViewIds.postCommentsCount).text = post.commentsCount.toString()
                findViewById<TextView>(ViewIds.postLikesCount).text = post.likes.count.toString()
                // The local named originalGroupInfo holds post.groupInfo, which may be null. When
                // it is null or shares its id with post.originalGroupInfo, one header with the
                // original group title and the author name is used.
                val originalGroupInfo = post.groupInfo
                // A post shared from another group shows both the sharing and the original group
                if (originalGroupInfo == null || originalGroupInfo.id == post.originalGroupInfo.id) {
                    findViewById<LinearLayout>(ViewIds.groupInfoContainer).visible()
                    findViewById<LinearLayout>(ViewIds.shareGroupInfoContainer).gone()
                    findViewById<TextView>(ViewIds.groupTitle).text = post.originalGroupInfo.title
                    findViewById<TextView>(ViewIds.displayName).text = post.authorInfo.displayName
                } else {
                    // In this branch the local copy of post.groupInfo is smart-cast to non-null.
                    // groupInfoTitle gets its title, and groupInfoOriginalTitle gets
                    // post.originalGroupInfo's title.
                    findViewById<LinearLayout>(ViewIds.shareGroupInfoContainer).visible()
                    findViewById<LinearLayout>(ViewIds.groupInfoContainer).gone()
                    findViewById<TextView>(ViewIds.groupInfoTitle).text = originalGroupInfo.title
                    findViewById<TextView>(ViewIds.groupInfoOriginalTitle).text = post.originalGroupInfo.title
                }
                findViewById<TextView>(ViewIds.postCreatedTime).text = post.createdTime.formatDateTime()
                // Only the exact status LIKE gives the coloured icon, and any other or empty
                // status gives the grey one. The icon is set on every bind so recycled rows drop
                // the previous post's state.
                if (post.likes.status.isNotEmpty() && post.likes.status == "LIKE") {
                    findViewById<ImageView>(ViewIds.postLikeIcon).setBackgroundResource(R.drawable.ic_like_color)
                } else {
                    findViewById<ImageView>(ViewIds.postLikeIcon).setBackgroundResource(R.drawable.ic_like_grey)
                }
                // An empty URL hides the picture with invisible rather than gone, so it still
                // takes its space in the layout. A non-empty URL makes the view visible again
                // before Glide loads into it.
                post.pictureUrl.takeIf { it.isNotEmpty() }?.also {
                    findViewById<ImageView>(ViewIds.postPicture).visible()
                    Glide.with(context).load(it).apply(postImageOptions).into(findViewById<ImageView>(ViewIds.postPicture))
                } ?: findViewById<ImageView>(ViewIds.postPicture).invisible()

                // The author avatar follows the same empty-URL rule, using avatarOptions instead
                // of postImageOptions.
                post.authorInfo.pictureUrl.takeIf { it.isNotEmpty() }?.also {
                    findViewById<ImageView>(ViewIds.authorPicture).visible()
                    Glide.with(context).load(it).apply(avatarOptions).into(findViewById<ImageView>(ViewIds.authorPicture))
                } ?: findViewById<ImageView>(ViewIds.authorPicture).invisible()

                setOnClickListener {
                    val position: Int = adapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        // The post is read at the holder's current position when the click
                        // happens, and clicks on a holder with NO_POSITION are skipped.
                        listener(posts[position])
                    }
                }

            }
        }
    }


    inner class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            with(itemView) {
                (findViewById<ProgressBar>(ViewIds.progressBar)).isIndeterminate = true
            }
        }
    }

    companion object {
        private const val POST = 0
        private const val PROGRESS = 1
    }
}
