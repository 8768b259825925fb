/*
 * Runs the sign-in screen: a two-page pager for email or secret-key login, plus social sign-in
 * buttons that are wired only for networks named in the app's general info. onCreate builds the
 * header and pager, and onResume attaches this view to the presenter and, while isReady is set,
 * asks it to check account social networks. A button click stores the chosen network in
 * networkType and starts that provider's flow. onActivityResult routes the returned result by that
 * stored value, and any provider token ends in signInWithProvider. registrationAfterQuiz comes
 * from the launching intent or saved state and switches the screen between attaching a network and
 * signing in.
 */
package ru.lanrafen.android.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.OAuthCredential
import com.hitechrush.jaxarush.R
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError
import kotlinx.android.synthetic.main.activity_auth.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.domain.entity.auth.AppGeneralInfo
import ru.lanrafen.android.domain.entity.auth.SocialNetworkProfile
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.ui.auth.email.LoginByEmailFragment
import ru.lanrafen.android.ui.auth.secret.LoginBySecretKeyFragment
import ru.lanrafen.android.ui.auth.registration.RegistrationFragment
import ru.lanrafen.android.ui.auth.social.SocialAuthActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.quizzes.start.QuizStartActivity

/**
 * Implements AuthView, so the presenter drives it through showGeneralInfo, showError, showSignIn,
 * showSignUp and hideProgress.
 */
class AuthActivity : BaseActivity(), AuthView {

    // Tells SocialAuthActivity whether the network is attached to the account or used to sign in
    private val socialType: String
        get() = if (registrationAfterQuiz) {
            "ATTACH_SOCIAL_TYPE"
        } else {
            "AUTH_SOCIAL_TYPE"
        }

    /**
     * Injected lazily by Koin and shared for the activity's lifetime; it is given this view in
     * onResume and has it cleared in onDestroy.
     */
    private val presenter: AuthPresenter by inject()

    /**
     * Created only in setupFacebookSignIn, so while it is null, Facebook results reaching
     * onActivityResult are dropped by the safe call.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Index of the pager page, written to and read from the saved view state, and used in onCreate
     * to label the page switcher.
     */
    private var currentItem = 0

    /**
     * Provider whose flow is in progress, such as "github" or "vkontakte". onActivityResult
     * ignores results while it is null. It is kept in the saved view state so a result that
     * arrives after recreation is still routed.
     */
    private var networkType: String? = null

    /**
     * Read from the "extra.REGISTRATION_AFTER_START_QUIZ" extra and defaults to false when that
     * extra is absent. It chooses attach or sign-in in signInWithProvider, picks socialType and
     * disables the back button.
     */
    private var registrationAfterQuiz: Boolean = false

    /**
     * Order matters: updateLoginSwitcher assumes page 0 is email login and page 1 is secret-key
     * login.
     */
    private fun createPagerFragments(): Array<Fragment> =
        arrayOf(LoginByEmailFragment.newInstance(), LoginBySecretKeyFragment.newInstance())

    /**
     * One empty title per fragment, matched by index with createPagerFragments in setupPager.
     */
    private fun createPagerTitles() = arrayOf("", "")

    /**
     * Finishing the activity keeps back navigation from returning to the login screen.
     */
    private fun openQuizStart() {
        val intent = Intent(this, QuizStartActivity::class.java)
        startActivity(intent, null)
        finish()
    }

    /**
     * In attach mode the token is asserted non-null with !!, while in sign-in mode it is passed on
     * as is and may be null, for example a Google account without an id token.
     */
    private fun signInWithProvider(providerId: String, socialNetworkProfile: SocialNetworkProfile) {
        if (registrationAfterQuiz) {
            presenter.attachSocialNetwork(providerId, socialNetworkProfile.accessToken!!)
        } else {
            presenter.getAuthBySocialNetwork(providerId, socialNetworkProfile.accessToken)
        }
    }

    /**
     * getResult with ApiException::class.java rethrows a failed sign-in as ApiException, which is
     * caught here and shown in a snackbar.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            signInWithProvider("google", SocialNetworkProfile(account?.idToken))
        } catch (e: ApiException) {
            showError(e.toString())
        }
    }

    /**
     * The link always points to the other page: on page 0 it offers secret-key login and jumps to
     * page 1, and the reverse on page 1. Any other position leaves the text and listener
     * unchanged. Each call replaces the previous click listener.
     */
    private fun updateLoginSwitcher(position: Int) {
        when (position) {
            0 -> {
                changeLoginFragment.text = getString(R.string.login_by_secret_key)
                changeLoginFragment.setOnClickListener {
                    viewPager.setCurrentItem(1, true)
                }
            }
            1 -> {
                changeLoginFragment.text = getString(R.string.login_by_email)
                changeLoginFragment.setOnClickListener {
                    viewPager.setCurrentItem(0, true)
                }
            }
        }
    }

    /**
     * Replaces the whole root layout and adds the transaction to the back stack, so back returns
     * to the pager unless onBackPressed blocks it.
     */
    private fun showRegistrationFragment() {
        supportFragmentManager.beginTransaction().apply {
            replace(R.id.rootLayout, RegistrationFragment.newInstance(registrationAfterQuiz))
            addToBackStack(RegistrationFragment::class.java.name)
        }.commit()
    }

    /**
     * Skip goes straight to the quiz start and finishes this activity.
     */
    private fun setupHeader() {
        authHeaderTitle.text = getString(R.string.welcome_back)
        skipTextView.setOnClickListener {
            openQuizStart()
        }
        authTitle.setFadingEdgeLength(150)
    }

    private fun setupPager() {
        val adapter = FragmentAdapter(supportFragmentManager)
        val fragments = createPagerFragments()
        val titles = createPagerTitles()
        // The fixed range 0..1 requires both arrays to hold at least two entries, which the two
        // factory methods above supply.
        for (i in 0..1) {
            adapter.addTab(fragments[i] to titles[i])
        }
        // Keeps the switcher label in step with swipes as well as with the switcher's own clicks.
        viewPager.addOnPageSelectedListener {
            updateLoginSwitcher(it)
        }
        // A limit of 2 covers both pages, so neither fragment is destroyed when the user moves
        // between them.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
    }

    override fun showSignUp(providerId: String) {
        eventTracker.logSignUp(providerId)
    }

    override fun getRootView(): View = rootLayout

    /**
     * Extras are read only on a fresh start. After recreation the fragment manager restores any
     * registration fragment itself, so adding it again here would duplicate it. On recreation,
     * state comes from the bundle built by viewState instead.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            intent.extras?.apply {
                registrationAfterQuiz = getBoolean("extra.REGISTRATION_AFTER_START_QUIZ")
                val showSignUp = getBoolean("extra.SHOW_REGISTRATION_FRAGMENT")
                if (showSignUp) {
                    showRegistrationFragment()
                }
            }
        } else {
            currentItem = savedInstanceState.getInt("extra.CURRENT_ITEM")
            networkType = savedInstanceState.getString("extra.NETWORK_TYPE")
            registrationAfterQuiz = savedInstanceState.getBoolean("extra.REGISTRATION_AFTER_START_QUIZ")
        }
    }

    /**
     * Keys match those read back in onViewStateRestored, and all three fields are saved every
     * time.
     */
    override val viewState: Bundle? get() {
        return Bundle().apply {
            putInt("extra.CURRENT_ITEM", currentItem)
            putString("extra.NETWORK_TYPE", networkType)
            putBoolean("extra.REGISTRATION_AFTER_START_QUIZ", registrationAfterQuiz)
        }
    }

    /**
     * Called as the end of a successful sign-in: it opens MainActivity and finishes this screen.
     */
    override fun hideProgress() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent, null)
        finish()
    }

    /**
     * Firebase runs the Apple web flow itself. The resulting credential is cast to OAuthCredential
     * to read its id token, which then goes through the usual signInWithProvider path. A failure
     * with a null message shows an empty snackbar text.
     */
    fun setupAppleSignIn(appleSignInButton: AppCompatImageButton) {
        appleSignInButton.visible()
        appleSignInButton.setOnClickListener {
            val provider = OAuthProvider.newBuilder("apple.com", firebaseAuth)
            firebaseAuth.startActivityForSignInWithProvider(this, provider.build())
                .addOnSuccessListener(OnSuccessListener<AuthResult> { authResult ->
                    val idToken = (authResult.credential as OAuthCredential).idToken
                    signInWithProvider("apple", SocialNetworkProfile(idToken))
                })
                .addOnFailureListener(OnFailureListener { error: Exception ->
                    showError(error.message ?: "")
                })
        }
    }

    override fun showSignIn(providerId: String) {
        eventTracker.logLogin(providerId)
    }

    /**
     * The visible image button acts for the hidden LoginButton. If the SDK already has a current
     * token, it is used directly. Otherwise the hidden button is clicked, and its own listener
     * records networkType so the result reaches callbackManager. "rerequest" makes the dialog ask
     * again for an email permission that was declined before.
     */
    fun setupFacebookSignIn(
        facebookSignInButtonHidden: LoginButton,
        facebookSignInButton: AppCompatImageButton
    ) {
        facebookSignInButton.visible()
        callbackManager = CallbackManager.Factory.create()
        facebookSignInButtonHidden.apply {
            setPermissions("email")
            setAuthType("rerequest")
        }
        facebookSignInButton.setOnClickListener {
            if (AccessToken.getCurrentAccessToken() != null) {
                val token = AccessToken.getCurrentAccessToken()!!.token
                signInWithProvider("facebook", SocialNetworkProfile(token))
            } else {
                facebookSignInButtonHidden.performClick()
            }
        }
        facebookSignInButtonHidden.setOnClickListener {
            networkType = "facebook"
        }

        facebookSignInButtonHidden.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The SDK sets the current access token on success, so it is read from there
                // rather than from loginResult.
                val token = AccessToken.getCurrentAccessToken()!!.token
                signInWithProvider("facebook", SocialNetworkProfile(token))
            }

            // A cancelled login shows nothing and leaves networkType set to "facebook".
            override fun onCancel() {}

            override fun onError(e: FacebookException) {
                showError(e.toString())
            }
        })
    }

    /**
     * GitHub, LinkedIn and Twitter all go through SocialAuthActivity with request code 70. It
     * receives the provider id and socialType, and RESULT_OK means it completed the auth itself,
     * so this screen only moves on.
     */
    fun setupGithubSignIn(githubSignInButton: AppCompatImageButton) {
        githubSignInButton.visible()
        githubSignInButton.setOnClickListener {
            networkType = "github"
            val intent = Intent(this, SocialAuthActivity::class.java)
            intent.putExtra("extra.AUTH_PROVIDER_ID", "github")
            intent.putExtra("extra.CONNECT_SOCIAL_TYPE", socialType)
            startActivityForResult(intent, 70, null)
        }
    }

    /**
     * A new client is built on every click. requestIdToken asks Google for a token addressed to
     * the server client id, and request code 1 is the value checked for Google in
     * onActivityResult.
     */
    fun setupGoogleSignIn(googleSignInButton: AppCompatImageButton) {
        googleSignInButton.visible()
        googleSignInButton.setOnClickListener {
            networkType = "google"
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.sign_in_server_client_id))
                .requestEmail()
                .build()
            val mGoogleSignInClient = GoogleSignIn.getClient(baseContext, gso)
            val signInIntent = mGoogleSignInClient.signInIntent
            startActivityForResult(signInIntent, 1)
        }
    }

    fun setupLinkedInSignIn(linkedInSignInButton: AppCompatImageButton) {
        linkedInSignInButton.visible()
        linkedInSignInButton.setOnClickListener {
            networkType = "linkedin"
            val intent = Intent(this, SocialAuthActivity::class.java)
            intent.putExtra("extra.AUTH_PROVIDER_ID", "linkedin")
            intent.putExtra("extra.CONNECT_SOCIAL_TYPE", socialType)
            startActivityForResult(intent, 70, null)
        }
    }

    fun setupTwitterSignIn(twitterSignInButton: AppCompatImageButton) {
        twitterSignInButton.visible()
        twitterSignInButton.setOnClickListener {
            networkType = "twitter"
            val intent = Intent(this, SocialAuthActivity::class.java)
            intent.putExtra("extra.AUTH_PROVIDER_ID", "twitter")
            intent.putExtra("extra.CONNECT_SOCIAL_TYPE", socialType)
            startActivityForResult(intent, 70, null)
        }
    }

    /**
     * Requests the "email" and "wall" scopes, and the VK SDK delivers its result through
     * onActivityResult.
     */
    fun setupVkSignIn(vkSignInButton: AppCompatImageButton) {
        vkSignInButton.visible()
        vkSignInButton.setOnClickListener {
            networkType = "vkontakte"
            VKSdk.login(this, *arrayOf("email", "wall"))
        }
    }

    override fun showError(error: String) {
        val view = getRootView()
        if (view != null) {
            view.showErrorSnackbar(error)
        }
    }

    /**
     * Only networks listed by the server get a visible, wired button, and unknown names are
     * ignored. A duplicate "facebook" entry would create a new callbackManager and register the
     * hidden button again.
     */
    override fun showGeneralInfo(generalInfo: AppGeneralInfo) {
        generalInfo.application.accountsSocialNetworks.forEach {
            when (it) {
                "apple" -> setupAppleSignIn(appleSignInButton)
                "facebook" -> setupFacebookSignIn(facebookSignInButtonHidden, facebookSignInButton)
                "github" -> setupGithubSignIn(githubSignInButton)
                "google" -> setupGoogleSignIn(googleSignInButton)
                "linkedin" -> setupLinkedInSignIn(linkedInSignInButton)
                "twitter" -> setupTwitterSignIn(twitterSignInButton)
                "vkontakte" -> setupVkSignIn(vkSignInButton)
            }
        }
    }

    /**
     * Dispatch uses the stored networkType, not the request code. Only Google also checks its
     * code. For GitHub, LinkedIn and Twitter, any result other than RESULT_OK is ignored silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        networkType?.also {
            when (it) {
                "github" -> {
                    if (resultCode == Activity.RESULT_OK) {
                        hideProgress()
                    }
                }
                "google" -> {
                    if (requestCode == 1) {
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        handleGoogleSignInResult(task)
                    }
                }
                "facebook" -> {
                    callbackManager?.onActivityResult(requestCode, resultCode, data)
                }
                "twitter", "linkedin" -> {
                    if (resultCode == Activity.RESULT_OK) {
                        hideProgress()
                    }
                }
                "vkontakte" -> {
                    // Result not handled by the VK SDK
                    if (!VKSdk.onActivityResult(requestCode, resultCode, data, object :
                            VKCallback<VKAccessToken> {
                            // The VK access token is used as the profile's access token, in the
                            // same way as the other providers' tokens.
                            override fun onResult(res: VKAccessToken) {
                                signInWithProvider(
                                    "vkontakte",
                                    SocialNetworkProfile(accessToken = res.accessToken)
                                )
                            }

                            override fun onError(error: VKError) {
                                showError(error.toString())
                            }

                        })) {
                        super.onActivityResult(requestCode, resultCode, data)
                    }
                }
            }
        }
    }

    /**
     * In the after-quiz registration mode, back does nothing at all, including popping the
     * registration fragment.
     */
    override fun onBackPressed() {
        if (!registrationAfterQuiz) {
            super.onBackPressed()
        }
    }

    /**
     * Used only by the Apple flow, both to build the OAuth provider and to start its sign-in
     * activity.
     */
    private val firebaseAuth: FirebaseAuth by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        setupHeader()
        setupPager()
        updateLoginSwitcher(currentItem)
    }

    /**
     * Clears the presenter's reference to this activity so it stops calling a destroyed view.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
    }

    /**
     * The view is attached again on every resume. The social-network check runs once per isReady
     * flag, which is reset right after the check.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        if (isReady) {
            presenter.checkAccountSocialNetwork()
            isReady = false
        }
    }
}
