/*
 * Offers two ways to supply a picture: one button fires the confirm callback, and the other reads
 * a URL from the text field and passes it to the URL callback. Each path calls its callback before
 * dismissing, and the close button dismisses without calling either one.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R

class AddPictureDialog : DialogFragment() {

    /**
     * Called by the take-picture button and takes no arguments.
     */
    private var confirmListener: (() -> Unit)? = null
    /**
     * Receives the URL exactly as typed, with no check on its form.
     */
    private var urlListener: ((String) -> Unit)? = null

    private fun bindButtons() {
        requireView().findViewById<TextView>(R.id.closeBtn).setOnClickListener { dismiss() }
        requireView().findViewById<TextView>(R.id.takePicBtn).setOnClickListener {
            confirmListener?.invoke()
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.saveUrlPicBtn).setOnClickListener {
            val urlInput = requireView().findViewById<AppCompatEditText>(R.id.pictureUrlEditText)
            val url = urlInput.text.toString()

            // Empty URL input leaves the dialog open and calls nothing.
            if (url.isNotEmpty()) {
                urlListener?.invoke(url)
                // Dismissal follows the callback, so the listener runs while the dialog is still
                // shown.
                dismiss()
            }
        }
    }

    fun setUrlListener(action: (String) -> Unit) {
        this.urlListener = action
    }

    fun setConfirmListener(action: () -> Unit) {
        this.confirmListener = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return activity?.layoutInflater?.inflate(R.layout.dialog_add_picture, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindButtons()
    }

    companion object Factory {

        fun create() = AddPictureDialog()

    }

}
