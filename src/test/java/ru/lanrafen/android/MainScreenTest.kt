/*
 * Drives the app's screens under Robolectric against a server that the tests configure. It checks
 * where the splash and walkthrough route, how the main screen's bottom tabs, drawer, deep links
 * and back key behave, and how the screen reacts to a lost network, failed calls, a lost session
 * and a level rise. Each test first signs in or sets stored preferences, then starts an activity
 * and performs clicks or intents. After each action it lets queued work run through Host.run or
 * Host.runUntil before asserting. Started activities are read one at a time from the application's
 * shadow queue through started(), so each check consumes the intent it inspects and the next check
 * sees the one after it.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.hitechrush.jaxarush.BuildConfig
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import ru.lanrafen.android.community.CommunityFragment
import ru.lanrafen.android.course.tabs.CourseTabsFragment
import ru.lanrafen.android.dialog.ExitDialog
import ru.lanrafen.android.dialog.NewLevelDialog
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.help.HelpFragment
import ru.lanrafen.android.nonetwork.NoNetworkView
import ru.lanrafen.android.ui.about.AboutActivity
import ru.lanrafen.android.ui.achievements.AchievementsActivity
import ru.lanrafen.android.ui.auth.AuthActivity
import ru.lanrafen.android.ui.billing.BillingActivity
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.chat.groups.ChatGroupsActivity
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.ui.forum.ForumActivity
import ru.lanrafen.android.ui.kick.KickActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.notifications.NotificationsActivity
import ru.lanrafen.android.ui.quizzes.app.QuizzesAppActivity
import ru.lanrafen.android.ui.quizzes.start.QuizStartActivity
import ru.lanrafen.android.ui.settings.SettingsActivity
import ru.lanrafen.android.ui.splash.SplashActivity
import ru.lanrafen.android.ui.tasks.tabs.TasksPagerFragment
import ru.lanrafen.android.ui.walkthrough.WalkThroughActivity
import ru.lanrafen.android.widgets.progress.ProgressOverlayView
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner

@RunWith(HostRunner::class)
class MainScreenTest : StandInTest() {

    /** The intent of the next activity the app started, taken off the queue. */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /** The main screen of a signed-in user, started as the splash starts it, with its first load done. */
    private fun openMain(): ActivityController<MainActivity> {
        // Signs in only when the preferences show no logged-in user. A test that already signed in
        // a user and configured its profile therefore keeps that user.
        if (!preferences.isUserLoggedIn()) Host.signIn(server)
        // setup() takes the activity through create, start, resume and visible. The 1500 ms run
        // afterwards lets the first load finish before the controller is returned. Callers keep
        // the controller when they need newIntent.
        return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
            .also { Host.run(1500) }
    }

    /**
     * single() throws unless exactly one of the activity's fragments is visible, so it also proves
     * the previous tab was hidden.
     */
    private fun visibleTab(main: MainActivity): Fragment =
        main.supportFragmentManager.fragments.single { it.isVisible }

    /**
     * Reads the page index of the ViewPager inside the fragment's view. requireView throws if the
     * fragment has no view yet.
     */
    private fun pagerOf(fragment: Fragment) = fragment.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem

    @Test
    fun splashRoutesByTheStoredStateWhenTheAnimationEnds() {
        // Each call launches a fresh splash, waits 3000 ms for its animation to end and pairs the
        // splash with the first activity it started.
        fun route(): Pair<Activity, Intent> = Host.launchApp().let { splash -> Host.run(3000); splash to started() }

        // Start quiz finished, no subscription: the purchase screen, and after it, bought or not, the registration.
        runBlocking { preferences.setStartQuizFinished(true) }
        // The billing intent is kept so that the result can be delivered back to the same splash
        // that asked for it.
        val (splash, billing) = route()
        assertEquals(BillingActivity::class.java.name, billing.component!!.className)
        // RESULT_CANCELED shows that the splash moves on to registration even when nothing was
        // bought.
        shadowOf(splash).receiveResult(billing, Activity.RESULT_CANCELED, null)
        val auth = started()
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        assertTrue(auth.getBooleanExtra("extra.SHOW_REGISTRATION_FRAGMENT", false))
        assertTrue(auth.getBooleanExtra("extra.REGISTRATION_AFTER_START_QUIZ", false))

        // Finished with a subscription: the registration at once.
        runBlocking { preferences.setUserHasSubscription(true) }
        // Only the subscription flag changed since the first route, and the quiz-finished flag is
        // still set, so the billing step is skipped.
        assertEquals(AuthActivity::class.java.name, route().second.component!!.className)

        // Signed in: the main screen, or the start quiz while it is under way.
        Host.signIn(server)
        // Being signed in outweighs the quiz and subscription flags set earlier in this test.
        assertEquals(MainActivity::class.java.name, route().second.component!!.className)
        // With quizStarted also set, the same signed-in user is sent to QuizStartActivity instead
        // of MainActivity.
        runBlocking { preferences.setQuizStarted(true) }
        assertEquals(QuizStartActivity::class.java.name, route().second.component!!.className)
    }

    @Test
    fun walkthroughShowsFourPagesThenStartsTheQuizOrTheLogin() {
        val walkthrough = Host.launch(Intent(app, WalkThroughActivity::class.java))
        val pager = walkthrough.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(4, pager.adapter!!.count)
        // Jumps to the last of the four pages without smooth scrolling. The 300 ms run lets that
        // page lay out before its header text is read.
        pager.setCurrentItem(3, false)
        Host.run(300)
        assertTrue(Host.visibleTexts(walkthrough).contains(app.getString(R.string.get_started_fourth_fragment_header)))
        // The start button both starts the quiz and finishes the walkthrough, which isFinishing
        // confirms below.
        walkthrough.findViewById<View>(R.id.startButton).performClick()
        assertEquals(QuizStartActivity::class.java.name, started().component!!.className)
        assertTrue(walkthrough.isFinishing)

        // A second walkthrough is launched because the first one is already finishing.
        Host.launch(Intent(app, WalkThroughActivity::class.java)).findViewById<View>(R.id.loginTextView).performClick()
        val auth = started()
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        // The default of true makes this fail if the extra is absent, so the login intent must
        // carry the flag explicitly as false.
        assertFalse(auth.getBooleanExtra("extra.SHOW_REGISTRATION_FRAGMENT", true))
    }

    @Test
    fun bottomTabsAndDrawerSwitchTheTabAndItsToolbarTitle() {
        val main = openMain().get()
        val title = main.findViewById<TextView>(R.id.toolbarTitle)
        assertEquals(app.getString(R.string.toolbar_course), title.text)
        assertTrue(visibleTab(main) is CourseTabsFragment)

        val bottom = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Each triple holds a bottom item id, the toolbar title it must set and the fragment class
        // that must become the only visible tab.
        for ((id, toolbar, tab) in listOf(
            Triple(R.id.tasks, R.string.toolbar_tasks, TasksPagerFragment::class.java),
            Triple(R.id.help, R.string.toolbar_help, HelpFragment::class.java),
            Triple(R.id.community, R.string.toolbar_community, CommunityFragment::class.java)
        )) {
            // Setting selectedItemId goes through the same selection listener as a tap, so the
            // activity switches both fragment and title.
            bottom.selectedItemId = id
            Host.run(300)
            assertEquals(app.getString(toolbar), title.text)
            assertTrue(tab.isInstance(visibleTab(main)))
        }
        // The course entry is chosen from the drawer menu; the bottom bar's selection must then
        // follow it.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.course, 0)
        Host.run(300)
        assertEquals(R.id.course, bottom.selectedItemId)
        assertEquals(app.getString(R.string.toolbar_course), title.text)
        assertTrue(visibleTab(main) is CourseTabsFragment)
    }

    @Test
    fun drawerHeaderShowsTheProfileAndTheUnreadCount() {
        // Signing in here first means openMain skips its own sign-in, so the main screen loads the
        // profile fields set below.
        val user = Host.signIn(server).apply {
            fields["level"] = 7
            fields["city"] = "Omsk"
            fields["premiumStatus"] = "PREMIUM_PRO"
            blackMatter = 250
            // Two of the three notifications are unread, which is the 2 the drawer chip must show.
            notifications += mutableMapOf<String, Any?>("id" to 1, "isRead" to false)
            notifications += mutableMapOf<String, Any?>("id" to 2, "isRead" to false)
            notifications += mutableMapOf<String, Any?>("id" to 3, "isRead" to true)
        }
        val navigation = openMain().get().findViewById<NavigationView>(R.id.navigationView)
        val header = navigation.getHeaderView(0)
        assertEquals(user.name, header.findViewById<TextView>(R.id.profileName).text)
        // Level and city are joined as the number, the level string, a comma and the city, so 7
        // and Omsk give "7 <level>, Omsk".
        assertEquals("7 ${app.getString(R.string.level)}, Omsk", header.findViewById<TextView>(R.id.profileLevel).text)
        // A black matter count of 250 is shown with an "x " prefix.
        assertEquals("x 250", header.findViewById<TextView>(R.id.profileBlackMatter).text)
        assertEquals(app.getString(R.string.sub_status_premium_pro), header.findViewById<TextView>(R.id.premiumStatus).text)
        assertEquals("2", navigation.menu.findItem(R.id.notifications).actionView!!.findViewById<TextView>(R.id.notificationsChip).text)
        // The PREMIUM_PRO status loaded with the profile is also stored in the preferences as a
        // subscription.
        assertTrue(preferences.hasSubscription())

        header.findViewById<View>(R.id.profilePicture).performClick()
        val settings = started()
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // The profile picture opens settings at item 1. The default of 0 would fail the check if
        // the extra were missing.
        assertEquals(1, settings.getIntExtra("extra.CURRENT_ITEM", 0))
    }

    @Test
    fun drawerLinksOpenTheirScreens() {
        val main = openMain().get()
        val menu = main.findViewById<NavigationView>(R.id.navigationView).menu
        // started() takes one intent per item. An item that started nothing would throw there,
        // because nextStartedActivity gives null for the non-null return type.
        mapOf(
            R.id.about to AboutActivity::class.java, R.id.achievements to AchievementsActivity::class.java,
            R.id.bookmarks to BookmarksActivity::class.java, R.id.chat to ChatGroupsActivity::class.java,
            R.id.forum to ForumActivity::class.java, R.id.kicks to KickActivity::class.java,
            R.id.notifications to NotificationsActivity::class.java, R.id.quizzes to QuizzesAppActivity::class.java,
            R.id.settings to SettingsActivity::class.java
        ).forEach { (item, screen) ->
            menu.performIdentifierAction(item, 0)
            assertEquals(screen.name, started().component!!.className)
        }
        // Rate app starts a VIEW intent instead of one of the app's activities. Its data is
        // app_url filled in with the application id.
        menu.performIdentifierAction(R.id.rateApp, 0)
        val store = started()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(app.getString(R.string.app_url, BuildConfig.APPLICATION_ID), store.dataString)
    }

    @Test
    fun continueLearningOpensTheRecommendedLecture() {
        val main = openMain().get()
        val fab = main.findViewById<TextView>(R.id.openLectureFab)
        assertEquals(app.getString(R.string.start), fab.text)
        fab.performClick()
        // The lecture opens after an asynchronous load, so the test waits until an activity is
        // queued instead of waiting a fixed time. Peeking leaves that intent on the queue for
        // started().
        Host.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        val lecture = started()
        assertEquals(LectureActivity::class.java.name, lecture.component!!.className)
        // Reads the key of the first lecture of the first level of the first quest from the
        // server's seed data.
        @Suppress("UNCHECKED_CAST")
        val firstLecture = ((((server.seed["quests"] as List<Map<String, Any?>>)[0]["levels"] as List<Map<String, Any?>>)[0]
            ["lectures"] as List<Map<String, Any?>>)[0])["key"]
        assertEquals(firstLecture, lecture.getParcelableExtra<Lecture>("extra.LECTURE")!!.key)
        // After a lecture has been opened, the button text changes from start to resume.
        assertEquals(app.getString(R.string.resume), fab.text)
    }

    @Test
    fun deepLinksOpenTabsAndScreens() {
        val controller = openMain()
        val main = controller.get()
        // Delivers the link to the running activity through onNewIntent, then gives the tab switch
        // 500 ms.
        fun link(path: String) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://codeschool.example$path")))
            Host.run(500)
        }
        // The path chooses both tab and page: /help/my is help page 1, /quests/lectures is course
        // page 1 and /groups/posts is community page 0.
        link("/help/my")
        assertTrue(visibleTab(main) is HelpFragment)
        assertEquals(1, pagerOf(visibleTab(main)))
        link("/quests/lectures")
        assertTrue(visibleTab(main) is CourseTabsFragment)
        assertEquals(1, pagerOf(visibleTab(main)))
        link("/groups/posts")
        assertTrue(visibleTab(main) is CommunityFragment)
        assertEquals(0, pagerOf(visibleTab(main)))
        link("/tasks/unsolved")
        assertTrue(visibleTab(main) is TasksPagerFragment)
        // A profile path opens a separate activity instead of switching a tab.
        link("/me/achievements")
        assertEquals(AchievementsActivity::class.java.name, started().component!!.className)

        // Takes the first lecture of the second level, so the lecture opened here differs from the
        // one the start button opens.
        @Suppress("UNCHECKED_CAST")
        val key = ((((server.seed["quests"] as List<Map<String, Any?>>)[0]["levels"] as List<Map<String, Any?>>)[1]
            ["lectures"] as List<Map<String, Any?>>)[0])["key"] as String
        // A link with a language segment and a lecture key opens that lecture once it has loaded.
        link("/en/quests/lectures/$key")
        Host.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(key, started().getParcelableExtra<Lecture>("extra.LECTURE")!!.key)
    }

    /** A link the main screen loads by its key reaches the app from outside; an unrelated one doesn't. */
    @Test
    fun anOutsideLinkToALectureUnderAnotherSegmentResolvesToTheMainScreenWhichOpensIt() {
        val controller = openMain()
        // CATEGORY_BROWSABLE limits the query to intent filters that accept links from outside the
        // app.
        fun outside(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://codeschool.example$path")).addCategory(Intent.CATEGORY_BROWSABLE)
        // A path outside the handled segments resolves to no activity at all.
        assertTrue(app.packageManager.queryIntentActivities(outside("/en/blog/lecture1"), 0).isEmpty())
        val key = "syntax-0-0"
        val link = outside("/en/quests/lectures/$key")
        // single() requires exactly one activity to accept the lecture link, and the next line
        // requires that activity to be MainActivity.
        val target = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, target.name)
        // The resolved component is set on the intent before it is handed to the open screen.
        controller.newIntent(link.setClassName(target.packageName, target.name))
        Host.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(key, started().getParcelableExtra<Lecture>("extra.LECTURE")!!.key)
    }

    @Test
    fun backClosesTheDrawerThenTheSearchThenAsksToExit() {
        val main = openMain().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer opens without animation, but closing it on back is animated, so a frame must
        // be settled further down.
        drawer.openDrawer(GravityCompat.START, false)
        Host.run(300)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        main.onBackPressed()
        Host.run(500)
        drawer.computeScroll() // the next frame settles the closing drawer
        Host.run(100)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // With the drawer closed, the next back press goes to the open search view. The view
        // collapses and the activity stays.
        main.getSearchView().open(false)
        main.onBackPressed()
        Host.run(1000)
        assertFalse(main.getSearchView().isExpanded())
        assertFalse(main.isFinishing)

        // With nothing left open, the third back press shows ExitDialog under its class name as
        // tag. Confirming in the dialog finishes the activity.
        main.onBackPressed()
        Host.run(300)
        val dialog = main.supportFragmentManager.findFragmentByTag(ExitDialog::class.java.name) as ExitDialog
        dialog.requireView().findViewById<View>(R.id.exitConfirmTextView).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun offlineViewShowsWhenTheNetworkGoesOrACallFailsForItAndRetryReloads() {
        val user = Host.signIn(server)
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        // Keeps the connected network info so it can be restored after each offline phase.
        val online = manager.activeNetworkInfo
        // A disconnected Wi-Fi info. Setting it as active and calling the registered callbacks
        // makes the network look lost.
        val offline = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
            false, NetworkInfo.State.DISCONNECTED)
        val main = openMain().get()
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        // Searches only direct children of the content frame. The result is null when there is no
        // such view or more than one, so a duplicate also fails assertNotNull.
        fun noNetworkView() = content.children().filterIsInstance<NoNetworkView>().singleOrNull()
        val name = main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.profileName)
        assertEquals(null, noNetworkView())

        // The connection goes: the view shows; it comes back: the view goes and the screen reloads.
        connectivity.setActiveNetworkInfo(offline)
        // Calls every network callback registered with the ConnectivityManager, as a lost network
        // would.
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        Host.run(300)
        assertNotNull(noNetworkView())
        // The name is changed on the server before reconnecting, so the header shows it only after
        // the profile is fetched again.
        user.name = "Back online"
        connectivity.setActiveNetworkInfo(online)
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        Host.runUntil { name.text == user.name }
        assertEquals(null, noNetworkView())

        // A call fails for want of a network: the view shows; Retry reloads.
        connectivity.setActiveNetworkInfo(offline)
        // The avatar click starts a profile call while the offline info is active. That call's
        // failure brings up the offline view.
        main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.avatarIv).performClick()
        Host.run(300)
        user.name = "Retried"
        connectivity.setActiveNetworkInfo(online)
        // Retry is pressed after the online info is restored, so the reload succeeds and the
        // header shows "Retried".
        noNetworkView()!!.findViewById<View>(R.id.noNetworkAction).performClick()
        Host.runUntil { name.text == user.name }
    }

    @Test
    fun loadsShowProgressErrorsShowTheServersMessageAndALostSessionReturnsToSplash() {
        val controller = openMain()
        val main = controller.get()
        val content = main.findViewById<ViewGroup>(android.R.id.content)

        // Records, in order, each ProgressOverlayView added to or removed from the content frame.
        val progress = mutableListOf<String>()
        content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { if (child is ProgressOverlayView) progress += "shown" }
            override fun onChildViewRemoved(parent: View, child: View) { if (child is ProgressOverlayView) progress += "hidden" }
        })
        // Uses a lecture key the server has no lecture for, so the load ends in the not-found
        // message.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://codeschool.example/en/quests/lectures/NO_SUCH_LECTURE")))
        Host.runUntil { Host.visibleTexts(main).contains(app.getString(R.string.lecture_not_found)) }
        // Exactly one show and one hide means the overlay was neither added twice nor left behind.
        assertEquals(listOf("shown", "hidden"), progress)

        // With the server's sessions cleared, the next call no longer matches the stored session.
        server.sessions.clear()
        main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.avatarIv).performClick()
        Host.runUntil { shadowOf(app).peekNextStartedActivity() != null }
        val splash = started()
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // The splash starts before the stored login is cleared, which is why runUntil waits for
        // the logout below.
        assertTrue(splash.getBooleanExtra("extra.NOT_AUTHORIZED", false))
        Host.runUntil { !preferences.isUserLoggedIn() }
        assertEquals("", preferences.getSessionId())
        // Launching that splash with no user logged in leads, after its animation, to the
        // walkthrough.
        Host.launch(splash)
        Host.run(3000)
        assertEquals(WalkThroughActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun theNewLevelDialogShowsWhenTheLevelRises() {
        val user = Host.signIn(server)
        val main = openMain().get()
        // The server's level changes after the first load. The profile reload started by the
        // avatar click must then show NewLevelDialog, which runUntil waits for.
        user.fields["level"] = 1
        main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(R.id.avatarIv).performClick()
        Host.runUntil { main.supportFragmentManager.findFragmentByTag(NewLevelDialog::class.java.name) != null }
    }

    @Test
    fun anAnonymousLearnerIsAskedToFinishTheProfile() {
        // As the start quiz leaves the learner: an anonymous account, signed in.
        runBlocking { repository.getRegistrationAnonymousUser(); preferences.setUserLogin(true) }
        // The anonymous account and the login flag are set before the screen opens, so its first
        // load already sees an anonymous profile.
        val main = mainScreen()
        val prompt = main.findViewById<View>(R.id.finishProfileView)
        assertTrue(prompt.isShown)
        // The prompt's button opens settings at item 1, the same item the drawer's profile picture
        // opens.
        prompt.findViewById<View>(R.id.uiFinishProfileViewGoToSettings).performClick()
        val settings = started()
        assertEquals(SettingsActivity::class.java.name to 1, settings.component!!.className to settings.getIntExtra("extra.CURRENT_ITEM", 0))
    }

    /**
     * Lists direct children in index order only; nested views are not searched.
     */
    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }
}
