/*
 * Drives the sign-in screen against server, whose users, sessions and reset requests the tests
 * read directly: email login, input checks, registration (plain and after the start quiz),
 * recovery, secret-key login, social sign-ins and skip. Each test launches AuthActivity through
 * launchAuth, finds the shown fragment with page, fills its fields and clicks. It then waits with
 * Host.runUntil for a snackbar text or for the next started activity. The session id kept in
 * preferences is mapped back to a server user to check who signed in.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.ui.auth.AuthActivity
import ru.lanrafen.android.ui.auth.email.LoginByEmailFragment
import ru.lanrafen.android.ui.auth.recovery.RecoveryFragment
import ru.lanrafen.android.ui.auth.registration.RegistrationFragment
import ru.lanrafen.android.ui.auth.secret.LoginBySecretKeyFragment
import ru.lanrafen.android.ui.auth.social.SocialAuthActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.quizzes.start.QuizStartActivity
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner

@RunWith(HostRunner::class)
class AuthTest : StandInTest() {

    /** AuthActivity as the walkthrough's login link starts it, or as the start quiz's end does with [afterQuiz]. */
    private fun launchAuth(showRegistration: Boolean = false, afterQuiz: Boolean = false) = Host.launch(
        Intent(RuntimeEnvironment.getApplication(), AuthActivity::class.java)
            .putExtra("extra.SHOW_REGISTRATION_FRAGMENT", showRegistration)
            .apply { if (afterQuiz) putExtra("extra.REGISTRATION_AFTER_START_QUIZ", true) }
    ).also { Host.run(500) } as AuthActivity

    /**
     * reified F lets "is F" test the type at run time; first throws if no such fragment is shown,
     * and requireView throws if it has no view.
     */
    private inline fun <reified F> AuthActivity.page(): View =
        supportFragmentManager.fragments.first { it is F }.requireView()

    private fun View.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /** The text of the snackbar shown last on the activity. */
    private fun snackbar(activity: Activity): String? {
        // findViewById would stop at the first match; this depth-first walk collects every
        // snackbarText under the decor view and returns the last one, or null if there is none.
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.id == R.id.snackbarText) texts += (view as TextView).text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts.lastOrNull()
    }

    private fun awaitSnackbar(activity: Activity, text: String) {
        Host.runUntil { snackbar(activity) == text }
    }

    /**
     * peekNextStartedActivity reads the queued intent without taking it, so the condition can be
     * polled repeatedly.
     */
    private fun awaitStarted(type: Class<*>) =
        Host.runUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == type.name }

    /**
     * removePrefix leaves the id unchanged when it lacks "JSESSIONID="; null means server.sessions
     * knows no such id.
     */
    private fun sessionUser() = server.sessions[preferences.getSessionId().removePrefix("JSESSIONID=")]

    @Test
    fun emailLoginKeepsTheSessionAndOpensTheMainScreen() {
        val user = server.addUser("ann@example.com", "right1", "Ann")
        val auth = launchAuth()
        val form = auth.page<LoginByEmailFragment>()
        form.type(R.id.emailEditText, "ann@example.com")
        // A wrong password must first give the invalid-credentials message without leaving the
        // screen; then the right one signs in.
        form.type(R.id.passwordEditText, "wrong")
        form.findViewById<View>(R.id.loginButton).performClick()
        awaitSnackbar(auth, auth.getString(R.string.login_invalid_email_or_password))

        form.type(R.id.passwordEditText, "right1")
        form.findViewById<View>(R.id.loginButton).performClick()
        awaitStarted(MainActivity::class.java)
        assertEquals(user, sessionUser())
        // The auth screen finishes once it has handed over to the main screen.
        assertTrue(auth.isFinishing)
    }

    @Test
    fun theLoginFormNamesEachInputFault() {
        val auth = launchAuth()
        val form = auth.page<LoginByEmailFragment>()
        // Each case types both fields before clicking, so an earlier case's text cannot leak into
        // the next case's check.
        listOf(
            Triple("", "pw", R.string.error_empty_email),
            Triple("ann@", "pw", R.string.error_invalid_email),
            Triple("ann@example.com", "", R.string.error_empty_password)
        ).forEach { (email, password, message) ->
            form.type(R.id.emailEditText, email)
            form.type(R.id.passwordEditText, password)
            form.findViewById<View>(R.id.loginButton).performClick()
            awaitSnackbar(auth, auth.getString(message))
        }
        // None of the rejected inputs closes the screen.
        assertFalse(auth.isFinishing)
    }

    @Test
    fun registrationByEmailCreatesTheAccountAndOpensTheMainScreen() {
        // showRegistration opens the registration page directly instead of the email login.
        val auth = launchAuth(showRegistration = true)
        val form = auth.page<RegistrationFragment>()
        assertTrue(form.findViewById<TextView>(R.id.textViewLicenseAgreement).text.contains("terms of use"))
        form.type(R.id.nameEditText, "Bob")
        form.type(R.id.emailEditText, "bob@example.com")
        form.type(R.id.passwordEditText, "pw1")
        form.findViewById<View>(R.id.registrationButton).performClick()
        awaitStarted(MainActivity::class.java)
        val user = sessionUser()!!
        assertEquals(listOf("Bob", "bob@example.com", "pw1"), listOf(user.name, user.email, user.password))
    }

    @Test
    fun registrationAfterTheStartQuizCompletesTheAnonymousAccount() {
        // Runs before AuthActivity opens, so a session for an anonymous account already exists and
        // sessionUser returns it.
        runBlocking { KoinContextHandler.get().get<Repository>().getRegistrationAnonymousUser() }
        val anonymous = sessionUser()!!
        val auth = launchAuth(showRegistration = true, afterQuiz = true)
        val form = auth.page<RegistrationFragment>()
        assertEquals(View.GONE, form.findViewById<View>(R.id.enterContainer).visibility)
        form.type(R.id.nameEditText, "Cid")
        form.type(R.id.emailEditText, "cid@example.com")
        form.type(R.id.passwordEditText, "pw2")
        form.findViewById<View>(R.id.registrationButton).performClick()
        awaitStarted(MainActivity::class.java)
        // The same user object that was anonymous now carries the typed fields, so registration
        // filled in that account instead of creating another.
        assertEquals(listOf("Cid", "cid@example.com", "pw2"), listOf(anonymous.name, anonymous.email, anonymous.password))
    }

    @Test
    fun passwordRecoveryConfirmsTheSentPassword() {
        server.addUser("dan@example.com", "pw", "Dan")
        val auth = launchAuth()
        // The forgot-password link is a ClickableSpan in the text; single() requires exactly one
        // span, and that span is clicked directly.
        val forgot = auth.page<LoginByEmailFragment>().findViewById<TextView>(R.id.forgotPasswordTextView)
        (forgot.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(forgot) }
        Host.run(200)
        val form = auth.page<RecoveryFragment>()
        form.type(R.id.recoveryEditText, "dan@example.com")
        form.findViewById<View>(R.id.recoveryButton).performClick()
        awaitSnackbar(auth, auth.getString(R.string.password_sent))
        // passwordResets lists each address a reset was requested for, and the recovery page is
        // closed afterwards.
        assertEquals(listOf("dan@example.com"), server.passwordResets)
        assertTrue(auth.supportFragmentManager.fragments.none { it is RecoveryFragment })
    }

    @Test
    fun secretKeyLoginOpensTheMainScreen() {
        val user = server.addUser("eve@example.com", "pw", "Eve")
        val auth = launchAuth()
        // changeLoginFragment swaps the email form for the secret-key form.
        auth.findViewById<TextView>(R.id.changeLoginFragment).performClick()
        val form = auth.page<LoginBySecretKeyFragment>()
        form.type(R.id.secretKeyEditText, user.secretKey)
        form.findViewById<View>(R.id.loginButton).performClick()
        awaitStarted(MainActivity::class.java)
        assertEquals(user, sessionUser())
    }

    /** Runs the sign-in screen that [auth] started for a result, lets the user [leave] it, and hands its result back. */
    private fun returnFromStarted(auth: AuthActivity, leave: (Activity) -> Unit = {}) {
        // nextStartedActivityForResult takes the intent off the queue, so each call to this helper
        // matches one click.
        val started = shadowOf(app).nextStartedActivityForResult
        val screen = Host.launch(started.intent)
        leave(screen)
        // Waits until the started screen finishes, so its result code and data are set before they
        // are handed back.
        Host.runUntil { screen.isFinishing }
        shadowOf(auth).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun nativeSocialSignInsEndCancelledOrFailedOnADeviceWithoutThem() {
        shadowOf(app).checkActivities(true) // as on a device: an intent that no installed app answers fails
        val auth = launchAuth()
        // The social buttons are awaited as visible before they are clicked.
        Host.runUntil { auth.findViewById<View>(R.id.googleSignInButton).visibility == View.VISIBLE }

        auth.findViewById<View>(R.id.googleSignInButton).performClick()
        // With no app to answer its intent, Google sign-in returns a result that the auth screen
        // reports as an ApiException.
        returnFromStarted(auth)
        Host.runUntil { snackbar(auth)?.contains("ApiException") == true }

        auth.findViewById<View>(R.id.vkSignInButton).performClick()
        // ShadowDialog.getLatestDialog gives the dialog that VK's screen showed, and cancelling it
        // ends that screen.
        returnFromStarted(auth) { ShadowDialog.getLatestDialog().cancel() }
        Host.runUntil { snackbar(auth)?.contains("VKError") == true }

        auth.findViewById<View>(R.id.appleSignInButton).performClick()
        // The Apple button starts nothing that is awaited here; after a second the auth screen
        // must still be open.
        Host.run(1000)
        assertFalse(auth.isFinishing)
    }

    @Test
    fun webSocialSignInRunsThroughSocialAuthActivity() {
        val auth = launchAuth()
        Host.runUntil { auth.findViewById<View>(R.id.githubSignInButton).visibility == View.VISIBLE }
        auth.findViewById<View>(R.id.githubSignInButton).performClick()
        returnFromStarted(auth) { social ->
            assertTrue(social is SocialAuthActivity)
            val webView = social.findViewById<WebView>(R.id.webView)
            // The web view loads its sign-in page asynchronously; that page's URL carries the
            // redirect_uri which the client intercepts.
            Host.runUntil { shadowOf(webView).lastLoadedUrl != null }
            val page = Uri.parse(shadowOf(webView).lastLoadedUrl)
            // GitHub sends the user back with a code, which the stand-in has no GitHub to confirm with.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, page.getQueryParameter("redirect_uri") + "?code=c1")
        }
        // The unconfirmed code leaves the user on the auth screen.
        assertFalse(auth.isFinishing)
    }

    @Test
    fun skipOpensTheStartQuiz() {
        val auth = launchAuth()
        // Skip leaves sign-in for the start quiz and closes the auth screen.
        auth.findViewById<View>(R.id.skipTextView).performClick()
        awaitStarted(QuizStartActivity::class.java)
        assertTrue(auth.isFinishing)
    }
}
