/*
 * Asks the user to confirm account deletion by typing a word, and runs a caller-supplied callback
 * only when the typed text matches. The style is set in onCreate, the window is sized in onStart
 * and the buttons are wired in onViewCreated. Without a callback set through setOnConfirmListener,
 * a correct confirmation just closes the dialog.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds

class DeleteAccountDialog : DialogFragment() {

    private var onConfirm: (() -> Unit)? = null

    companion object {
        fun newInstance() = DeleteAccountDialog()
    }

    fun setOnConfirmListener(l: () -> Unit) {
        onConfirm = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is built, which happens after onCreate, so it cannot
        // move to a later callback.
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates with no parent using the activity's inflater; with no attached activity this
        // returns null.
        return activity?.layoutInflater?.inflate(R.layout.dialog_delete_account, null)
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Makes the dialog window fill the screen in both directions.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
    }

    private fun setupButtons() {
        requireView().findViewById<TextView>(ViewIds.deleteCancelTextView).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(ViewIds.deleteConfirmTextView).setOnClickListener {
            val deleteAccount = requireView().findViewById<AppCompatEditText>(ViewIds.deleteWordEditText).text.toString()
            // The comparison is exact and case-sensitive: "delete" or " DELETE" leaves the dialog
            // open and calls nothing.
            if (deleteAccount.isNotEmpty() && deleteAccount == "DELETE") {
                onConfirm?.invoke()
                dismiss()
            }
        }
    }

}
