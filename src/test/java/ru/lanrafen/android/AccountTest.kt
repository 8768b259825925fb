/*
 * Drives the account screens of the app against server, whose users, sessions and account records
 * the tests read and change directly: settings, profile edits, e-mail confirmation, passwords,
 * avatar, social links, logout, deletion, about, achievements and notifications. Each test starts
 * signed in, launches a screen with Host.launch, clicks views or fills dialogs found by tag, and
 * waits with Host.runUntil until the screen and the server both show the change. A dialog is
 * looked up only after the click that opens it and a Host.run. Results of activities started for a
 * result are handed back by hand through Robolectric shadows.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.AccessToken
import com.hitechrush.jaxarush.R
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import ru.lanrafen.android.achievements.AchievementsListView
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.notification.Notification
import ru.lanrafen.android.dialog.AchievementDialog
import ru.lanrafen.android.ui.about.AboutActivity
import ru.lanrafen.android.ui.achievements.AchievementsActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.notifications.NotificationsActivity
import ru.lanrafen.android.ui.notifications.info.NotificationActivity
import ru.lanrafen.android.ui.splash.SplashActivity
import ru.lanrafen.android.ui.walkthrough.WalkThroughActivity
import ru.lanrafen.android.ui.settings.SettingsActivity
import ru.lanrafen.android.ui.settings.app.AppSettingFragment
import ru.lanrafen.android.ui.settings.profile.ProfileSettingFragment
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.User
import ru.lanrafen.stub.account
import ru.lanrafen.stub.notify

@RunWith(HostRunner::class)
class AccountTest : StandInTest() {

    /**
     * Set anew before every test; tests change its fields directly to mimic edits made elsewhere,
     * and read them back to see what the app sent.
     */
    private lateinit var user: User

    @Before
    fun signIn() {
        // Every test therefore runs signed in; the tests expect this user's profile name to be
        // "Learner" and its password to be "secret1".
        user = Host.signIn(server)
    }

    /** The settings screen on the given tab, as the drawer and the avatar open it. */
    private fun settings(tab: Int) = Host.launch(Intent(app, SettingsActivity::class.java).putExtra("extra.CURRENT_ITEM", tab)) as SettingsActivity

    /**
     * first throws NoSuchElementException when the profile tab's fragment is not added, so call it
     * only with the settings screen on tab 1.
     */
    private fun FragmentActivity.profileTab() =
        supportFragmentManager.fragments.first { it is ProfileSettingFragment } as ProfileSettingFragment

    /**
     * If no dialog carries the tag yet, findFragmentByTag gives null and the cast throws.
     */
    private fun Fragment.dialog(tag: String) = childFragmentManager.findFragmentByTag(tag) as DialogFragment

    /**
     * requireView throws while the dialog has no view, so type and click both need the dialog to
     * be shown already.
     */
    private fun DialogFragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    private fun DialogFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The user's pull: the layout spins and tells its listener. */
    private fun Activity.pullToRefresh() = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).let { layout ->
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The activities in front now. */
    private fun resumed() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).toSet()

    /** The text of the snackbar shown last, if any. */
    private fun Activity.snackbar(): String? = window.decorView.findViewById<TextView>(R.id.snackbarText)?.text?.toString()

    /**
     * Types the new password into both the new and the confirm field, so only the old one decides
     * the outcome, as the "secret1" and "wrong" tests below check.
     */
    private fun SettingsActivity.changePassword(old: String, new: String) {
        findViewById<View>(R.id.passwordContainer).performClick()
        // The dialog lookup comes after this run; before it the edit dialog may not be added yet,
        // and dialog() would throw.
        Host.run(300)
        profileTab().dialog(EDIT_DIALOG).apply {
            type(R.id.oldPasswordEditText, old); type(R.id.newPasswordEditText, new); type(R.id.confirmPasswordEditText, new)
            click(R.id.confirmEditButton)
        }
    }

    @Test
    fun appSettingsAreKeptAndApplied() {
        // Tab 0 holds AppSettingFragment with the app preferences; tab 1, used by the other tests,
        // holds the profile.
        val screen = settings(0)
        Host.run(500)
        screen.findViewById<View>(R.id.notificationSwitch).performClick()
        assertFalse(preferences.isNotificationsEnabled())

        screen.findViewById<View>(R.id.fontSizeLayout).performClick()
        Host.run(500)
        // The seek bar's progress takes effect through the menu item: 6 here gives 16, and 8 below
        // gives 18, both progress plus 10.
        screen.findViewById<SeekBar>(R.id.seekBar).progress = 6
        shadowOf(screen).clickMenuItem(R.id.applyFontSize)
        assertEquals(16, preferences.getFontSize())
        Host.run(1000)
        screen.findViewById<View>(R.id.fontCodeSizeLayout).performClick()
        Host.run(500)
        screen.findViewById<SeekBar>(R.id.seekBar).progress = 8
        shadowOf(screen).clickMenuItem(R.id.applyFontSize)
        assertEquals(18, preferences.getCodeFontSize())

        // Snapshot taken before the language change, so the set difference below isolates the
        // recreated screen; single() throws if none or several appeared.
        val before = resumed()
        screen.findViewById<View>(R.id.appLanguageLayout).performClick()
        Host.run(500)
        val languages = screen.supportFragmentManager.fragments.first { it is AppSettingFragment }.dialog(LANGUAGE_DIALOG)
        // The row at adapter position 2 is the one expected to switch the app to English;
        // findViewHolderForAdapterPosition gives null for a row not laid out, hence the !!.
        languages.requireView().findViewById<RecyclerView>(R.id.languagesRecyclerView).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        Host.run(1000)
        assertEquals("ENGLISH", runBlocking { preferences.getAppLanguage() })
        // The screen is made again in the new language.
        val english = (resumed() - before).single() as SettingsActivity
        assertEquals("en", english.resources.configuration.locales[0].language)
        assertEquals(english.getString(R.string.english), english.text(R.id.appLanguageTextTitle))

        // The old screen was replaced, so the switch is clicked on the recreated one.
        english.findViewById<View>(R.id.darkThemeSwitch).performClick()
        assertTrue(preferences.isDarkTheme())
        // AppCompatDelegate's default night mode is process-wide, so this checks the app-wide
        // effect rather than one activity.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun theProfileShowsMeAndSavesEditedFields() {
        // Linking Google on the server before the screen opens makes the profile show the
        // disconnect label, which the wait below checks.
        server.account.socials[user] = mutableMapOf("google" to "g-1")
        val screen = settings(1)
        Host.runUntil { screen.text(R.id.profileName) == "Learner" && screen.text(R.id.googleTextView) == screen.getString(R.string.disconnect_google) }

        val profile = screen.profileTab()
        screen.findViewById<View>(R.id.nameContainer).performClick()
        Host.run(300)
        // EDIT_DIALOG serves every single-field edit; here changedText takes the name, and in the
        // e-mail test the address.
        profile.dialog(EDIT_DIALOG).apply { type(R.id.changedText, "Ann"); click(R.id.confirmEditButton) }
        // Waits for both the server's copy and the screen, so the change was sent as well as
        // shown.
        Host.runUntil { user.name == "Ann" && screen.text(R.id.profileName) == "Ann" }

        screen.findViewById<View>(R.id.countryContainer).performClick()
        Host.run(300)
        val countries = profile.dialog(COUNTRIES_DIALOG).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The first country's name is read from its row before clicking, so the checks do not
        // depend on which country sorts first.
        val first = countries.findViewHolderForAdapterPosition(0)!!.itemView
        val country = first.findViewById<TextView>(R.id.countryName).text.toString()
        first.performClick()
        Host.runUntil { user.fields["country"] == country && screen.text(R.id.country) == country }

        screen.findViewById<Spinner>(R.id.statusSpinner).setSelection(3)
        Host.runUntil { user.fields["statusCode"] == "strong" }
        Host.run(1000)

        // Changed elsewhere (on the website), then pulled to refresh.
        user.fields["city"] = "Kyiv"
        // The refresh reloads the profile, which is how the city set on the server above reaches
        // the screen.
        screen.pullToRefresh()
        Host.runUntil { screen.text(R.id.city) == "Kyiv" }
    }

    @Test
    fun aNewEmailAwaitsConfirmationAndTheLetterCanBeSentAgain() {
        val screen = settings(1)
        Host.runUntil { screen.text(R.id.profileMail) == user.email }
        screen.findViewById<View>(R.id.emailContainer).performClick()
        Host.run(300)
        screen.profileTab().dialog(EDIT_DIALOG).apply { type(R.id.changedText, "new@example.com"); click(R.id.confirmEditButton) }
        // The snackbar text is formatted with the new address, so the wait fails if the app
        // confirmed another one.
        Host.runUntil { screen.snackbar() == screen.getString(R.string.confirm_letter_sent, "new@example.com") }
        assertEquals(listOf("new@example.com"), server.account.letters)

        val banner = screen.findViewById<View>(R.id.confirmEmailContainer)
        screen.pullToRefresh()
        Host.runUntil { banner.isShown }
        screen.findViewById<View>(R.id.sendConfirmEmailButton).performClick()
        Host.runUntil { !banner.isShown }
        assertEquals(listOf("new@example.com", "new@example.com"), server.account.letters)
    }

    @Test
    fun thePasswordChanges() {
        val screen = settings(1)
        Host.runUntil { screen.text(R.id.profileName) == "Learner" }
        // No snackbar exists yet, so the wait below cannot be satisfied by an older message.
        assertEquals(null, screen.snackbar())
        screen.changePassword("secret1", "secret2")
        Host.runUntil { screen.snackbar() == screen.getString(R.string.password_changed) }
        assertEquals("secret2", user.password)
    }

    @Test
    fun aWrongOldPasswordIsRefused() {
        val screen = settings(1)
        Host.runUntil { screen.text(R.id.profileName) == "Learner" }
        screen.changePassword("wrong", "secret2")
        Host.runUntil { screen.snackbar() == screen.getString(R.string.invalid_old_password) }
        assertEquals("secret1", user.password)
    }

    @Test
    fun theAvatarIsUploadedFromAPickedImageAndItsSourceCroppedAgain() {
        val screen = settings(1)
        Host.runUntil { screen.text(R.id.profileName) == "Learner" }
        // A small real JPEG in the cache gives the picker result a file the app can decode.
        val picked = File(app.cacheDir, "picked.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        screen.findViewById<View>(R.id.uploadPhotoTextView).performClick()
        // The click starts a GET_CONTENT chooser for a result; the shadow records that intent
        // instead of running it.
        val chooser = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        // Handing back RESULT_OK with the file's Uri feeds the user's pick into the activity's
        // result handling.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Waits until the server has an avatar and the locally stored profile's pictureUrl equals
        // the server's, so both the upload and the profile refresh have finished.
        Host.runUntil { server.account.avatars[user] != null && preferences.getProfile()?.pictureUrl == user.fields["pictureUrl"] }
        assertTrue(server.account.avatarSources.getValue(user).isNotEmpty())

        val source = File(screen.externalCacheDir, "decodeImageResult.jpeg")
        // File.length gives 0 for a missing file, so deleting first makes a positive length below
        // prove that the edit click wrote the file anew.
        source.delete()
        screen.findViewById<View>(R.id.editAvatarContainer).performClick()
        Host.runUntil { source.length() > 0 }
    }

    @Test
    fun aSocialNetworkIsUnlinkedAndLinkingItAgainAsksTheServer() {
        server.account.socials[user] = mutableMapOf("facebook" to "fb-user")
        val screen = settings(1)
        val facebook = screen.findViewById<View>(R.id.fbContainer)
        Host.runUntil { facebook.isShown && screen.text(R.id.fbTextView) == screen.getString(R.string.disconnect_fb) }
        // While linked, a click unlinks, and the server's map for the user ends empty.
        facebook.performClick()
        Host.runUntil { screen.text(R.id.fbTextView) == screen.getString(R.string.connect_fb) }
        assertEquals(mapOf<String, String>(), server.account.socials[user])

        // The Facebook SDK holds the token of the account the device signed in with; the stand-in confirms no token.
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "app", "fb-user", null, null, null, null, null, null, null))
        // Now unlinked, the same container links instead, sending the token set above.
        facebook.performClick()
        Host.runUntil { screen.snackbar() == screen.getString(R.string.auth_error) }
        assertEquals(screen.getString(R.string.connect_fb), screen.text(R.id.fbTextView))
    }

    @Test
    fun logoutEndsOnTheSplashScreen() {
        // A stored FCM token lets the test see logout hand it to the server as dropped.
        preferences.setFcmToken("fcm-1")
        val screen = settings(1)
        Host.runUntil { screen.text(R.id.profileName) == "Learner" }
        screen.findViewById<View>(R.id.logoutButton).performClick()
        Host.runUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == SplashActivity::class.java.name }
        assertFalse(preferences.isUserLoggedIn())
        assertTrue(server.sessions.isEmpty())
        assertEquals(listOf("fcm-1"), server.account.droppedTokens)
        assertTrue(Host.follow() is SplashActivity)
        // The splash screen moves on by itself; after this run the next screen is the walkthrough.
        Host.run(3000)
        assertTrue(Host.follow() is WalkThroughActivity)
    }

    @Test
    fun deletingTheAccountAsksForTheWordAndEndsOnTheSplashScreen() {
        val screen = settings(1)
        Host.runUntil { screen.text(R.id.profileName) == "Learner" }
        screen.findViewById<View>(R.id.deleteAccountButton).performClick()
        Host.run(300)
        val dialog = screen.profileTab().dialog(DELETE_DIALOG)
        // Lowercase "delete" is refused: after the run the user is still on the server, so the
        // check is case-sensitive, and "DELETE" below is accepted.
        dialog.type(R.id.deleteWordEditText, "delete")
        dialog.click(R.id.deleteConfirmTextView)
        Host.run(500)
        assertTrue(user in server.users)

        dialog.type(R.id.deleteWordEditText, "DELETE")
        dialog.click(R.id.deleteConfirmTextView)
        Host.runUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == SplashActivity::class.java.name }
        assertFalse(user in server.users)
        assertFalse(preferences.isUserLoggedIn())
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLinks() {
        val about = Host.launch(Intent(app, AboutActivity::class.java))
        // visibleTexts gathers the shown texts; the version line is matched by its ending only, so
        // any label before it is ignored.
        assertTrue(Host.visibleTexts(about).any { it.endsWith("1.0.67:100067") })
        about.findViewById<View>(R.id.telegramImageView).performClick()
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to about.getString(R.string.link_follow_telegram), link.action to link.dataString)
    }

    @Test
    fun achievementsShowTheProfileAndTheProgress() {
        // The one lecture opened before launch is what the progress counts below reflect.
        user.openedLectures += "syntax-0-0"
        val screen = Host.launch(Intent(app, AchievementsActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        Host.runUntil { Host.visibleTexts(screen).containsAll(listOf("Learner", "x 5", "First step", "1/1", "Reader")) }
        // RecyclerView binds only rows near the visible area, so visibleTexts finds the later rows
        // only after this scroll.
        list.scrollToPosition(3)
        Host.runUntil { Host.visibleTexts(screen).containsAll(listOf("1/3", "Collector", "5/100")) }

        // A second opened lecture appears only after a refresh, moving the same counter from 1/3
        // to 2/3.
        user.openedLectures += "syntax-0-1"
        screen.pullToRefresh()
        Host.runUntil { Host.visibleTexts(screen).contains("2/3") }
    }

    @Test
    fun aNewAchievementPopsUpOnTheMainScreenAndIsMarkedRead() {
        // The pop-up is shown to users with an even id: sign in a second user, whose profile the app cached before.
        val second = Host.signIn(server, "second@example.com")
        // The Repository is taken from Koin's global context, and runBlocking finishes the fetch
        // before MainActivity is launched.
        runBlocking { KoinContextHandler.get().get<Repository>().getProfile() }
        val main = Host.launch(Intent(app, MainActivity::class.java))
        val container = main.findViewById<ViewGroup>(R.id.achievementContainer)
        Host.runUntil { container.childCount == 1 }
        container.getChildAt(0).performClick()
        // Clicking the pop-up reports the id set {1} for the second user on the server and removes
        // the pop-up.
        Host.runUntil { server.account.reported[second] == setOf(1) }
        assertEquals(0, container.childCount)
        // The same click opens the achievement's dialog under AchievementsListView.DIALOG_TAG on
        // the activity's own fragment manager.
        val dialog = (main as FragmentActivity).supportFragmentManager.findFragmentByTag(AchievementsListView.DIALOG_TAG) as AchievementDialog
        assertEquals("First step", dialog.requireView().findViewById<TextView>(R.id.achievementTitle).text.toString())
        dialog.click(R.id.achievementOkBtn)
        Host.run(300)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun notificationsComePageByPage() {
        (1..15).forEach { server.notify(user, "NOTIFICATION_USER_MESSAGE", "Message $it") }
        val screen = Host.launch(Intent(app, NotificationsActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        Host.runUntil { list.adapter!!.itemCount == 10 }
        // The first page, ten of the fifteen, includes "Message 15", the last one sent.
        assertTrue(Host.visibleTexts(screen).contains("Message 15"))

        // Scrolling far past the end reaches the last row, which loads the next page with the
        // remaining five.
        list.scrollBy(0, 10000)
        Host.runUntil { list.adapter!!.itemCount == 15 }
        list.scrollBy(0, 10000)
        Host.run(1000)
        assertEquals(15, list.adapter!!.itemCount)

        // A sixteenth notification plus a refresh resets the list to a fresh first page of ten,
        // and the spinner must stop.
        server.notify(user, "NOTIFICATION_USER_MESSAGE", "Message 16")
        screen.pullToRefresh()
        Host.runUntil { list.adapter!!.itemCount == 10 && !screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
    }

    @Test
    fun oneNotificationIsMarkedReadAndOffersItsButtons() {
        // notify returns the server's record, which is read as a map below for its isRead entry.
        val notification = server.notify(user, "NOTIFICATION_USER_ACTIVATION_REQUIRED", "", mapOf("user" to mapOf("id" to user.id)))
        val list = Host.launch(Intent(app, NotificationsActivity::class.java))
        val items = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The row is looked up anew on each call, because its view can be rebound after layout or
        // after a result.
        fun item() = items.findViewHolderForAdapterPosition(0)?.itemView
        Host.runUntil { item() != null }
        assertTrue(item()!!.findViewById<View>(R.id.readMarkImageView).isShown)
        item()!!.performClick()

        // The row click starts NotificationActivity for a result; the test launches that intent
        // itself and later hands the result back.
        val opened = shadowOf(list).nextStartedActivityForResult
        val screen = Host.launch(opened.intent) as NotificationActivity
        // The screen's copy, which it hands back, is read once the server has answered.
        Host.runUntil { screen.viewState.getParcelable<Notification>("extra.NOTIFICATION")!!.isRead }
        assertEquals(true, notification["isRead"])
        assertTrue(Host.visibleTexts(screen).contains(screen.getString(R.string.notification_user_activation_required_title)))
        screen.findViewById<Button>(R.id.notificationButton).performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name to 1, settings.component!!.className to settings.getIntExtra("extra.CURRENT_ITEM", 0))

        screen.onBackPressed()
        // The back press sets the screen's result; passing it to the list by hand updates the row
        // to read.
        shadowOf(list).receiveResult(opened.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        Host.run(300)
        assertFalse(item()!!.findViewById<View>(R.id.readMarkImageView).isShown)

        // An answer whose comment is gone, as after its deletion, still opens with its title.
        server.notify(user, "NOTIFICATION_NEW_QUESTION_ANSWER", "", mapOf("question" to mapOf("id" to 1, "title" to "Loops")))
        val again = Host.launch(Intent(app, NotificationsActivity::class.java))
        Host.runUntil { again.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0) != null }
        again.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val answer = Host.launch(shadowOf(again).nextStartedActivityForResult.intent) as NotificationActivity
        Host.runUntil { answer.viewState.getParcelable<Notification>("extra.NOTIFICATION")!!.isRead }
        assertTrue(Host.visibleTexts(answer).any { "Loops" in it })
    }

    companion object {
        /**
         * Tags under which the screens add their dialogs, each spelled as a dialog class name;
         * dialog(tag) looks them up.
         */
        private const val LANGUAGE_DIALOG = "ru.lanrafen.android.dialog.LanguageDialog"
        private const val EDIT_DIALOG = "ru.lanrafen.android.dialog.EditDialog"
        private const val COUNTRIES_DIALOG = "ru.lanrafen.android.dialog.CountriesDialog"
        private const val DELETE_DIALOG = "ru.lanrafen.android.dialog.DeleteAccountDialog"
    }
}
