/*
 * Shows a pending-purchase notice in a transparent, title-less dialog. Back press and outside
 * touches are disabled, so the user can close it only with its close image.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds

class BillingPendingDialog : DialogFragment() {

    companion object Factory {
        fun create(): BillingPendingDialog = BillingPendingDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogTransparentStyle)
        setCancelable(false)
    }

    /**
     * Inflated through the activity's inflater with no parent, so it yields null when the fragment
     * has no activity.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        activity?.layoutInflater?.inflate(R.layout.dialog_billing_purchase_pending, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(ViewIds.closeButton)
            .apply {
                this.setOnClickListener {
                    // Closing needs no result, because this dialog reports nothing to its caller.
                    this@BillingPendingDialog.dismiss()
                }
            }
    }
}
