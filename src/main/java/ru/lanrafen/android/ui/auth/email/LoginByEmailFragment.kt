/*
 * Shows the email-and-password login screen and hands its input to LoginByEmailPresenter. The
 * presenter checks the input and reports back through the LoginView callbacks implemented here.
 * The presenter is bound to this fragment in onStart, and its jobs are cancelled in onStop, so the
 * two calls bracket the time the screen is visible. A clickable span on the forgot-password text
 * opens RecoveryFragment over this screen. Errors appear as snackbars anchored to contentLayout,
 * and hiding progress is handed to the host activity.
 */
package ru.lanrafen.android.ui.auth.email

import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragmenet_login_by_email.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.extensions2.addActionDoneListener
import ru.lanrafen.android.extensions2.hideKeyboard
import ru.lanrafen.android.extensions2.makeTextClickable
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.ui.auth.AuthActivity
import ru.lanrafen.android.ui.auth.recovery.RecoveryFragment

class LoginByEmailFragment : BaseFragment(), LoginView {

    //контекст
    override fun getAnchorView(): View? = contentLayout

    // инициализаци фрагмента
    companion object {
        fun newInstance(): Fragment = LoginByEmailFragment()
    }

    // используем делегирования
    private val presenter by inject<LoginByEmailPresenter>()

    //инициализация вью с xml макета
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(com.hitechrush.jaxarush.R.layout.fragmenet_login_by_email, container, false)

    // здеcь уже готова вью иерархия, уже можно искать вью и выполнять их начальную настройку
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val forgotPasswordClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // fragmentManager is null while the fragment is not attached, and the click then
                // does nothing.
                fragmentManager?.let {
                    val transaction = it.beginTransaction()
                    // add, not replace, keeps the login screen under RecoveryFragment. The
                    // back-stack entry, named after RecoveryFragment's class, lets Back remove it
                    // again.
                    transaction.add(com.hitechrush.jaxarush.R.id.rootLayout, RecoveryFragment.newInstance())
                    transaction.addToBackStack(RecoveryFragment::class.java.name)
                    transaction.commit()
                }
            }

            override fun updateDrawState(ds : TextPaint) {
                context?.let {
                    // Sets the link's drawing colour to forget_password. Without a context the
                    // span keeps its default colour.
                    ds.color = ContextCompat.getColor(it, com.hitechrush.jaxarush.R.color.forget_password)
                    forgotPasswordTextView.invalidate()
                }
            }
        }

        val forgotPasswordText = getString(com.hitechrush.jaxarush.R.string.forgot_password)
        //calling function make text clickable
        forgotPasswordTextView.makeTextClickable(forgotPasswordText, 0, forgotPasswordClickableSpan)
        setupListeners() //установка слушателей
    }

    override fun onStart() {
        super.onStart()
        // Rebinding on every start makes the presenter's callbacks target this fragment each time
        // it becomes visible again.
        presenter.setView(this)
    }

    override fun onStop() {
        super.onStop()
        // Matches setView in onStart: the presenter's jobs are cancelled each time the screen
        // stops.
        presenter.cancelJobs()
    }

    /**
     * Успешный вход
     */
    override fun onLoginSuccess() {
        // Only records a login event with method "email"; no navigation happens here.
        eventTracker.logLogin("email")
    }

    /**
     * Спрятать прогресс
     */
    override fun hideProgress() {
        val activity = activity
        // Progress is owned by AuthActivity. Under any other host activity this call does nothing.
        if (activity is AuthActivity) {
            activity.hideProgress()
        }
    }

    /**
     * Ошибка: пустой [email]
     */
    override fun showEmptyEmailError() {
        // The anchor is null before the layout exists or after it is destroyed; the error is then
        // not shown.
        getAnchorView()?.let {
            val errorMsg = getString(com.hitechrush.jaxarush.R.string.error_empty_email)
            it.showErrorSnackbar(errorMsg)
        }
    }

    /**
     * Ошибка: некорректный [email]
     */
    override fun showInvalidEmailError() {
        getAnchorView()?.let {
            val errorMsg = getString(com.hitechrush.jaxarush.R.string.error_invalid_email)
            it.showErrorSnackbar(errorMsg)
        }
    }

    /**
     * Ошибка: пустой [password]
     */
    override fun showEmptyPasswordError() {
        getAnchorView()?.let {
            val errorMsg = getString(com.hitechrush.jaxarush.R.string.error_empty_password)
            it.showErrorSnackbar(errorMsg)
        }
    }

    /**
     * Установка слушателей
     */
    private fun setupListeners() {
        // The button and the keyboard's DONE action both submit the current text of both fields.
        // Checking is left to the presenter, so empty fields arrive as empty strings.
        loginButton
                .setOnClickListener {
            it.hideKeyboard() // hidden keyboard after click on button

            // get user entered data
            presenter.login(
                    emailEditText
                            .text.toString(),
                    passwordEditText
                            .text.toString())
        }

        // set to login when pressed 'DONE'
        passwordEditText
                .addActionDoneListener {
                    // Unlike the button path, this path does not hide the keyboard first.
                    presenter.login(
                            emailEditText.text.toString(),
                            passwordEditText.text.toString())
                }
    }
}
