/*
 * Shows an exit confirmation with two buttons: confirm runs the callback given to
 * setOnExitListener, and cancel closes the dialog.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds

class ExitDialog: DialogFragment() {

    private var onExit: (() -> Unit)? = null

    companion object {
        fun newInstance(): ExitDialog = ExitDialog()
    }

    fun setOnExitListener(l: () -> Unit) {
        onExit = l
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent from the activity's inflater; returns null if no activity is
        // attached.
        return activity?.layoutInflater?.inflate(R.layout.dialog_exit, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(ViewIds.exitConfirmTextView).setOnClickListener {
            // Confirm does not dismiss the dialog itself, and does nothing when no callback is
            // set.
            onExit?.invoke()
        }

        requireView().findViewById<TextView>(ViewIds.exitCancelTextView).setOnClickListener {
            dismiss()
        }
    }

}
