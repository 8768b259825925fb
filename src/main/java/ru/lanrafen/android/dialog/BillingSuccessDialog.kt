/*
 * Confirms a successful purchase in a transparent dialog that cannot be cancelled. Its single
 * continue button runs a caller-set action and then closes the dialog. The action lives only in
 * memory, so a recreated fragment starts again with the no-op default.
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

class BillingSuccessDialog
    : DialogFragment() {

    // Defaults to doing nothing, so pressing continue before setContinueAction only closes the
    // dialog.
    private var continueAction : () -> Unit = {}

    companion object Factory {
        fun create()
            : BillingSuccessDialog =
            BillingSuccessDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogTransparentStyle)
        setCancelable(false)
    }

    fun getContinueAction()
            : () -> Unit = continueAction

    fun setContinueAction(
        value: () -> Unit
    ) {
        continueAction = value
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        activity?.layoutInflater?.inflate(R.layout.dialog_billing_purchase_success, null)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.continueButton)
            .apply {
                this
                    .setOnClickListener {
                        // The action runs first and dismiss second. Since cancel is disabled in
                        // onCreate, this button is the only way to close.
                        this@BillingSuccessDialog.getContinueAction().invoke()
                        this@BillingSuccessDialog.dismiss()
                    }
            }
    }
}
