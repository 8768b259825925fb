/*
 * Shows the comment being answered and lets the user write a reply with markup tags inserted at
 * the cursor. The comment and discussion id come from intent extras or saved state in
 * onViewStateRestored, and renderComment then draws them. Toolbar buttons, the link and picture
 * dialogs and uploaded images all add text through insertTag. The send item passes the text to the
 * presenter. While resumed, the presenter can call the CommentReplyView methods here to show an
 * error, insert an image tag or finish with the new comment.
 */
package ru.lanrafen.android.ui.discussions.comments.reply

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import com.theartofdev.edmodo.cropper.CropImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.dialog.AddPictureDialog
import ru.lanrafen.android.dialog.AddUrlDialog
import ru.lanrafen.android.domain.entity.comments.Comment
import ru.lanrafen.android.extensions2.formatDateTime
import ru.lanrafen.android.extensions2.getMimeType
import ru.lanrafen.android.extensions2.getNavigationBarHeight
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.isOrientationPortrait
import ru.lanrafen.android.extensions2.pixelsToDp
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.webview.AppWebView
import ru.lanrafen.android.utils.glide.GlideOptions.getCircleCropWithPlaceholder

class CommentReplyActivity : BaseActivity(), CommentReplyView {

    companion object {
        /**
         * Identifies the picker's answer in onActivityResult; any other request code is ignored
         * there.
         */
        private const val REQUEST_CODE_IMAGE_CHOOSER = 42
        /**
         * One key serves the launch extras, the saved view state and the result intent.
         */
        private const val EXTRA_COMMENT = "extra.COMMENT"
        private const val EXTRA_DISCUSSION_ID = "extra.DISCUSSION_ID"
    }

    private val presenter by inject<CommentReplyPresenter>()
    /**
     * Remembers the last keyboard judgement so the panel is hidden only on a shown-to-hidden
     * change, not on every layout pass.
     */
    private var keyboardVisible: Boolean = false
    private lateinit var comment: Comment
    /**
     * Stays 0 when the launch extras carry no discussion id, because Bundle.getInt returns 0 for a
     * missing key.
     */
    private var discussionId: Int = 0

    // Inserts the tag at the current cursor position of the reply text.
    private fun insertTag(tagString: String) {
        // The tag goes in at selectionStart, so any selected text is kept and the tag lands before
        // it; a null Editable makes this a no-op.
        findViewById<AppCompatEditText>(R.id.replyText).text?.insert(findViewById<AppCompatEditText>(R.id.replyText).selectionStart, tagString)
    }

    private fun startImagePicker() {
        val chooserIntent: Intent

        try {
            // The two flags choose which sources the chooser offers; the result comes back through
            // onActivityResult with REQUEST_CODE_IMAGE_CHOOSER.
            chooserIntent = CropImage.getPickImageChooserIntent(
                this,
                "",
                false,
                true)

            startActivityForResult(
                chooserIntent,
                REQUEST_CODE_IMAGE_CHOOSER)
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the chooser, the error is only logged and the reply text stays
            // as it was.
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_comment_reply)

        setupToolbar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            // The close icon replaces the up arrow, and onOptionsItemSelected treats its press as
            // back.
            setHomeAsUpIndicator(R.drawable.ic_close)
        }

        // comment is lateinit, so it must have been assigned in onViewStateRestored before this
        // runs.
        renderComment()
        setupInputListeners()
    }

    /**
     * A comment whose parentCommentId is 0 gets the reply under its own id. Otherwise the reply
     * goes under that same parent. For example, comment 7 with parent 0 sends 7, and comment 9
     * with parent 7 also sends 7.
     */
    private fun submitReply() = with(comment) {
        if (parentCommentId == 0) {
            presenter.sendReplyMessage(discussionId, id, owner.id, findViewById<AppCompatEditText>(R.id.replyText).text.toString())
        } else {
            presenter.sendReplyMessage(discussionId, parentCommentId, owner.id, findViewById<AppCompatEditText>(R.id.replyText).text.toString())
        }
    }

    /**
     * A dialog restored by the fragment manager has no listener from this activity instance, so it
     * is found by the tag showLinkDialog used and given one again.
     */
    private fun bindLinkDialogCallback() {
        val dialog = supportFragmentManager.findFragmentByTag(AddUrlDialog::class.java.name)

        if (dialog == null) return

        with(dialog as AddUrlDialog) {
            setListener { url, name ->
                insertTag(this@CommentReplyActivity.getString(R.string.tag_url, url, name))
            }
        }
    }

    /**
     * Same rebinding as for the link dialog, covering both the picker button and the URL entry of
     * a restored picture dialog.
     */
    private fun bindImageDialogCallbacks() {
        val dialog = supportFragmentManager.findFragmentByTag(AddPictureDialog::class.java.name)

        if (dialog == null) return
        with(dialog as AddPictureDialog) {
            // The dialog's take-picture button launches the device image picker.
            setConfirmListener {
                startImagePicker()
            }
            setUrlListener { url ->
                insertTag(getString(R.string.tag_image_url, url, url))
            }
        }
    }

    private fun renderComment() = with(comment) {
        // The avatar is loaded only for a non-empty URL; otherwise the ImageView keeps whatever
        // the layout gives it.
        if (owner.pictureUrl.isNotEmpty()) {
            Glide.with(this@CommentReplyActivity)
                .load(owner.pictureUrl)
                .apply(getCircleCropWithPlaceholder())
                .into(findViewById<ImageView>(R.id.userAvatar))
        }
        findViewById<TextView>(R.id.userDisplayName).text = owner.displayName
        // With level 3 and a city set, this gives "3 <level word>, <city>"; without a city the
        // part after the comma is left out.
        val levelString = if (owner.city.isNotEmpty()) {
            String.format(Locale.getDefault(), "%d %s, %s", owner.level, getString(R.string.level), owner.city)
        } else {
            String.format(Locale.getDefault(), "%d %s", owner.level, getString(R.string.level))
        }
        findViewById<TextView>(R.id.userLevelCity).text = levelString
        findViewById<TextView>(R.id.commentTime).text = time.formatDateTime()
        findViewById<AppWebView>(R.id.commentMessage).loadContent(message, true)
    }

    private fun setupInputListeners() = with(this) {
        val statusBarHeight = getStatusBarHeight()
        val navigationBarHeight = getNavigationBarHeight()
        // Runs on every layout pass. It estimates the keyboard height as the root height minus the
        // panel height minus the status bar, and in portrait also minus the navigation bar. For
        // example, 1920 − 1000 − 60 − 120 gives 740 px, which pixelsToDp converts before the 120
        // dp test.
        findViewById<RelativeLayout>(R.id.keyboardPanelRootView).viewTreeObserver.addOnGlobalLayoutListener {
            val rect = findViewById<RelativeLayout>(R.id.keyboardPanelRootView).rootView.height - findViewById<RelativeLayout>(R.id.keyboardPanelRootView).height - statusBarHeight
            val heightDiff = if (isOrientationPortrait) {
                rect - navigationBarHeight
            } else {
                rect
            }
            val dpHeightDiff = pixelsToDp(heightDiff)

            // A height difference above 120 dp means the soft keyboard is shown.
            if (dpHeightDiff > 120) {
                keyboardVisible = true
                findViewById<RelativeLayout>(R.id.keyboardPanelRootView).visible()
            } else if (keyboardVisible) {
                findViewById<RelativeLayout>(R.id.keyboardPanelRootView).invisible()
                keyboardVisible = false
            }
        }

        findViewById<ImageView>(R.id.buttonBold).setOnClickListener {
            insertTag(getString(R.string.tag_bold))
        }
        findViewById<ImageView>(R.id.buttonItalic).setOnClickListener {
            insertTag(getString(R.string.tag_italic))
        }
        findViewById<ImageView>(R.id.buttonUnderlined).setOnClickListener {
            insertTag(getString(R.string.tag_underlined))
        }
        findViewById<ImageView>(R.id.buttonStrikethrough).setOnClickListener {
            insertTag(getString(R.string.tag_strikethrough))
        }
        findViewById<ImageView>(R.id.buttonUrl).setOnClickListener {
            showLinkDialog()
        }
        findViewById<ImageView>(R.id.buttonImage).setOnClickListener {
            showImageDialog()
        }
        findViewById<ImageView>(R.id.buttonCode).setOnClickListener {
            insertTag(getString(R.string.tag_code))
        }
    }

    /**
     * The class name is used as the fragment tag so bindLinkDialogCallback can find this dialog
     * after a restore.
     */
    private fun showLinkDialog() {
        val dialog = AddUrlDialog.create()

        with(dialog) {
            setListener { url, name -> insertTag(getString(R.string.tag_url, url, name)) }
            show(supportFragmentManager, AddUrlDialog::class.java.name)
        }
    }

    /**
     * Tagged with the class name for bindImageDialogCallbacks; the picker button and URL entry
     * behave as in the restored case.
     */
    private fun showImageDialog() {
        val dialog = AddPictureDialog.create()

        with(dialog) {
            setConfirmListener {
                startImagePicker()
            }
            setUrlListener { url ->
                insertTag(getString(R.string.tag_image_url, url, url))
            }
            show(supportFragmentManager, AddPictureDialog::class.java.name)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // On a fresh start the launching intent must carry EXTRA_COMMENT; with null extras,
        // comment stays unassigned.
        if (savedInstanceState == null) {
            with(intent.extras) {
                this?.let { bundle ->
                    comment = bundle.getParcelableNotNull(EXTRA_COMMENT) as Comment
                    discussionId = bundle.getInt(EXTRA_DISCUSSION_ID)
                }
            }
        } else {
            // Dialog listeners are rebound before the state is read; they only call insertTag and
            // startImagePicker, so they do not need comment.
            bindImageDialogCallbacks()
            bindLinkDialogCallback()
            comment = savedInstanceState.getParcelableNotNull(EXTRA_COMMENT) as Comment
            discussionId = savedInstanceState.getInt(EXTRA_DISCUSSION_ID)
        }
    }

    /**
     * Writes the same two keys that the restore branch of onViewStateRestored reads back.
     */
    override val viewState: Bundle get() {
        return with(Bundle()) {
            putParcelable(EXTRA_COMMENT, comment)
            putInt(EXTRA_DISCUSSION_ID, discussionId)
            this
        }
    }

    override fun getRootView(): View? = findViewById<CoordinatorLayout>(R.id.rootLayout)

    override fun showEmptyReplyError() {
        getRootView()?.let { view -> view.showErrorSnackbar(getString(R.string.empty_reply_message)) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_comment_send, menu)

        return true
    }

    override fun insertImageTag(imageKey: String, imageExtension: String) {
        // The format string receives the key, the extension, then the key twice more, in that
        // order.
        insertTag(getString(R.string.tag_image_comment, imageKey, imageExtension, imageKey, imageKey))
    }

    override fun finishWithComment(comment: Comment) {
        // The caller gets the new comment under EXTRA_COMMENT with RESULT_OK.
        setResult(RESULT_OK, Intent().apply {
            putExtra(EXTRA_COMMENT, comment)
        })
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful picker results are handled, and an image whose MIME type cannot be found
        // is dropped.
        if (requestCode == REQUEST_CODE_IMAGE_CHOOSER && resultCode == RESULT_OK) {
            val imageUri = CropImage.getPickImageResultUri(this, data)
            val mimeType = getMimeType(imageUri)
            if (mimeType != null) {
                // Every picked image is decoded and re-encoded as JPEG at quality 100. The MIME
                // type sent with the bytes is the one found for the source URI.
                val bmp = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                val stream = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                presenter.uploadImage(stream.toByteArray(), mimeType)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the presenter only on destroy keeps the view attached while paused. attachView
        // runs on every resume, so repeated attaches must be tolerated.
        presenter.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        presenter.attachView(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.send -> submitReply()
        }

        // Returns true for every item, including ones neither branch handles.
        return true
    }
}
