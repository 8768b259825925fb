/*
 * Hosts a group chat screen that shows one discussion's comments in three sorted tabs, a composer
 * with formatting shortcuts, and a bottom sheet of like and action buttons for a chosen comment.
 * The activity acts as the presenter's view: the presenter delivers the discussion, comments,
 * likes, counts and upload results through the overridden view methods, and the activity fans each
 * change out to every comments fragment in the pager. The selected comment is shared state:
 * showReply sets it, and the sheet's like, reply, edit and delete handlers read it. The discussion
 * field must be set by showDiscussion before the tabs, topic subscriptions, sending or comment
 * actions use its id.
 */
package ru.lanrafen.android.ui.chat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hitechrush.jaxarush.R
import com.theartofdev.edmodo.cropper.CropImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.android.synthetic.main.activity_chat.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.adapter.LikeAdapter
import ru.lanrafen.android.dialog.AddPictureDialog
import ru.lanrafen.android.dialog.AddUrlDialog
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.likes.Likes
import ru.lanrafen.android.core.getDefaultLikeItems
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.extensions2.getMimeType
import ru.lanrafen.android.extensions2.getNavigationBarHeight
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.isOrientationPortrait
import ru.lanrafen.android.extensions2.pixelsToDp
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.showSuccessSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.discussions.comments.CommentsFragment
import ru.lanrafen.android.ui.discussions.comments.CommentsHost
import ru.lanrafen.android.ui.discussions.comments.add.CommentAddActivity
import ru.lanrafen.android.ui.discussions.comments.reply.CommentReplyActivity
import ru.lanrafen.android.utils.glide.GlideOptions.getCircleCropOptions as circleCropOptions

class ChatActivity : BaseActivity(),
    ChatView, CommentsHost {

    /**
     * Read from the launching intent or saved state in onViewStateRestored, and written back to
     * saved state by viewState.
     */
    private lateinit var group: Group
    /**
     * Lateinit until the presenter calls showDiscussion; any handler that reads discussion.id
     * before then throws.
     */
    private lateinit var discussion: Discussion
    /**
     * Drives the likes and action sheet; collapseBottomSheet and showReply switch it only between
     * collapsed and expanded.
     */
    private lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Set by showReply and read by the like, reply, edit and delete handlers, so those act on the
     * last comment the user opened.
     */
    private var selectedComment: Comment? = null
    /**
     * Last count received from the presenter, returned to fragments through getTotalCount.
     */
    private var commentsCount: Int = 0
    /**
     * Index of the selected pager tab, kept in step by the page listener; showReply2 scrolls only
     * this tab.
     */
    private var currentItem: Int = 0
    /**
     * Lets the layout listener hide the formatting panel once when the keyboard closes, instead of
     * on every layout pass.
     */
    private var keyboardVisible: Boolean = false

    private val presenter by inject<ChatPresenter>()

    /**
     * Three topic strings, each formatted with the discussion id, that showDiscussion subscribes
     * to; discussion must already be set.
     */
    private fun topicMessages() =
        listOf(
            getString(R.string.topic_added, discussion.id),
            getString(R.string.topic_updated, discussion.id),
            getString(R.string.topic_deleted, discussion.id)
        )

    /**
     * Order must match the fragment order in setupTabs, because titles are paired by index.
     */
    private fun tabTitles() =
        arrayOf(
            getString(R.string.tab_comments_popular),
            getString(R.string.tab_comments_new),
            getString(R.string.tab_comments_old)
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        setupToolbar(toolbar)

        initBottomSheet()
        initLikesList()
        initFormattingPanel()
        // Only the toolbar title and avatar are bound here; tabs appear later, when the presenter
        // calls showDiscussion.
        bindGroup(group)
    }

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        // One-shot guard: the comment count is requested on the first resume while isReady is set,
        // then the flag is cleared so later resumes skip it.
        if (isReady) {
            isReady = false
            presenter.getChatDiscussionCommentsCount(group.id)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's own teardown runs before its disconnect.
        presenter.run {
            onDestroy()
            disconnect()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        when {
            savedInstanceState == null -> {
                // First launch: the group and tab index come from the intent extras.
                intent.extras?.let {
                    group = it.getParcelableNotNull("extra.GROUP")
                    currentItem = it.getInt("extra.CURRENT_ITEM")
                }
            }
            else -> {
                // After recreation, dialogs that the fragment manager restored get new listeners
                // that point at this activity instance.
                bindImageDialog()
                bindLinkDialog()

                group = savedInstanceState.getParcelableNotNull("extra.GROUP")
                currentItem = savedInstanceState.getInt("extra.CURRENT_ITEM")
            }
        }
    }

    /**
     * Only the group is saved here.
     */
    override val viewState get() = Bundle().apply {
        putParcelable("extra.GROUP", group)
    }

    override fun onBackPressed() {
        // Back first closes an expanded sheet and only leaves the screen when the sheet was not
        // expanded.
        if (!collapseBottomSheet()) {
            super.onBackPressed()
        }
    }

    /**
     * Inserts at the start of the current selection, so selected text is kept and the tag is
     * placed before it.
     */
    private fun insertText(tag: String) {
        addCommentText.text?.insert(
            addCommentText.selectionStart,
            tag
        )
    }

    /**
     * Sheet buttons for another user's comment: reply opens the reply screen with request code 20,
     * and complain only shows a confirmation snackbar.
     */
    private fun showReplyButtons() {
        actionButtonsContainer.run {
            // Clears earlier buttons so switching between comments never stacks both button sets.
            removeAllViews()
            visible()
        }

        layoutInflater.inflate(R.layout.layout_reply_complain_buttons, null, false).also { buttons ->
            buttons.findViewById<View>(R.id.replyButton).setOnClickListener {
                Intent(this@ChatActivity, CommentReplyActivity::class.java)
                    .run {
                        putExtra("extra.COMMENT", selectedComment)
                        putExtra("extra.DISCUSSION_ID", discussion.id)
                        startActivityForResult(this, 20, null)
                    }

                collapseBottomSheet()
            }

            buttons.findViewById<View>(R.id.complainButton).setOnClickListener {
                collapseBottomSheet()
                getRootView()?.showSuccessSnackbar(getString(R.string.sent_complain))
            }

            actionButtonsContainer.addView(buttons)
        }
    }

    /**
     * Sheet buttons for the user's own comment: edit opens the add screen with request code 40,
     * and delete asks the presenter directly.
     */
    private fun showOwnCommentButtons() {
        actionButtonsContainer.run {
            removeAllViews()
            visible()
        }

        layoutInflater.inflate(R.layout.layout_update_delete_buttons, null, false).also { buttons ->
            buttons.findViewById<View>(R.id.editButton).setOnClickListener {
                Intent(this@ChatActivity, CommentAddActivity::class.java)
                    .run {
                        putExtra("extra.COMMENT", selectedComment)
                        putExtra("extra.DISCUSSION_ID", discussion.id)
                        startActivityForResult(this, 40, null)
                    }

                collapseBottomSheet()
            }

            buttons.findViewById<View>(R.id.deleteButton).setOnClickListener {
                // Does nothing when no comment has been selected.
                selectedComment?.apply {
                    presenter.deleteComment(discussion.id, id)
                    collapseBottomSheet()
                }
            }

            actionButtonsContainer.addView(buttons)
        }
    }

    /**
     * Returns true only when it actually collapsed an expanded sheet, which is how onBackPressed
     * decides whether back was consumed.
     */
    private fun collapseBottomSheet() =
        when {
            sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                true
            }

            else -> false
        }

    private fun initBottomSheet() {
        sheetBehavior = BottomSheetBehavior.from(bottomSheetLikes)
    }

    private fun initFormattingPanel() {
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()

        // Shows the formatting panel only while the keyboard takes up the screen
        keyboardPanelRootView.run {
            viewTreeObserver.addOnGlobalLayoutListener {
                // Height the window lost to the keyboard: total root height minus this view's
                // height minus the status bar, e.g. 2000 − 1100 − 80 = 820 px.
                val diffRootHeight = keyboardPanelRootView.rootView.height - keyboardPanelRootView.height - statusBarHeight
                // In portrait the navigation bar is also subtracted (820 − 120 = 700 px); in
                // landscape the raw difference is kept.
                val availableHeight = diffRootHeight.takeIf { isOrientationPortrait() }
                    ?.minus(navigationBarHeight) ?: diffRootHeight

                when {
                    // Above the 120 threshold after conversion, the keyboard counts as open and
                    // the panel is shown on every layout pass.
                    pixelsToDp(availableHeight) > 120 -> {
                        keyboardVisible = true
                        panelHtmlTags.visible()
                    }

                    // Hides the panel only on the first pass after the keyboard closes.
                    keyboardVisible -> {
                        keyboardVisible = false
                        panelHtmlTags.gone()
                    }
                }
            }
        }

        buttonBold.setOnClickListener { insertText(getString(R.string.tag_bold)) }

        buttonItalic.setOnClickListener { insertText(getString(R.string.tag_italic)) }

        buttonUnderlined.setOnClickListener { insertText(getString(R.string.tag_underlined)) }

        buttonStrikethrough.setOnClickListener { insertText(getString(R.string.tag_strikethrough)) }

        buttonLink.setOnClickListener { showLinkDialog() }

        buttonImage.setOnClickListener { showImageDialog() }

        buttonCode.setOnClickListener { insertText(getString(R.string.tag_code)) }

        // Sends the raw field text, then hides the keyboard and clears the field whatever the
        // presenter does with it.
        buttonSend.setOnClickListener {
            presenter.sendNewComment(discussion.id, addCommentText.text.toString())
            it.hideKeyboard()
            addCommentText.setText("")
        }
    }

    private fun initLikesList() {
        LikeAdapter()
            .apply {
                addLikeItems(getDefaultLikeItems())

                // A tapped like item sends its status for the selected comment and collapses the
                // sheet without checking its current state.
                setListener {
                    selectedComment?.apply {
                        presenter.addDiscussionLikes(discussion.id, id, it.status)
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
            }.also {
                recyclerViewLikes.adapter = it
            }
    }

    private fun bindGroup(group: Group) {
        toolbarTitle.text = group.title

        Glide.with(this)
            .load(group.avatarUrl)
            .apply(circleCropOptions())
            .into(imageViewGroupAvatar)
    }

    /**
     * Builds three pages for the same discussion, sorted popular, newest first and oldest first,
     * matching tabTitles by index.
     */
    private fun setupTabs(discussion: Discussion) {
        tabsContainer.visible()

        arrayOf(
            CommentsFragment.newInstance(discussion.id, "POPULAR", 1),
            CommentsFragment.newInstance(discussion.id, "CREATED_TIME_DESC", 1),
            CommentsFragment.newInstance(discussion.id, "CREATED_TIME_ASC", 1)
        ).also { fragments ->
            viewPager.run {
                FragmentAdapter(supportFragmentManager)
                    .also { adapter ->
                        val titles = tabTitles()
                        fragments.indices.forEach { adapter.addTab(fragments[it] to titles[it]) }

                        // With three pages the limit keeps every fragment alive, so the broadcasts
                        // in showComment, removeComment and showLikes reach all tabs.
                        offscreenPageLimit = fragments.size
                        // Keeps the activity's index in step with user swipes.
                        addOnPageSelectedListener {
                            this@ChatActivity.currentItem = it
                        }
                        setAdapter(adapter)
                        // Both the activity field and the pager's own selection start on tab 1,
                        // the newest-first tab.
                        this@ChatActivity.currentItem = 1
                        currentItem = 1
                    }
                tabLayoutComments.setupWithViewPager(this)
            }
        }
    }

    /**
     * Request code 42 is handled in onActivityResult; if no app can pick an image, the exception
     * is only printed.
     */
    private fun openImageChooser() {
        try {
            startActivityForResult(
                CropImage.getPickImageChooserIntent(this, "", false, true),
                42
            )
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun showLinkDialog() {
        AddUrlDialog.create()
            .apply {
                setListener { url, name ->
                    insertText(getString(R.string.tag_url, url, name))
                }
            }
            .also {
                it.show(
                    supportFragmentManager,
                    AddUrlDialog::class.java.name
                )
            }
    }

    private fun showImageDialog() {
        AddPictureDialog.create().apply {
            setConfirmListener {
                openImageChooser()
            }
            // A pasted image URL is passed twice into the image tag string.
            setUrlListener {
                insertText(getString(R.string.tag_image_url, it, it))
            }

            show(
                supportFragmentManager,
                AddPictureDialog::class.java.name
            )
        }
    }

    /**
     * Reattaches the URL listener to a link dialog that survived recreation; it does nothing if no
     * such dialog is showing.
     */
    private fun bindLinkDialog() {
        supportFragmentManager.findFragmentByTag(AddUrlDialog::class.java.name)?.let {
            (it as AddUrlDialog).setListener { url, name ->
                insertText(getString(R.string.tag_url, url, name))
            }
        }
    }

    private fun bindImageDialog() {
        supportFragmentManager.findFragmentByTag(AddPictureDialog::class.java.name)?.let {
            (it as AddPictureDialog).run {
                setConfirmListener {
                    openImageChooser()
                }
                setUrlListener {
                    insertText(getString(R.string.tag_image_url, it, it))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                42 -> {
                    val uri = CropImage.getPickImageResultUri(this, data)

                    // The image is uploaded only when a MIME type can be found for the picked URI.
                    val mime = getMimeType(uri)
                    if (mime != null) {
                        MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
                            .also { bitmap ->
                                ByteArrayOutputStream()
                                    .also {
                                        // The bitmap is encoded as JPEG at quality 100, and those
                                        // bytes are sent with the MIME type found above.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                        presenter.uploadImage(it.toByteArray(), mime)
                                    }
                            }
                    }
                }

                // A reply from CommentReplyActivity scrolls the current tab to the returned
                // comment.
                20 -> {
                    data?.getParcelableExtra<Comment>("extra.COMMENT")?.let {
                        showReply2(it)
                    }
                }

                // An edit from CommentAddActivity updates that comment in every tab.
                40 -> {
                    data?.getParcelableExtra<Comment>("extra.COMMENT")?.let {
                        showUpdatedComment(it)
                    }
                }
            }
        }
    }

    /**
     * Stores the discussion first, because setupTabs and topicMessages both read its id.
     */
    override fun showDiscussion(discussion: Discussion) {
        this.discussion = discussion

        setupTabs(discussion)
        presenter.subscribeToTopics(topicMessages())
    }

    /**
     * Every tab receives the new comment so each sort order stays complete, then the total is
     * fetched again.
     */
    override fun showComment(comment: Comment) {
        viewPager.run {
            getFragmentPagerAdapter().fragments
                .forEach {
                    (it as CommentsFragment).addNewComment(comment)
                }
        }

        presenter.getCommentsCount(discussion.id)
    }

    /**
     * Editing leaves the count unchanged, so no count request follows.
     */
    override fun showUpdatedComment(comment: Comment) {
        viewPager.run {
            getFragmentPagerAdapter().fragments
                .forEach {
                    (it as CommentsFragment).updateComment(comment)
                }
        }
    }

    /**
     * Removes the comment from every tab and then refreshes the total.
     */
    override fun removeComment(commentId: Int) {
        viewPager.run {
            getFragmentPagerAdapter().fragments
                .forEach {
                    (it as CommentsFragment).removeComment(commentId)
                }
        }

        presenter.getCommentsCount(discussion.id)
    }

    /**
     * Inserts an image tag built from the uploaded key and extension into the composer at the
     * cursor.
     */
    override fun showUploadedImage(imageKey: String, imageExtension: String) {
        insertText(getString(R.string.tag_image_comment, imageKey, imageExtension, imageKey, imageKey))
    }

    /**
     * Remembers the comment, picks owner or non-owner buttons, and expands the sheet only when it
     * is fully collapsed.
     */
    override fun showReply(comment: Comment) {
        selectedComment = comment

        if (presenter.isCurrentUserComment(comment.owner.id)) {
            showOwnCommentButtons()
        } else {
            showReplyButtons()
        }

        if (sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Scrolls only the selected tab, then refreshes the count because a reply adds a comment.
     */
    override fun showReply2(comment: Comment) {
        viewPager.run {
            getFragmentPagerAdapter().getItem(currentItem)
                .let {
                    (it as CommentsFragment).scrollToComment(comment)
                }
        }

        presenter.getCommentsCount(discussion.id)
    }

    override fun showLikes(likes: Likes) {
        // The new likes are stored on the selected comment and sent to every tab; with no
        // selection nothing happens.
        selectedComment?.apply {
            this.likes = likes
        }?.also { newComment ->
            viewPager.run {
                getFragmentPagerAdapter().fragments
                    .forEach {
                        (it as CommentsFragment).updateLikes(newComment.id, likes)
                    }
            }
            collapseBottomSheet()
        }
    }

    override fun showCommentsCount(count: Int) {
        commentsCount = count
        // Formats with the default locale as count, a space, then the title string, e.g. 12 gives
        // "12 " followed by the title.
        chatCommentsCount.text = String.format(Locale.getDefault(), "%d %s", count, getString(R.string.chat_toolbar_title))
    }

    override fun showRequestLimitError() {
        getRootView()?.showErrorSnackbar(getString(R.string.error_request_limit_image))
    }

    override fun showEmptyMessageError() {
        getRootView()?.showErrorSnackbar(getString(R.string.empty_reply_message))
    }

    /**
     * The flag is not used; any refresh collapses the sheet.
     */
    override fun setRefreshing(show: Boolean) {
        collapseBottomSheet()
    }

    /**
     * The toolbar up arrow follows the same path as back, so it closes an expanded sheet first.
     */
    override fun onSupportNavigateUp() = true.also { onBackPressed() }

    override fun getRootView(): View? = coordinatorLayoutRoot

    /**
     * Lets hosted comment fragments read the last count received from the presenter.
     */
    override fun getTotalCount() = commentsCount
}
