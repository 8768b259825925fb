/*
 * Shows the splash screen. onCreate hides the system bars and plays a Lottie animation. When the
 * animation ends, the presenter picks the next screen and calls back one of the SplashView
 * methods. Each opening method starts its activity and finishes this one, so the splash is not
 * kept behind it. The no-subscription case opens billing for a result, and its return leads to the
 * auth screen.
 */
package ru.lanrafen.android.ui.splash

import android.animation.Animator
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.hitechrush.jaxarush.R
import java.util.Locale
import org.koin.android.ext.android.inject
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions2.IntentNoOpAction
import ru.lanrafen.android.ui.auth.AuthActivity
import ru.lanrafen.android.ui.billing.BillingActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.quizzes.start.QuizStartActivity
import ru.lanrafen.android.ui.walkthrough.WalkThroughActivity

class SplashActivity : BaseActivity(), SplashView {

    private val presenter: SplashPresenter by inject()

    /**
     * Set from the launch intent and then cleared, so viewState always saves false once it has
     * been handled.
     */
    private var notAuthorizedFlag = false

    override fun getRootView(): View = findViewById<FrameLayout>(ViewIds.splashRoot)

    /**
     * Low profile dims the status bar icons and hide navigation hides the navigation bar; the
     * system clears the hide-navigation flag again once the user touches the screen.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    private fun playSplashAnimation() {
        val jrAnimationTop = findViewById<LottieAnimationView>(ViewIds.splashAnimation)
        jrAnimationTop.setBackgroundColor(ContextCompat.getColor(this, R.color.splashBackground))
        jrAnimationTop.setAnimation("splash.json")
        jrAnimationTop.playAnimation()


        // Routing waits for the animation to end; the other animator events are ignored.
        jrAnimationTop.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                presenter.routeNextScreen()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })
    }

    /**
     * Adds the registration extras from SplashIntentConfigurer before starting the auth screen.
     */
    override fun openAuthScreen() {
        val intent = Intent(this, AuthActivity::class.java)
        SplashIntentConfigurer.configureIntent(intent)
        startActivity(intent, null)
        finish()
    }

    /**
     * Reads the not-authorized extra only on a fresh start with no saved state. When the extra is
     * true, the flag is reset at once and the device locale is passed to updateLocale.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (null == savedInstanceState) {
            val intent = intent
            if (intent.extras != null) {
                notAuthorizedFlag = intent.extras!!.getBoolean("extra.NOT_AUTHORIZED")
                if (notAuthorizedFlag) {
                    notAuthorizedFlag = false
                    updateLocale(systemLocale)
                }
            }
        }
    }

    /**
     * Uses the same key as the launch intent extra.
     */
    override val viewState: Bundle get() {
        val bundle = Bundle()
        bundle.putBoolean("extra.NOT_AUTHORIZED", notAuthorizedFlag)
        return bundle
    }

    /**
     * Reads the device configuration through Resources.getSystem(), not this activity's resources,
     * so a locale set for the app does not change it. API 24 and later take the first entry of the
     * locale list; older versions use the single locale field.
     */
    val systemLocale: Locale
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales[0]
        } else {
            Resources.getSystem().configuration.locale
        }

    /**
     * Passes the intent to IntentNoOpAction before starting the main screen, as openQuizStart and
     * openWalkThrough also do.
     */
    override fun openMainScreen() {
        val intent = Intent(this, MainActivity::class.java)
        IntentNoOpAction(intent)
        startActivity(intent, null)
        finish()
    }

    override fun showEmptyState() {
        // No subscription: the purchase screen answers in onActivityResult under request 98.
        startActivityForResult(Intent(this, BillingActivity::class.java), 98)
    }

    /**
     * Left empty, so the back button does nothing while the splash is shown.
     */
    override fun onBackPressed() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result code, including a cancelled purchase, leads to the auth screen; the returned
        // data is ignored.
        if (requestCode == 98) {
            openAuthScreen()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        hideSystemUi()
        playSplashAnimation()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.detach()

    }

    override fun onResume() {
        super.onResume()
        // Attached before markSplashShown and proceedIfReady, because proceedIfReady calls back
        // through the view. Routing at animation end also goes through it and does nothing while
        // it is null.
        presenter.view = this
        presenter.markSplashShown()
        presenter.proceedIfReady()
    }

    override fun proceedToApp() {
    }

    override fun openQuizStart() {
        val intent = Intent(this, QuizStartActivity::class.java)
        IntentNoOpAction(intent)
        startActivity(intent, null)
        finish()
    }

    override fun openWalkThrough() {
        val intent = Intent(this, WalkThroughActivity::class.java)
        IntentNoOpAction(intent)
        startActivity(intent, null)
        finish()
    }
}
