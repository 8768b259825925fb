/*
 * Screen for writing a new forum question or editing an existing one, chosen by whether a
 * ForumQuestion arrived in the intent extras or the saved state. The formatting buttons and the
 * link and image dialogs all go through insertTag, which places string-resource markup into the
 * content field at the cursor. Send hands the title and content to the injected presenter, which
 * the activity attaches in onResume, and the presenter reports back through the
 * ForumQuestionAddEditView callbacks. A picked image is re-encoded as JPEG and uploaded through
 * the presenter. A successful save is announced by local broadcast before the screen closes.
 */
package ru.lanrafen.android.ui.forum.question.add

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.hitechrush.jaxarush.R
import com.theartofdev.edmodo.cropper.CropImage

import java.io.ByteArrayOutputStream

import kotlinx.android.synthetic.main.actvitiy_forum_question_add_edit.*

import org.koin.android.ext.android.inject

import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.dialog.AddPictureDialog
import ru.lanrafen.android.dialog.AddUrlDialog
import ru.lanrafen.android.domain.entity.forum.ForumQuestion
import ru.lanrafen.android.extensions2.getMimeType
import ru.lanrafen.android.extensions2.getNavigationBarHeight
import ru.lanrafen.android.extensions2.getStatusBarHeight
import ru.lanrafen.android.extensions2.isOrientationPortrait
import ru.lanrafen.android.extensions2.pixelsToDp
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.visible

class ForumQuestionAddEditActivity : BaseActivity(),
    ForumQuestionAddEditView {

    private val presenter: ForumQuestionAddEditPresenter by inject()

    private var question: ForumQuestion? = null
    /**
     * Last keyboard state seen by the layout listener, so the closing branch hides the panel once
     * rather than on every layout pass.
     */
    private var keyboardVisible: Boolean = false

    /**
     * With no saved state, the question comes from the launch intent, and its absence means add
     * mode. After recreation it comes from the bundle that viewState produced, and any dialogs the
     * fragment manager restored get their listeners back.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            val extras = intent.extras ?: return
            question = extras.getParcelable("extra.FORUM_QUESTION")
        } else {
            bindImageDialog()
            bindLinkDialog()
            question = savedInstanceState.getParcelable("extra.FORUM_QUESTION")
        }
    }

    /**
     * Saved under the same key that onViewStateRestored reads, so edit mode survives recreation. A
     * null question is stored as null and restores add mode.
     */
    override val viewState: Bundle
        get() {
            val bundle = Bundle()
            bundle.putParcelable("extra.FORUM_QUESTION", question)
            return bundle
        }

    override fun showTitleError() {
        getRootView()?.let { view ->
            val errorMessage = getString(R.string.error_question_empty_title)
            view.showErrorSnackbar(errorMessage)
        }
    }

    /**
     * Wraps the uploaded image key in the image-article markup and inserts it at the cursor like
     * any other tag.
     */
    override fun insertImageTag(imageKey: String) {
        val tag = getString(R.string.tag_image_article, imageKey, imageKey)
        insertTag(tag)
    }

    override fun showContentError() {
        getRootView()?.let { view ->
            val errorMessage = getString(R.string.error_question_empty_content)
            view.showErrorSnackbar(errorMessage)
        }
    }

    override fun getRootView(): View? = coordinatorLayout

    /**
     * The broadcast action tells receivers whether an existing question changed or a new one was
     * added. LocalBroadcastManager keeps the broadcast inside this app process.
     */
    override fun onQuestionSaved(question: ForumQuestion) {
        val intent = Intent()
        intent.action =
            if (isEditing()) "action.FORUM_QUESTION_CHANGED" else "action.FORUM_QUESTION_ADDED"
        intent.putExtra("extra.FORUM_QUESTION", question)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.actvitiy_forum_question_add_edit)

        setupToolbar(toolbar)
        updateToolbarTitle()

        setupEditorControls()
        setupSendButton()

        question?.let { fillForm(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The presenter is given this view on every resume so its callbacks reach the live
        // activity instance.
        presenter.setView(this)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 42 is the request code pickImage uses, so only results from the image chooser are
        // handled, and only when the user did not cancel.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            val imageUri = CropImage.getPickImageResultUri(this, data)
            // If no MIME type can be read for the URI, nothing is decoded or uploaded.
            getMimeType(imageUri)?.let { mime ->
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
                val arrayOutputStream = ByteArrayOutputStream()
                // The bitmap is re-encoded as JPEG at quality 100, and the bytes go to the
                // presenter together with the MIME type read from the source URI.
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    arrayOutputStream
                )
                presenter.uploadImage(arrayOutputStream.toByteArray(), mime)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Finds a restored link dialog by the class-name tag that showLinkDialog passes to show, and
     * reattaches the lambda, because the recreated dialog is a new instance without the old one's
     * listener. Returns quietly if no such dialog is open.
     */
    private fun bindLinkDialog() {
        val dialogAdd =
            supportFragmentManager.findFragmentByTag(AddUrlDialog::class.java.name)
                ?: return
        (dialogAdd as AddUrlDialog).setListener { url, title ->
            val tag = getString(R.string.tag_url, url, title)
            insertTag(tag)
        }
    }

    /**
     * Same restoration for the picture dialog: confirm opens the image picker, and a URL becomes
     * an image tag at the cursor.
     */
    private fun bindImageDialog() {
        val dialogAdd =
            supportFragmentManager.findFragmentByTag(AddPictureDialog::class.java.name)
                ?: return
        val addPictureDialog = dialogAdd as AddPictureDialog
        addPictureDialog.setConfirmListener {
            pickImage()
        }
        addPictureDialog.setUrlListener { url ->
            val tag = addPictureDialog.getString(R.string.tag_image_url, url, url)
            insertTag(tag)
        }
    }

    private fun showLinkDialog() {
        val tag = AddUrlDialog::class.java.name
        val dialog = AddUrlDialog.create()
        dialog.setListener { url, title ->
            val str = dialog.getString(R.string.tag_url, url, title)
            insertTag(str)
        }
        dialog.show(supportFragmentManager, tag)
    }

    private fun showImageDialog() {
        val tag = AddPictureDialog::class.java.name
        val addPictureDialog = AddPictureDialog.create()
        addPictureDialog.setConfirmListener {
            pickImage()
        }
        addPictureDialog.setUrlListener { url ->
            val str = addPictureDialog.getString(R.string.tag_image_url, url, url)
            insertTag(str)
        }
        addPictureDialog.show(supportFragmentManager, tag)
    }

    /**
     * Inserts at selectionStart without replacing any selected text. When the field has no text
     * object, nothing happens.
     */
    private fun insertTag(tag: String) {
        questionContent.text?.insert(questionContent.selectionStart, tag)
    }

    private fun setupEditorControls() {
        // Bar heights are read once here and reused on every layout pass rather than re-read.
        val statusBarHeight = getStatusBarHeight()
        val softButtonsBarSizePort = getNavigationBarHeight()
        // Runs on every global layout pass and infers the soft keyboard from how much of the
        // window the panel's root does not cover.
        keyboardPanelRootView.viewTreeObserver.addOnGlobalLayoutListener {
            // Example: a 2000px window, a 1100px panel root and a 60px status bar give 840px. In
            // portrait, a 120px navigation bar leaves 720px, which pixelsToDp converts for the
            // 120dp check.
            val heightDifference = keyboardPanelRootView.rootView.height -
                    keyboardPanelRootView.height -
                    statusBarHeight
            // Only portrait subtracts the navigation bar height.
            val actualKeyboardHeight =
                if (isOrientationPortrait()) heightDifference - softButtonsBarSizePort else heightDifference

            // A height difference above 120dp is taken as an open soft keyboard
            if (pixelsToDp(actualKeyboardHeight) > 120) {
                this@ForumQuestionAddEditActivity.keyboardVisible = true
                keyboardPanelRootView.visible()
            } else {
                // The panel is hidden only on the change from open to closed, not on every pass
                // while the keyboard stays closed.
                val keyboardVisible =
                    this@ForumQuestionAddEditActivity.keyboardVisible
                if (keyboardVisible) {
                    keyboardPanelRootView.invisible()
                    this@ForumQuestionAddEditActivity.keyboardVisible = false
                }
            }
        }

        ivBoldText.setOnClickListener { insertTag(getString(R.string.tag_bold)) }
        ivItalicText.setOnClickListener { insertTag(getString(R.string.tag_italic)) }
        ivUnderlinedText.setOnClickListener { insertTag(getString(R.string.tag_underlined)) }
        ivStrikethroughText.setOnClickListener { insertTag(getString(R.string.tag_strikethrough)) }
        ivLinkBtn.setOnClickListener { showLinkDialog() }
        ivImageBtn.setOnClickListener { showImageDialog() }
        ivCodeBtn.setOnClickListener { insertTag(getString(R.string.tag_code)) }
    }

    private fun setupSendButton() {
        tvSend.setOnClickListener {
            // In edit mode the update keeps the original id and sends the current field text.
            // Otherwise a new question is created from the same two fields.
            if (isEditing()) {
                question?.let { original ->
                    presenter.updateForumQuestion(
                        id = original.id,
                        title = questionTitle.text.toString(),
                        content = questionContent.text.toString()
                    )
                }
            } else {
                presenter.addForumQuestion(
                    title = questionTitle.text.toString(),
                    content = questionContent.text.toString()
                )
            }
        }
    }

    private fun fillForm(question: ForumQuestion) {
        questionTitle.setText(question.title)
        questionContent.setText(question.content)
    }

    /**
     * Edit mode is just the presence of a question from the intent or the saved state. The toolbar
     * title, the send action and the broadcast action all branch on it.
     */
    private fun isEditing() = question != null

    private fun updateToolbarTitle() {
        if (isEditing()) {
            toolbarTitle.text = getString(R.string.toolbar_edit_post)
        } else {
            toolbarTitle.text = getString(R.string.toolbar_new_post)
        }
    }

    /**
     * Opens the CropImage chooser with request code 42, which onActivityResult matches. If no app
     * can handle it, the exception is only printed and the user sees nothing.
     */
    private fun pickImage() {
        try {
            startActivityForResult(
                CropImage.getPickImageChooserIntent(
                    this,
                    "",
                    false,
                    true
                ), 42
            )
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }
    }
}
