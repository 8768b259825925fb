/*
 * A full-screen-style subscription prompt that cannot be dismissed by back or outside touch, shown
 * at a fixed size that depends on the screen orientation. The size is applied in onStart, once the
 * dialog window exists. The subscribe button calls onCloseListener and then dismisses, while the
 * close icon dismisses without calling it.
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

class SubscriptionDialog : DialogFragment() {

    companion object {
        fun newInstance() = SubscriptionDialog()
    }

    /**
     * Starts as a no-op, so invoke needs no null check, and it is not restored after recreation.
     */
    var onCloseListener: (() -> Unit) = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogTransparentStyle)
        // With this set, only the two buttons can close the dialog.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return activity?.layoutInflater?.inflate(R.layout.dialog_subscription, null)
    }

    override fun onStart() {
        super.onStart()
        // Skipped entirely when the dialog or its window is null.
        dialog?.window?.apply {
            // Fixed dialog size, depending on the screen orientation
            val width: Int
            val height: Int
            val windowContext = context
            if (windowContext != null) {
                // Landscape uses 500 by 258 dp and portrait 312 by 410 dp, each converted to
                // pixels and truncated by toInt.
                if (windowContext.isOrientationLandscape()) {
                    width = windowContext.dpToPixels(500f).toInt()
                    height = windowContext.dpToPixels(258f).toInt()
                } else {
                    width = windowContext.dpToPixels(312f).toInt()
                    height = windowContext.dpToPixels(410f).toInt()
                }
            } else {
                height = 0
                width = 0
            }
            // Clears translucent-status mode on this dialog's window before the size and centring
            // are applied.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            setLayout(width, height)
            setGravity(Gravity.CENTER)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.subscribeButton).setOnClickListener {
            onCloseListener.invoke()
            dismiss()
        }
        requireView().findViewById<ImageView>(ViewIds.closeButton).setOnClickListener {
            dismiss()
        }

    }
}
