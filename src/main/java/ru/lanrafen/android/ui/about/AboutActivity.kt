/*
 * Builds the About screen: it loads the layout, titles the toolbar, shows a version line and a
 * text containing the current year, and makes each social icon open its link string. onCreate has
 * to call setContentView before any setup helper runs, because each helper looks up its views by
 * id in that layout.
 */
package ru.lanrafen.android.ui.about

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions2.sendActionViewImplicitIntent
import ru.lanrafen.android.extensions2.setupToolbar
import java.util.Calendar
import java.util.Locale

class AboutActivity : BaseActivity() {

    override fun getRootView(): View = findViewById<LinearLayout>(ViewIds.rootLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setupToolbar(toolbar)

        // This no-argument call resolves to the private method below, not to the extension used on
        // the line above, so the toolbar title is set after the extension has run.
        setupToolbar()
        setupVersionText()
        setupNotBornText()
        setupSocialLinks()
    }

    /**
     * Up navigation is handled as a back press, and returning true marks the event as consumed.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.title = getString(R.string.info)
    }

    private fun setupNotBornText() {
        // The year is read from the device clock each time the screen is created and fills the
        // placeholder in programmers_not_born.
        val text = getString(R.string.programmers_not_born, Calendar.getInstance().get(Calendar.YEAR))
        findViewById<TextView>(ViewIds.notBornTextView).text = text
    }

    private fun setupSocialLinks() {
        // Each listener reads its link resource only when clicked and passes it to
        // sendActionViewImplicitIntent.
        findViewById<ImageView>(ViewIds.telegramImageView).setOnClickListener { sendActionViewImplicitIntent(getString(R.string.link_follow_telegram)) }
        findViewById<ImageView>(ViewIds.instagramImageView).setOnClickListener { sendActionViewImplicitIntent(getString(R.string.link_follow_instagram)) }
        findViewById<ImageView>(ViewIds.vkImageView).setOnClickListener { sendActionViewImplicitIntent(getString(R.string.link_follow_vk)) }
        findViewById<ImageView>(ViewIds.fbImageView).setOnClickListener { sendActionViewImplicitIntent(getString(R.string.link_follow_fb)) }
        findViewById<ImageView>(ViewIds.twitterImageView).setOnClickListener { sendActionViewImplicitIntent(getString(R.string.link_follow_twitter)) }
        findViewById<ImageView>(ViewIds.youtubeImageView).setOnClickListener { sendActionViewImplicitIntent(getString(R.string.link_follow_youtube)) }
    }

    private fun setupVersionText() {
        // This yields the version label followed by "1.0.67:100067", with the number formatted
        // using the default locale's digits.
        findViewById<TextView>(ViewIds.version).text = String.format(Locale.getDefault(), "%s %s:%d", getString(R.string.version), "1.0.67", 100067)
    }

}
