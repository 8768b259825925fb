/*
 * Screen for writing a new comment or editing an existing one in a discussion, with a formatting
 * panel that inserts markup tags at the cursor. It reads the comment and discussion id from intent
 * extras or saved state and passes the text to CommentAddPresenter on send. The presenter calls
 * back through CommentAddView to insert an uploaded image tag, show an error or finish with the
 * resulting comment. The presenter gets this view on each onResume and is released in onDestroy.
 * Link and image dialogs are shown under their class names so their listeners can be reattached
 * after recreation.
 */
package ru.lanrafen.android.ui.discussions.comments.add

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver

import com.hitechrush.jaxarush.R
import com.theartofdev.edmodo.cropper.CropImage

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.activity_comment_add.*

import org.koin.android.ext.android.inject

import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.dialog.AddPictureDialog
import ru.lanrafen.android.dialog.AddUrlDialog
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.extensions2.getMimeType
import ru.lanrafen.android.extensions2.getNavigationBarHeight
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.isOrientationPortrait
import ru.lanrafen.android.extensions2.pixelsToDp
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible

class CommentAddActivity: BaseActivity(), CommentAddView {

    private val presenter by inject<CommentAddPresenter>()
    /**
     * Holds the last keyboard state seen by the layout listener, so the panel is hidden only on a
     * shown-to-hidden change and not on every layout pass.
     */
    private var keyboardVisible = false
    /**
     * Non-null means edit mode: send then updates this comment's id instead of posting a new
     * comment.
     */
    private var comment: Comment? = null
    /**
     * Stays 0 if neither the intent nor the saved state supplies extra.DISCUSSION_ID, because
     * Bundle.getInt defaults to 0.
     */
    private var discussionId: Int = 0

    private fun insertText(tag: String) {
        // Inserts at the selection start without replacing any selected text; if the editor's text
        // is null, nothing is inserted.
        addCommentText.text?.insert(addCommentText.selectionStart, tag)
    }

    private fun hasComment(): Boolean {
        return comment != null
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_add)
        setupToolbar(toolbar)

        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)

        comment?.let {
            addCommentText.setText(it.message)
        }

        setupViews()
    }

    private fun setupViews() {
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()

        keyboardPanelRootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Height taken by the keyboard: the window's root height minus this panel's height
                // minus the status bar.
                val heightDifference = keyboardPanelRootView.rootView.height - keyboardPanelRootView.height - statusBarHeight
                // In portrait the navigation bar also takes height, so it is subtracted too. For
                // example, root 2000 px, panel 1100, status 60 and nav 120 give 720 px, which
                // pixelsToDp converts before the comparison with 120.
                val realHeightDifference = if (this@CommentAddActivity.isOrientationPortrait)
                    heightDifference - navigationBarHeight
                else
                    heightDifference

                val heightDiff = this@CommentAddActivity.pixelsToDp(realHeightDifference)

                // A difference above 120 dp means the soft keyboard is shown
                if (heightDiff > 120) {
                    keyboardVisible = true
                    keyboardPanelRootView.visible()
                } else if (keyboardVisible) {
                    keyboardPanelRootView.invisible()
                    keyboardVisible = false
                }
            }
        })

        imageViewBold.setOnClickListener { insertText(getString(R.string.tag_bold)) }
        imageViewItalic.setOnClickListener { insertText(getString(R.string.tag_italic)) }
        imageViewUnderlined.setOnClickListener { insertText(getString(R.string.tag_underlined)) }
        imageViewStrikethrough.setOnClickListener { insertText(getString(R.string.tag_strikethrough)) }
        imageViewLink.setOnClickListener { showLinkDialog() }
        imageViewImage.setOnClickListener { showImageDialog() }
        imageViewCode.setOnClickListener { insertText(getString(R.string.tag_code)) }
    }

    /**
     * Reattaches the URL listener to an AddUrlDialog that the fragment manager restored under its
     * class-name tag, since a recreated dialog instance has no listener set.
     */
    private fun bindLinkDialog() {
        supportFragmentManager
            .findFragmentByTag(AddUrlDialog::class.java.name)?.let {
                val urlDialog = it as AddUrlDialog
                urlDialog.setListener { url, text ->
                    insertText(getString(R.string.tag_url, url, text))
                }
            }
    }

    private fun bindImageDialog() {
        supportFragmentManager
            .findFragmentByTag(AddPictureDialog::class.java.name)?.let {
                val imageDialog = it as AddPictureDialog
                imageDialog.setConfirmListener {
                    startImagePicker()
                }
                imageDialog.setUrlListener {
                    // The URL fills both placeholders of the image-url tag; the string is resolved
                    // through the dialog's resources.
                    insertText(imageDialog.getString(R.string.tag_image_url, it, it))
                }
            }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // A fresh start reads the extras the caller passed; a recreation reads the same keys
        // written by viewState and rebinds any open dialogs.
        if (savedInstanceState == null) {
            intent.extras?.let {
                comment = it.getParcelable("extra.COMMENT")
                discussionId = it.getInt("extra.DISCUSSION_ID")
            }
        } else {
            bindImageDialog()
            bindLinkDialog()
            comment = savedInstanceState.getParcelable("extra.COMMENT")
            discussionId = savedInstanceState.getInt("extra.DISCUSSION_ID")
        }
    }

    /**
     * Uses the same keys as the intent extras, so onViewStateRestored reads either source the same
     * way; comment is written only when non-null, so edit mode comes back only if it was set.
     */
    override val viewState: Bundle get() = Bundle().apply {
        comment?.let { putParcelable("extra.COMMENT", it) }
        putInt("extra.DISCUSSION_ID", discussionId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_comment_send, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home acts as back, and send chooses update or new post by whether a comment was
        // supplied; every item, matched or not, is reported as handled.
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.send -> {
                if (hasComment())
                    presenter.sendUpdateMessage(discussionId, comment!!.id, addCommentText.text.toString())
                else
                    presenter.sendNewMessage(discussionId, addCommentText.text.toString())
            }
        }
        return true
    }

    override fun getRootView(): View? = layoutCommentAddRoot

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
    }

    /**
     * New and edited comments return the same way: RESULT_OK with the comment under extra.COMMENT.
     */
    override fun finishWithNewComment(comment: Comment) {
        setResult(Activity.RESULT_OK, Intent().apply { putExtra("extra.COMMENT", comment) })
        finish()
    }

    override fun finishWithEditedComment(comment: Comment) {
        setResult(Activity.RESULT_OK, Intent().apply { putExtra("extra.COMMENT", comment) })
        finish()
    }

    override fun insertImageTag(imageKey: String, imageExtension: String) {
        // The key fills the first, third and fourth placeholders and the extension fills the
        // second.
        insertText(getString(R.string.tag_image_comment, imageKey, imageExtension, imageKey, imageKey))
    }

    override fun showRequestLimitError() {
        getRootView()?.showErrorSnackbar(getString(R.string.error_request_limit_image))
    }

    override fun showEmptyReplyError() {
        getRootView()?.showErrorSnackbar(getString(R.string.empty_reply_message))
    }

    private fun startImagePicker() {
        // If no app can handle the chooser, the exception is only printed and nothing opens.
        try {
            // Request code 42 identifies the image picker result
            startActivityForResult(CropImage.getPickImageChooserIntent(this, "", false, true), 42)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with another request code or a cancel are ignored.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            val imageUri = CropImage.getPickImageResultUri(this, data)
            val mimeType = getMimeType(imageUri)

            // Images whose MIME type cannot be found are skipped with no message.
            if (mimeType != null) {
                val readBitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                val byteStream = ByteArrayOutputStream()
                // The picked image is re-encoded as JPEG at quality 100 before upload, while the
                // MIME type passed along is the one read from the source URI.
                readBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream)

                presenter.uploadImage(byteStream.toByteArray(), mimeType)
            }
        }
    }

    private fun showLinkDialog() {
        AddUrlDialog.create().apply {
            setListener { url, text ->
                insertText(getString(R.string.tag_url, url, text))
            }
        }.also {
            // This class-name tag is what bindLinkDialog looks up after recreation.
            it.show(supportFragmentManager, AddUrlDialog::class.java.name)
        }
    }

    private fun showImageDialog() {
        AddPictureDialog.create().apply {
            setConfirmListener { startImagePicker() }
            setUrlListener {
                insertText(getString(R.string.tag_image_url, it, it))
            }
        }.also {
            // This class-name tag is what bindImageDialog looks up after recreation.
            it.show(supportFragmentManager, AddPictureDialog::class.java.name)
        }
    }

}
