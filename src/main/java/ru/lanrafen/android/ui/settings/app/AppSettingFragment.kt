/*
 * Shows the app preferences page: dark theme and notification switches, text and code font size
 * rows, and a language picker. Each user action goes to the injected presenter, which writes
 * values back through the AppSettingsView methods. A font row opens a FontSizeLayout panel on the
 * host SettingsActivity's toolbar, and the toolbar's apply item commits and closes it. Whether the
 * panel is open, and which size it edits, is saved through getViewState/restoreViewState and
 * rebuilt in onCreateOptionsMenu. That rebuild only happens because onCreate enables the options
 * menu.
 */
package ru.lanrafen.android.ui.settings.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.fragment_apps_setting.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.dialog.LanguageDialog
import ru.lanrafen.android.fontsize.FontSizeLayout
import ru.lanrafen.android.core.getLanguageStringByKey as findCountryByKey
import ru.lanrafen.android.core.getSystemLanguageString as findSystemLanguageCountry
import ru.lanrafen.android.extensions2.fontSizeAsText
import ru.lanrafen.android.ui.settings.SettingsActivity
import java.util.Locale

class AppSettingFragment :
    BaseFragment(),
    AppSettingsView {

    private val presenter: AppSettingPresenter by inject()

    private var fontSizeView: FontSizeLayout? = null
    /**
     * This flag and codeFontSize are kept through getViewState/restoreViewState. onCreateOptionsMenu uses
     * them to reopen the panel after recreation.
     */
    private var showFontSizeView: Boolean = false
    private var codeFontSize: Boolean = false

    override fun getAnchorView(): View? = rootLayout

    companion object Factory {
        const val EXTRA_SHOW_FONT_SIZE_DIALOG = "extra.SHOW_FONT_SIZE_VIEW"
        const val EXTRA_CODE_FONT_SIZE = "extra.CODE_FONT_SIZE"

        fun newInstance(): Fragment =
                AppSettingFragment()
    }

    // ==============================================================================================
    // OVERRIDES
    // ==============================================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu never runs, so the apply item is never inflated and a
        // saved panel is not reopened.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_apps_setting, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The synthetic view references exist only after inflation, so listeners are wired here
        // rather than in onCreate.
        setupClickListeners()
        attachLanguageListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is released with the fragment itself, not with its view.
        presenter.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-attached on every resume, so the presenter always targets the current view instance.
        presenter.setView(this)

        // The view is attached on every resume, but settings are reloaded only when
        // isReady is set.
        if (isReady) {
            isReady = false
            presenter.loadAppSettingsParams()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is inflated before the panel is restored, because showFontSizePanel makes the
        // applyFontSize item visible.
        inflater.inflate(R.menu.menu_settings, menu)

        if (showFontSizeView) {
            showFontSizePanel(codeFontSize)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.applyFontSize -> {
                applyFontSize()
            }
        }
        return false
    }

    private fun applyFontSize() {
        // The commit uses the same flag that opened the panel, so a code-size panel never commits
        // the text size.
        if (codeFontSize) {
            fontSizeView?.commitCodeFontSize()
        } else {
            fontSizeView?.commitFontSize()
        }

        hideFontSizePanel()
    }

    // ==============================================================================================
    // EXTERNALS
    // ==============================================================================================

    fun hideFontSizePanel(): Boolean {
        // The flag is cleared first, so the panel is not reopened after recreation even if nothing
        // is detached below. Returns true only when a panel existed and was removed from a
        // SettingsActivity toolbar; false tells the activity to go back normally.
        showFontSizeView = false
        if (fontSizeView == null) return false

        val activity = (activity as? SettingsActivity)
        if (activity != null) {
            activity.setFontSizeControlsVisible(isVisible = false)
            fontSizeView?.detachFrom(activity.getToolbar())
            fontSizeView = null

            return true
        }

        return false
    }

    // ==============================================================================================
    // PRIVATE
    // ==============================================================================================

    private fun attachLanguageListener() {
        val fm = childFragmentManager
        // A dialog left open across recreation is found again by the tag used in
        // showLanguageDialog and bound back to the presenter.
        val fragment = fm.findFragmentByTag(LanguageDialog::class.java.name)
        if (fragment != null) {
            (fragment as LanguageDialog).setListener {
                presenter.setAppLanguage(it)
            }
        }
    }

    private fun setupClickListeners() {
        darkThemeSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.applyDarkMode(isChecked)
        }

        notificationSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.setBooleanPreference(isChecked)
        }

        fontSizeLayout.setOnClickListener {
            showFontSizePanel(isCodeFontSize = false)
        }

        fontCodeSizeLayout.setOnClickListener {
            showFontSizePanel(isCodeFontSize = true)
        }

        appLanguageLayout.setOnClickListener {
            showLanguageDialog()
        }
    }

    private fun showLanguageDialog() {
        val languageDialog = LanguageDialog.create()
        languageDialog.setListener { presenter.setAppLanguage(it) }
        languageDialog.show(childFragmentManager, LanguageDialog::class.java.name)
    }

    private fun showFontSizePanel(isCodeFontSize: Boolean) {
        // Both flags are recorded before the host check, so getViewState saves the request even
        // when no panel can be built right now.
        this.showFontSizeView = true
        this.codeFontSize = isCodeFontSize

        val activity = (activity as? SettingsActivity)
        if (activity != null) {
            activity.setFontSizeControlsVisible(isVisible = true)
            // Any earlier panel is removed first, so switching from text to code size leaves only
            // one panel on the toolbar.
            fontSizeView?.detachFrom(activity.getToolbar())
            context?.apply {
                fontSizeView = FontSizeLayout(this).apply {
                    attachTo(activity.getToolbar())

                    // Gives a live preview: each change rewrites the matching row's title through
                    // setCodeFontSize or setFontSize.
                    setOnFontChangeListener {
                        if (isCodeFontSize) {
                            this@AppSettingFragment.setCodeFontSize(it)
                        } else {
                            this@AppSettingFragment.setFontSize(it)
                        }
                    }

                    // Calls the new panel's code or text variant, chosen by the same flag.
                    if (isCodeFontSize) getCodeFontSize() else getFontSize()
                }
            }
        }
    }

    // ==============================================================================================
    // INTERFACES
    // ==============================================================================================

    override fun setNotificationsEnabled(isEnabled: Boolean) {
        // Setting isChecked fires the listener from setupClickListeners whenever the state
        // actually changes, so the presenter hears the value back.
        notificationSwitch.isChecked = isEnabled
    }

    override fun setDarkTheme(isEnabled: Boolean) {
        darkThemeSwitch.isChecked = isEnabled
    }

    override fun setFontSize(value: Int) {
        fontSizeTextTitle.text = fontSizeTextTitle.fontSizeAsText(value, true)
    }

    override fun setCodeFontSize(value: Int) {
        fontCodeSizeTextTitle.text = fontSizeTextTitle.fontSizeAsText(value, true)
    }

    /**
     * The call is skipped when the host is not a SettingsActivity.
     */
    override fun setLocale(locale: Locale) {
        (activity as? SettingsActivity)?.updateLocale(locale)
    }

    override fun setLanguageName(language: String) {
        // While the fragment is detached, context is null and the title is set to null.
        appLanguageTextTitle.text = context?.findCountryByKey(language)
    }

    override fun resetLanguageName() {
        appLanguageTextTitle.text = context?.findSystemLanguageCountry()
    }

    // ==============================================================================================
    // STATES
    // ==============================================================================================

    override fun getViewState(): Bundle = Bundle().apply {
        // These keys are read back in restoreViewState. A missing key gives false, meaning no panel
        // and text font.
        putBoolean(EXTRA_SHOW_FONT_SIZE_DIALOG, showFontSizeView)
        putBoolean(EXTRA_CODE_FONT_SIZE, codeFontSize)
    }

    override fun restoreViewState(savedInstanceState: Bundle?) {
        // A null bundle keeps the current flags, which start as false: no panel, text size.
        if (savedInstanceState != null) {
            showFontSizeView = savedInstanceState.getBoolean(EXTRA_SHOW_FONT_SIZE_DIALOG)
            codeFontSize = savedInstanceState.getBoolean(EXTRA_CODE_FONT_SIZE)
        }
    }
}
