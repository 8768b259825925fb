/*
 * Shows a billing error message and a retry button in a dialog that back press and outside touches
 * cannot close. The message travels in the fragment arguments from create(). restoreState reads it
 * when the base class's onCreate runs, and saveState writes it back so it survives recreation. The
 * retry callback is held only in memory and defaults to doing nothing.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.getStringExt

class BillingErrorDialog
    : ViewStateDialog() {

    // Must be set by restoreState before onViewCreated or saveState reads it. create() supplies it
    // through the arguments.
    private lateinit var errorMessage : String
    private var retryAction : () -> Unit = {}

    companion object Factory {

        fun create(errorMessage: String)
                : BillingErrorDialog =
            BillingErrorDialog().apply {
                this@apply.arguments = Bundle().apply { this.putString("extra.BILLING_ERROR_MESSAGE", errorMessage) }
            }
    }

    override fun restoreState(
        savedInstanceState: Bundle?
    ) {
        // No saved state means a fresh start, so the message comes from the arguments. Otherwise
        // it comes from the bundle that saveState produced.
        when (savedInstanceState == null) {
            true -> {
                if (null != arguments)
                    errorMessage = requireArguments().getStringExt("extra.BILLING_ERROR_MESSAGE")
            }
            false -> errorMessage = savedInstanceState!!.getStringExt("extra.BILLING_ERROR_MESSAGE")
        }
    }

    override fun saveState(): Bundle? {
        return Bundle().apply {
            this.putString("extra.BILLING_ERROR_MESSAGE", errorMessage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogTransparentStyle)
        setCancelable(false)
    }

    fun getRetryAction()
        : () -> Unit = retryAction

    fun setRetryAction(value: () -> Unit) {
        retryAction = value
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        activity?.layoutInflater?.inflate(R.layout.dialog_billing_purchase_error, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(ViewIds.errorText)
            .apply {
                this.text = this@BillingErrorDialog.errorMessage
            }
        requireView().findViewById<TextView>(ViewIds.retryButton)
            .apply {
                this
                    .setOnClickListener {
                        // Runs the retry callback and then closes. With cancel disabled, this
                        // button is the only way out.
                        this@BillingErrorDialog.getRetryAction().invoke()
                        this@BillingErrorDialog.dismiss()
                    }
            }
    }
}
