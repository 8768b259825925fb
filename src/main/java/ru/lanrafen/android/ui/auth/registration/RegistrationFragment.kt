/*
 * Shows the registration form and hands its name, email and password to the presenter. A boolean
 * flag chooses between the quiz-flow sign-up and the plain email sign-up. The flag is read from
 * arguments on a fresh start, from saved state after that, and written back by getViewState. Each
 * resume attaches the fragment to the presenter, which calls back to show snackbar errors, log the
 * sign-up, hide the activity's progress or set up social buttons through AuthActivity.
 */
package ru.lanrafen.android.ui.auth.registration

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_registration.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo
import ru.lanrafen.android.ui.auth.AuthActivity

class RegistrationFragment : BaseFragment(), RegistrationView {
    /**
     * Koin resolves this lazily on first use, and onDestroy passes the fragment's end on to it.
     */
    private val presenter: RegistrationPresenter by inject()
    /**
     * This picks the quiz-flow registration and hides the sign-in link. It stays false unless
     * restoreViewState reads true.
     */
    private var isAfterStartQuiz: Boolean = false

    companion object {
        /**
         * The flag travels in arguments under the same key that restoreViewState and getViewState
         * use, so it survives recreation.
         */
        fun newInstance(isAfterStartQuiz: Boolean): Fragment {
            return RegistrationFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("extra.REGISTRATION_AFTER_START_QUIZ", isAfterStartQuiz)
                }
            }
        }
    }

    /**
     * Both paths send the raw field text unchanged, and the presenter validates it.
     */
    private fun submitRegistration() {
        if (isAfterStartQuiz) {
            presenter.registerAfterStartQuiz(
                name = nameEditText.text.toString(),
                email = emailEditText.text.toString(),
                password = passwordEditText.text.toString()
            )
        } else {
            presenter.registerByEmail(
                name = nameEditText.text.toString(),
                email = emailEditText.text.toString(),
                password = passwordEditText.text.toString()
            )
        }
    }

    private fun setupViews() {
        authHeaderTitle.text = getString(R.string.create_account)

        // The title string is parsed as HTML and given LinkMovementMethod, so links inside it
        // react to taps.
        textViewLicenseAgreement.apply {
            text = parseHtmlContent(getString(R.string.license_agreement_title))
            movementMethod = LinkMovementMethod.getInstance()
        }

        // The sign-in link is hidden in the quiz flow. Otherwise, tapping it pops the back stack
        // and leaves this screen.
        if (isAfterStartQuiz) {
            enterContainer.gone()
        } else {
            enterContainer.visible()
            enterTextView.setOnClickListener { fragmentManager?.popBackStack() }
        }

        // The tutorial-start event is logged before validation, so it fires on every tap,
        // including taps that end in a field error.
        registrationButton.setOnClickListener {
            it.hideKeyboard()
            eventTracker.logTutorialStart()
            submitRegistration()
        }
    }

    override fun getAnchorView(): View? {
        return rootLayout
    }

    /**
     * A null bundle means a fresh start, so the flag comes from the newInstance arguments;
     * otherwise the saved copy wins. A missing key reads as false either way, so a fragment built
     * without arguments uses the email path.
     */
    override fun restoreViewState(savedInstanceState: Bundle?) {
        when (savedInstanceState) {
            null -> arguments?.let {
                isAfterStartQuiz = it.getBoolean("extra.REGISTRATION_AFTER_START_QUIZ")
            }
            else -> {
                isAfterStartQuiz =
                    savedInstanceState.getBoolean("extra.REGISTRATION_AFTER_START_QUIZ")
            }
        }
    }

    override fun getViewState(): Bundle {
        return Bundle().apply {
            putBoolean("extra.REGISTRATION_AFTER_START_QUIZ", isAfterStartQuiz)
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_registration, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * The safe cast makes this do nothing when the host is not an AuthActivity.
     */
    override fun openNextScreen() {
        (activity as? AuthActivity)?.hideProgress()
    }

    override fun showEmptyNameError() {
        // The ?. skips the snackbar when getAnchorView returns null.
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_empty_name))
    }

    override fun showEmptyEmailError() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_empty_email))
    }

    override fun showInvalidEmailError() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_invalid_email))
    }

    /**
     * Both registration paths report the sign-up with the method name "email".
     */
    override fun logRegistrationEvent() {
        eventTracker.logSignUp("email")
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the presenter's callbacks reach this instance after
        // recreation.
        presenter.attachView(this)
        // Social networks are requested only once per ready state
        if (isReady) {
            isReady = false
            presenter.checkSocialNetworks()
        }
    }

    override fun showEmptyPasswordError() {
        getAnchorView()?.showErrorSnackbar(getString(R.string.error_empty_password))
    }

    /**
     * Each name in the general-info list enables its matching button through AuthActivity. Unknown
     * names are ignored, and a repeated name runs its setup again. For example, ["google",
     * "apple"] sets up only those two buttons.
     */
    override fun showSocialNetworks(generalInfo: AppGeneralInfo) {
        val authActivity = activity as AuthActivity
        generalInfo.application.accountsSocialNetworks.forEach {
            when (it) {
                "facebook" -> authActivity.setupFacebookSignIn(
                    facebookSignInButtonHidden,
                    facebookSignInButton
                )
                "google" -> authActivity.setupGoogleSignIn(googleSignInButton)
                "twitter" -> authActivity.setupTwitterSignIn(twitterSignInButton)
                "vkontakte" -> authActivity.setupVkSignIn(vkSignInButton)
                "apple" -> authActivity.setupAppleSignIn(appleSignInButton)
                "github" -> authActivity.setupGithubSignIn(githubSignInButton)
                "linkedin" -> authActivity.setupLinkedInSignIn(linkedInSignInButton)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }
}
