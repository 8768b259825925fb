/*
 * Handles login by secret key. A button tap or keyboard Done submits the text to the presenter.
 * The presenter calls back for an empty key, a successful login and the end of authentication. The
 * fragment attaches in onResume but detaches only in onDestroy, so unlike the recovery screen it
 * still receives callbacks while paused. When authentication finishes, it asks the hosting
 * activity to hide its progress indicator.
 */
package ru.lanrafen.android.ui.auth.secret

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_login_by_secret_key.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.extensions2.addActionDoneListener
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.ui.auth.AuthActivity

class LoginBySecretKeyFragment : BaseFragment(), LoginBySecretKeyView {

    private val presenter: LoginBySecretKeyPresenter by inject()

    private fun setupSecretKeyInput() {
        loginButton.setOnClickListener {
            it.hideKeyboard()
            presenter.submitSecretKey(secretKeyEditText.text.toString())
        }

        secretKeyEditText.addActionDoneListener {
            presenter.submitSecretKey(secretKeyEditText.text.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing the container with attachToRoot false applies the layout's root parameters and
        // leaves attaching to the fragment manager.
        return inflater.inflate(R.layout.fragment_login_by_secret_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSecretKeyInput()
    }

    override fun showEmptyKeyError() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_empty_secret_key))
    }

    override fun onAuthFinished() {
        (activity as? AuthActivity)?.hideProgress()
    }

    override fun getAnchorView(): View? = rootLayout

    override fun onResume() {
        super.onResume()
        presenter.setView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the view here rather than in onPause means callbacks still arrive while the
        // fragment is paused or stopped.
        presenter.setView(null)
    }

    override fun onLoginSuccess() {
        // The presenter calls this right before onAuthFinished, so the login is logged before
        // progress is hidden.
        eventTracker.logLogin("secret")
    }

    companion object {
        fun newInstance(): Fragment = LoginBySecretKeyFragment()
    }
}
