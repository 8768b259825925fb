/*
 * Handles the password-recovery screen. A button tap or the keyboard Done action sends the typed
 * email to the injected presenter. The presenter reports back through RecoveryView, which shows
 * snackbars or leaves the screen. The fragment is the presenter's view only between onResume and
 * onPause, so a result that arrives while the screen is paused finds no view and is not shown.
 * Listeners are wired in onViewCreated, once the synthetic view references can reach the inflated
 * layout.
 */
package ru.lanrafen.android.ui.auth.recovery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_recovery.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.extensions2.addActionDoneListener
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.showErrorSnackbar

class RecoveryFragment : BaseFragment(), RecoveryView {
    /**
     * Resolved through Koin on first access, which here is onResume's setView call.
     */
    private val presenter: RecoveryPresenter by inject()

    private fun setupRecoveryInput() {
        authHeaderTitle.text = getString(R.string.welcome_back)

        recoveryButton.setOnClickListener {
            // Only the button path hides the keyboard here; the Done path sends the text without
            // hiding it.
            it.hideKeyboard()
            presenter.sendRecoveryPassword(recoveryEditText.text.toString())
        }

        // Both paths pass the raw text untrimmed; the presenter's validator decides whether it
        // counts as empty.
        recoveryEditText.addActionDoneListener {
            presenter.sendRecoveryPassword(
                recoveryEditText.text.toString()
            )
        }
    }

    override fun getAnchorView(): View? =
        rootLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_recovery, null)
    }

    override fun showEmptyEmailError() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_empty_email))
    }

    override fun showInvalidEmailError() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_invalid_email))
    }

    override fun onResume() {
        super.onResume()
        // Attaching in onResume and detaching in onPause keeps the presenter from calling into a
        // fragment that is not in the foreground.
        presenter.setView(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.setView(null)
    }

    /**
     * The snackbar is shown on rootLayout before fragmentManager?.popBackStack() is called.
     */
    override fun onPasswordSent() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.password_sent))
        fragmentManager?.popBackStack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecoveryInput()
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs nothing from a Bundle.
         */
        fun newInstance(): Fragment = RecoveryFragment()
    }
}
