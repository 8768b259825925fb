/*
 * Shows a fixed-size dialog that cannot be cancelled and has an action button and a close button.
 * The action button runs the caller-supplied onAction and then dismisses; the close button only
 * dismisses. The window is sized in onStart by the current orientation.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.isOrientationLandscape

class ActionDialog : DialogFragment() {

    /**
     * Runs when the action button is clicked, just before dismissal. It defaults to a no-op, so a
     * click with nothing assigned only closes the dialog. It is kept only in memory, not in
     * arguments, so a recreated instance starts with the no-op again.
     */
    var onAction: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragmentDialogTransparentStyle)
        // Turns off back-press and outside-touch dismissal, so only the two buttons close the
        // dialog.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return activity?.layoutInflater?.inflate(R.layout.dialog_no_dark_matter, null)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            val dialogWidth: Int
            val dialogHeight: Int
            // Size follows orientation: 500x258 dp in landscape and 312x354 dp in portrait, turned
            // into pixels by dpToPixels. With no context, both sides fall back to 0.
            if (context != null) {
                if (context.isOrientationLandscape()) {
                    dialogWidth = context.dpToPixels(500F).toInt()
                    dialogHeight = context.dpToPixels(258F).toInt()
                } else {
                    dialogWidth = context.dpToPixels(312F).toInt()
                    dialogHeight = context.dpToPixels(354F).toInt()
                }
            } else {
                dialogWidth = 0
                dialogHeight = 0
            }
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            setLayout(dialogWidth, dialogHeight)
            // Keeps the fixed-size window centred on the screen.
            setGravity(Gravity.CENTER)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ViewIds.dialogNoDarkMatterAction).setOnClickListener {
            // The callback runs before dismiss, so it is invoked while the dialog is still
            // showing.
            onAction()
            dismiss()
        }
        view.findViewById<ImageView>(ViewIds.dialogNoDarkMatterClose).setOnClickListener {
            dismiss()
        }
    }

    companion object Factory {
        fun newInstance(): ActionDialog {
            return ActionDialog()
        }
    }
}
