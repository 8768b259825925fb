/*
 * Runs the app's main screen. Four tab fragments (course, tasks, help and community) share one
 * container and are switched by a bottom navigation bar. A side drawer sends its tab entries
 * through that bar and opens separate activities for its other entries. selectedItemId is the
 * shared state: the bottom-bar listener sets it, and the fragment switching, toolbar title,
 * floating buttons and fragment lifecycle callback all read it. The presenter is attached in
 * onResume and detached in onDestroy, and the MainView overrides below render what it supplies.
 * Incoming intents carrying a URL are routed by path to a tab, an activity, or a presenter lookup
 * that opens a lecture, task, question or post.
 */
package ru.lanrafen.android.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.hitechrush.jaxarush.BuildConfig
import com.hitechrush.jaxarush.R
import java.util.Locale
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.nav_header_main.view.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.community.CommunityFragment
import ru.lanrafen.android.course.tabs.CourseTabsFragment
import ru.lanrafen.android.dialog.ExitDialog
import ru.lanrafen.android.dialog.NewLevelDialog
import ru.lanrafen.android.help.HelpFragment
import ru.lanrafen.android.ui.tasks.tabs.TasksPagerFragment
import ru.lanrafen.android.extensions2.getFCMToken as fetchFcmToken
import ru.lanrafen.android.extensions2.formattedPremiumStatus as formatPremiumStatus
import ru.lanrafen.android.extensions2.hideVisibleFragment
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.isVisible
import ru.lanrafen.android.extensions2.sendActionViewImplicitIntent
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.showImmediateUpdateCancelSnackbar
import ru.lanrafen.android.extensions2.startActivity
import ru.lanrafen.android.extensions2.unregisterLocalReceiver
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.achievements.AchievementsListView
import ru.lanrafen.android.achievements.InAppUpdateManager
import ru.lanrafen.android.achievements.NetworkMonitor
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.extensions2.removeAchievementDialog
import ru.lanrafen.android.core.TaskNavigator.showTaskActivity
import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.ui.about.AboutActivity
import ru.lanrafen.android.ui.achievements.AchievementsActivity
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.chat.groups.ChatGroupsActivity
import ru.lanrafen.android.ui.community.posts.post.PostActivity
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.ui.forum.ForumActivity
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.ui.kick.KickActivity
import ru.lanrafen.android.ui.notifications.NotificationsActivity
import ru.lanrafen.android.ui.quizzes.app.QuizzesAppActivity
import ru.lanrafen.android.ui.settings.SettingsActivity
import ru.lanrafen.android.utils.glide.GlideOptions.getCircleCropWithPlaceholder as profilePictureOptions
import ru.lanrafen.android.widgets.search.MaterialSearchView

/**
 * Acts as the presenter's MainView and as the drawer's item listener, so drawer taps arrive in
 * onNavigationItemSelected below.
 */
class MainActivity : BaseActivity(), MainView, NavigationView.OnNavigationItemSelectedListener {

    /**
     * All four dependencies are resolved lazily through Koin on first use rather than at
     * construction.
     */
    private val presenter: MainPresenter2 by inject()
    private val inAppUpdateManager: InAppUpdateManager by inject()
    private val networkMonitor: NetworkMonitor by inject()
    private val preferencesHelper: PreferencesManager by inject()

    /**
     * Assigned in setupNavigationDrawer during onCreate; onOptionsItemSelected relies on that
     * having run.
     */
    private lateinit var drawerToggle: ActionBarDrawerToggle
    /**
     * Kept only so onDestroy can unregister the same instance that registerOpenTasksReceiver
     * registered.
     */
    private lateinit var receiver: BroadcastReceiver
    /**
     * The four tags are fragment class names, used both to add the tab fragments and to find them
     * again after recreation.
     */
    private val courseTag = CourseTabsFragment::class.java.name
    private val tasksTag = TasksPagerFragment::class.java.name
    private val helpTag = HelpFragment::class.java.name
    private val communityTag = CommunityFragment::class.java.name
    /**
     * Starts on the course tab, so a fresh launch shows CourseTabsFragment. It is overwritten from
     * the saved bundle in onViewStateRestored and from the bottom bar.
     */
    private var selectedItemId = R.id.course
    /**
     * Reacts only to fragments attached directly to supportFragmentManager, since it is registered
     * with recursive set to false.
     */
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        // When the fragment whose view was just created belongs to the selected tab, that fragment
        // is brought on screen. For example, with selectedItemId at R.id.help, HelpFragment's view
        // creation calls hideHelpFragment, which shows HelpFragment. Views of other fragments are
        // ignored.
        override fun onFragmentViewCreated(fm: FragmentManager, fragment: Fragment, v: View, savedInstanceState: Bundle?) {
            super.onFragmentViewCreated(fm, fragment, v, savedInstanceState)
            when (selectedItemId) {
                R.id.community -> if (fragment is CommunityFragment) {
                    hideCommunityFragment()
                }
                R.id.course -> if (fragment is CourseTabsFragment) {
                    hideCourseFragment()
                }
                R.id.help -> if (fragment is HelpFragment) {
                    hideHelpFragment()
                }
                R.id.tasks -> if (fragment is TasksPagerFragment) {
                    hideTasksFragment()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupToolbar(toolbar)
        setupNavigationDrawer()
        setupBottomNavigation()
        updateToolbarTitle()
        setupFloatingButtons()
        applyFabVisibility()
        // Registered before ensureTabFragments adds the fragments, so the callback is already
        // listening when their views are created and can show the selected one.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
        ensureTabFragments()
        registerOpenTasksReceiver()
        // Launch intents are handled only on a fresh start; on recreation the restored tab is kept
        // instead of replaying the intent.
        if (savedInstanceState == null) {
            scheduleIntentHandling()
        }
        observeProfileState()
        // The token is passed on to the presenter, which decides whether it needs sending.
        fetchFcmToken { token ->
            presenter.sendFCMTokenIfNeed(token)
        }
    }

    /**
     * Intents delivered to an existing instance are routed at once, without the startup delay used
     * in scheduleIntentHandling.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntentData(intent)
    }

    /**
     * Saves only the selected tab id under "extra.NAVIGATION_ITEM"; onViewStateRestored reads the
     * same key back.
     */
    override val viewState get() = Bundle().apply {
        putInt("extra.NAVIGATION_ITEM", selectedItemId)
    }

    override fun onRetry() {
        presenter.getMainActivityData()
    }

    /**
     * The four tab ids are sent through the bottom bar, whose listener does the actual switching.
     * All other ids open an activity or a URL. The drawer is closed and true returned for every
     * item, including unknown ids.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.about -> startActivity<AboutActivity>()
            R.id.achievements -> startActivity<AchievementsActivity>()
            R.id.bookmarks -> startActivity<BookmarksActivity>()
            R.id.chat -> startActivity<ChatGroupsActivity>()
            R.id.community -> bottomNavigationView.selectedItemId = R.id.community
            R.id.course -> bottomNavigationView.selectedItemId = R.id.course
            R.id.forum -> startActivity<ForumActivity>()
            R.id.help -> bottomNavigationView.selectedItemId = R.id.help
            R.id.kicks -> startActivity<KickActivity>()
            R.id.notifications -> startActivity<NotificationsActivity>()
            R.id.quizzes -> startActivity<QuizzesAppActivity>()
            // Opens the app_url string formatted with this build's application id through an
            // implicit VIEW intent.
            R.id.rateApp -> sendActionViewImplicitIntent(getString(R.string.app_url, BuildConfig.APPLICATION_ID))
            R.id.settings -> startActivity<SettingsActivity>()
            R.id.tasks -> bottomNavigationView.selectedItemId = R.id.tasks
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Hides the achievements entry in the drawer menu; nothing here shows it again.
     */
    override fun showEmptyState() {
        navigationView.menu
                .findItem(R.id.achievements)
                .isVisible = false
    }

    /**
     * Fills the drawer header with profile data. The level line includes the city only when it is
     * non-empty: level 5 with city Paris gives "5", the level string, a comma and "Paris", and an
     * empty city drops the comma part.
     */
    override fun showProfile(profile: Profile) {
        val header = navigationView.getHeaderView(0)
        header.headerProfileContainer.visible()
        header.profileName.text = profile.displayName
        header.profileLevel.text = if (profile.city.isNotEmpty()) {
            String.format(Locale.getDefault(), "%d %s, %s",
                profile.level, getString(R.string.level), profile.city)
        } else {
            String.format(Locale.getDefault(), "%d %s",
                profile.level, getString(R.string.level))
        }
        // A black matter count of 12 is shown as "x 12".
        header.profileBlackMatter.text = String.format(Locale.getDefault(), "x %d", profile.blackMatter)
        header.profileRating.text = profile.rating.toString()
        Glide.with(this)
                .load(profile.pictureUrl)
                .apply(profilePictureOptions())
                .into(header.profilePicture)
        header.premiumStatus.visible()
        // Only the exact status string "FREE" selects the no-subscription background; every other
        // value, including an empty one, gets the premium background.
        header.premiumStatus.background = if (profile.premiumStatus == "FREE") {
            ContextCompat.getDrawable(this, R.drawable.bg_no_subscription)
        } else {
            ContextCompat.getDrawable(this, R.drawable.bg_premium_subscription)
        }
        header.premiumStatus.text = formatPremiumStatus(profile.premiumStatus)
        header.profilePicture.setOnClickListener {
            startActivity<SettingsActivity> {
                // Same extra and value as in showUserProfile, so both open the same settings
                // page.
                putExtra("extra.CURRENT_ITEM", 1)
            }
        }
    }

    /**
     * Drives the badge on the notifications drawer item. For example, a counter of 3 shows "3",
     * while 0 or any negative value hides the badge.
     */
    override fun showTab(counter: Int) {
        val item = navigationView.menu
            .findItem(R.id.notifications)
        val itemView = (item.actionView as LinearLayout)
            .findViewById<View>(R.id.notificationsChip) as TextView
        if (counter > 0) {
            itemView.visible()
            itemView.text = counter.toString()
        } else {
            itemView.invisible()
        }
    }

    /**
     * Loading and not loading only switch the lecture button's label between the resume and start
     * strings.
     */
    override fun showLoading() {
        openLectureFab.setFabText(getString(R.string.resume))
    }

    override fun hideLoading() {
        openLectureFab.setFabText(getString(R.string.start))
    }

    /**
     * Back first closes the drawer, then collapses an expanded search, and otherwise asks for
     * confirmation. super is never called, so the back stack entries added in ensureTabFragments
     * are not popped by the back key.
     */
    override fun onBackPressed() {
        when {
            drawerLayout.isDrawerOpen(GravityCompat.START) -> drawerLayout.closeDrawer(GravityCompat.START)
            searchView.isExpanded() -> searchView.hideSearchLayout()
            else -> showExitDialog()
        }
    }

    /**
     * Undoes the three registrations made in onCreate and onResume. receiver must already be set,
     * which registerOpenTasksReceiver does in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.setView(null)
        unregisterLocalReceiver(receiver)
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
    }

    /**
     * The toggle handles the home/hamburger button, but its result is ignored and super's answer
     * is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        drawerToggle.onOptionsItemSelected(item)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs its restore steps only when a saved bundle exists. A bundle lacking
     * "extra.NAVIGATION_ITEM" makes getInt return 0, which matches no tab id, so the tab-based
     * switches then do nothing.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // A dialog fragment restored by the fragment manager loses its exit lambda, so the
            // listener is attached again here.
            restoreExitDialog()
            removeAchievementDialog()
            selectedItemId = savedInstanceState.getInt("extra.NAVIGATION_ITEM")
        }
    }

    /**
     * Asks the newly selected tab's fragment to refresh its current page; a missing fragment makes
     * each loader a no-op.
     */
    private fun loadSelectedTabFragment() {
        when (selectedItemId) {
            R.id.community -> loadCommunityFragment()
            R.id.course -> loadCourseFragment()
            R.id.help -> loadHelpFragment()
            R.id.tasks -> loadTasksFragment()
        }
    }

    private fun loadTasksFragment() {
        (supportFragmentManager
            .findFragmentByTag(tasksTag) as TasksPagerFragment?)
            ?.refreshCurrentFragment()
    }

    /**
     * Switches to the tasks tab, then moves the pager to its first inner tab; this is the target
     * of the OPEN_NEW_TASKS broadcast.
     */
    private fun openNewTasks() {
        showTasksTab()
        (supportFragmentManager.findFragmentByTag(tasksTag) as TasksPagerFragment?)
            ?.selectFirstTab()
    }

    // Adds every tab fragment once, hidden, so switching tabs only shows the selected one
    private fun ensureTabFragments() {
        // Each fragment is added only if its tag is absent. After recreation the fragment manager
        // has already restored them, so this step adds no duplicates.
        if (supportFragmentManager.findFragmentByTag(courseTag) == null) {
            supportFragmentManager.beginTransaction().run {
                val fragment: Fragment = CourseTabsFragment.newInstance()
                add(R.id.content, fragment, courseTag)
                // Each add is also recorded on the back stack under its own tag.
                addToBackStack(courseTag)
                // Added hidden; the lifecycle callback or a tab switch shows the right one later.
                hide(fragment)
                commit()
            }
        }
        if (supportFragmentManager.findFragmentByTag(tasksTag) == null) {
            supportFragmentManager.beginTransaction().run {
                val fragment: Fragment = TasksPagerFragment.newInstance()
                add(R.id.content, fragment, tasksTag)
                addToBackStack(tasksTag)
                hide(fragment)
                commit()
            }
        }
        if (supportFragmentManager.findFragmentByTag(helpTag) == null) {
            supportFragmentManager.beginTransaction().run {
                val fragment: Fragment = HelpFragment.newInstance()
                add(R.id.content, fragment, helpTag)
                addToBackStack(helpTag)
                hide(fragment)
                commit()
            }
        }
        if (supportFragmentManager.findFragmentByTag(communityTag) == null) {
            supportFragmentManager.beginTransaction().run {
                val fragment: Fragment = CommunityFragment.newInstance()
                add(R.id.content, fragment, communityTag)
                addToBackStack(communityTag)
                hide(fragment)
                commit()
            }
        }
    }

    /**
     * Refreshes the community tab's current page when its fragment exists.
     */
    private fun loadCommunityFragment() {
        (supportFragmentManager.findFragmentByTag(communityTag) as CommunityFragment?)
            ?.refreshCurrentFragment()
    }

    private fun loadCourseFragment() {
        (supportFragmentManager.findFragmentByTag(courseTag) as CourseTabsFragment?)
            ?.refreshCurrentFragment()
    }

    private fun loadHelpFragment() {
        (supportFragmentManager.findFragmentByTag(helpTag) as HelpFragment?)
            ?.refreshCurrentPage()
    }

    /**
     * Despite its name, this hides whatever hideVisibleFragment selects and shows the community
     * fragment, all in one transaction. If the tag is not found, nothing is committed, so the hide
     * step is dropped too. The course, help and tasks variants below work the same way with their
     * own tags.
     */
    private fun hideCommunityFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager
            .findFragmentByTag(communityTag)
            ?.run {
                transaction.show(this)
                // commitAllowingStateLoss lets the switch run even after state has been saved,
                // where plain commit would throw IllegalStateException.
                transaction.commitAllowingStateLoss()
            }
    }

    private fun hideCourseFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager
            .findFragmentByTag(courseTag)
            ?.run {
                transaction.show(this)
                transaction.commitAllowingStateLoss()
            }
    }

    private fun hideHelpFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager
            .findFragmentByTag(helpTag)
            ?.run {
                transaction.show(this)
                transaction.commitAllowingStateLoss()
            }
    }

    private fun hideTasksFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hideVisibleFragment(supportFragmentManager)
        supportFragmentManager
            .findFragmentByTag(tasksTag)
            ?.run {
                transaction.show(this)
                transaction.commitAllowingStateLoss()
            }
    }

    /**
     * Dispatches on the already updated selectedItemId to show that tab's fragment; an id outside
     * the four tabs does nothing.
     */
    private fun hideTabFragments() {
        when (selectedItemId) {
            R.id.community -> hideCommunityFragment()
            R.id.course -> hideCourseFragment()
            R.id.help -> hideHelpFragment()
            R.id.tasks -> hideTasksFragment()
        }
    }

    /**
     * Sets the toolbar title for the selected tab and leaves it unchanged for any other id.
     */
    private fun updateToolbarTitle() {
        when (selectedItemId) {
            R.id.community -> toolbarTitle.text = getString(R.string.toolbar_community)
            R.id.course -> toolbarTitle.text = getString(R.string.toolbar_course)
            R.id.help -> toolbarTitle.text = getString(R.string.toolbar_help)
            R.id.tasks -> toolbarTitle.text = getString(R.string.toolbar_tasks)
        }
    }

    /**
     * Each resume re-attaches the view, reloads the main data, retries the first-run achievements
     * check and checks for an app update.
     */
    override fun onResume() {
        super.onResume()
        presenter.setView(this)
        presenter.getMainActivityData()
        checkFirstRun()
        inAppUpdateManager.checkForUpdate()
    }

    fun checkFirstRun() {
        // Needs network and an authorized user; otherwise it is retried on the next onResume. The
        // flag is cleared before getAchievements so it runs at most once.
        if (isReady && networkMonitor.isNetworkConnected() && preferencesHelper.isUserLoggedIn()) {
            isReady = false
            presenter.getAchievements()
        }
    }

    /**
     * Looks the dialog up by the same class-name tag that showExitDialog uses.
     */
    private fun restoreExitDialog() {
        val fragment = supportFragmentManager.findFragmentByTag(ExitDialog::class.java.name)
        if (fragment != null) {
            (fragment as ExitDialog).setOnExitListener { finish() }
        }
    }

    /**
     * Handles both user taps and programmatic changes of selectedItemId, since the show*Tab
     * helpers and the drawer set the bar's selection.
     */
    private fun setupBottomNavigation() {
        bottomNavigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Must be assigned first, because every call below reads selectedItemId.
                selectedItemId = item.itemId
                hideTabFragments()
                loadSelectedTabFragment()
                updateToolbarTitle()
                applyFabVisibility()
                invalidateOptionsMenu()
                // Keeps the drawer's checked entry in step with the bottom bar by matching the
                // item's title text.
                checkNavigationItem(item.title)
                return true
            }
        })
    }

    /**
     * Wires the drawer and its header. The header inflated here gets a click handler on its avatar
     * that reloads the main data.
     */
    private fun setupNavigationDrawer() {
        // Uses 0 for both accessibility description resources.
        drawerToggle = ActionBarDrawerToggle(
            this,
            drawerLayout,
            toolbar,
            0,
            0
        ).apply {
            drawerLayout.addDrawerListener(this)
            syncState()
        }
        navigationView.setNavigationItemSelectedListener(this)
        // Marks the first drawer menu entry as checked until checkNavigationItem updates it.
        navigationView.menu.getItem(0).isChecked = true
        val navHeader = navigationView.inflateHeaderView(R.layout.nav_header_main)
        val avatarIv = navHeader.avatarIv
        avatarIv.setOnClickListener { presenter.getMainActivityData() }
    }

    /**
     * The lecture button starts extended and asks the presenter for a recommended lecture. The
     * question button opens the add-question flow of HelpFragment when it exists.
     */
    private fun setupFloatingButtons() {
        openLectureFab.run {
            setExtended(true)
            setOnClickListener { presenter.getRecommendLecture() }
        }

        addQuestionFab.setOnClickListener {
            (supportFragmentManager.findFragmentByTag(helpTag) as HelpFragment?)
                ?.openAddQuestion()
        }
    }

    /**
     * Connects this activity to the in-app update manager. When a flexible install reports back, a
     * snackbar is shown on the bottom bar, and its action resets the prompt and checks for an
     * update again.
     */
    private fun observeProfileState() {
        inAppUpdateManager.attachActivity(this)
        inAppUpdateManager.setFlexibleInstallCallback {
            getRootView()?.showImmediateUpdateCancelSnackbar {
                inAppUpdateManager.resetPrompt()
                inAppUpdateManager.checkForUpdate()
            }
        }
    }

    /**
     * Handles the launch intent 500 ms later on the drawer's message queue instead of inside
     * onCreate. A null intent schedules nothing.
     */
    private fun scheduleIntentHandling() {
        intent?.let { startIntent ->
            drawerLayout.postDelayed({
                handleIntentData(startIntent)
            }, 500L)
        }
    }

    /**
     * Each show*Tab helper selects a bottom-bar item, which switches the fragment through the
     * listener, and then picks an inner tab in that fragment when it exists.
     */
    private fun showHelpTab() {
        bottomNavigationView.selectedItemId = R.id.help
        (supportFragmentManager.findFragmentByTag(helpTag) as HelpFragment?)?.selectAllTab()
    }

    /**
     * Shown under its class name as tag so restoreExitDialog can find it after recreation;
     * confirming finishes the activity.
     */
    private fun showExitDialog() {
        ExitDialog.newInstance().also { it.setOnExitListener { finish() } }.show(
            supportFragmentManager,
            ExitDialog::class.java.name
        )
    }

    private fun showCommunityTab() {
        bottomNavigationView.selectedItemId = R.id.community
        (supportFragmentManager.findFragmentByTag(communityTag) as CommunityFragment?)?.selectGroupsTab()
    }

    private fun showCourseTab() {
        bottomNavigationView.selectedItemId = R.id.course
        (supportFragmentManager.findFragmentByTag(courseTag) as CourseTabsFragment?)?.selectLectures()
    }

    private fun showHelpMyTab() {
        bottomNavigationView.selectedItemId = R.id.help
        (supportFragmentManager.findFragmentByTag(helpTag) as HelpFragment?)?.selectMyTab()
    }

    private fun showGroupsPostsTab() {
        bottomNavigationView.selectedItemId = R.id.community
        (supportFragmentManager.findFragmentByTag(communityTag) as CommunityFragment?)?.selectPostsTab()
    }

    private fun showQuestsTab() {
        bottomNavigationView.selectedItemId = R.id.course
        (supportFragmentManager
            .findFragmentByTag(courseTag) as CourseTabsFragment?)
            ?.selectQuests()
    }

    private fun showTasksTab() {
        bottomNavigationView.selectedItemId = R.id.tasks
    }

    /**
     * Maps the title of the selected bottom item to a drawer id. The groups string maps to the
     * community entry, and any unmatched title falls back to course.
     */
    private fun checkNavigationItem(title: CharSequence) {
        val menuItemId: Int = when (title) {
            getString(R.string.course) -> R.id.course
            getString(R.string.tasks) -> R.id.tasks
            getString(R.string.help) -> R.id.help
            getString(R.string.groups) -> R.id.community
            else -> R.id.course
        }
        navigationView.setCheckedItem(menuItemId)
    }

    /**
     * Listens on the in-process LocalBroadcastManager for "action.OPEN_NEW_TASKS"; any other
     * action reaching it is ignored.
     */
    private fun registerOpenTasksReceiver() {
        val filter = IntentFilter()
        filter.addAction("action.OPEN_NEW_TASKS")
        val openTasksReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "action.OPEN_NEW_TASKS" -> openNewTasks()
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(openTasksReceiver, filter)
        // Stored after registration so onDestroy unregisters this exact instance.
        receiver = openTasksReceiver
    }

    fun getBottomNavigationView(): View = bottomNavigationView

    fun getSearchView(): MaterialSearchView = searchView

    /**
     * The bottom bar serves as the root view, so snackbars such as the update prompt anchor to it.
     */
    override fun getRootView(): View? = getBottomNavigationView()

    /**
     * Routes notification and deep-link intents. The two notification extras go to the presenter
     * on every call, even when they are null or the intent has no URL.
     */
    private fun handleIntentData(intent: Intent?) {
        val action = intent?.action
        val data = intent?.data
        val fcmID = intent?.getStringExtra("extra.EXTRA_NOTIFICATION_FCM_ID")
        val pushType = intent?.getStringExtra("extra.EXTRA_NOTIFICATION_PUSH_TYPE")
        presenter.handleNotification(fcmID, pushType)
        // This reduces to data != null: any intent with a URL is routed, whatever its action.
        if ((Intent.ACTION_VIEW == action || data != null) && data != null) {
            val path = data.encodedPath.orEmpty()
            // Prefix order matters because the first match wins. "/groups/posts" is checked before
            // the other groups paths, "/help/my" before "/help", and "/quests/lectures" before
            // "/quests". For example, "/help/my/42" opens the help tab's My page, and
            // "/quests/lectures/7" only opens the course tab.
            when {
                path.startsWith("/groups/posts") -> {
                    showGroupsPostsTab()
                }
                path.startsWith("/groups/all") ||
                path.startsWith("/groups/my") -> {
                    showCommunityTab()
                }
                path.startsWith("/help/my") -> {
                    showHelpMyTab()
                }
                // "/help" alone already covers "/help/friends" and every other help path not
                // matched above.
                path.startsWith("/help") || path.startsWith("/help/friends") -> {
                    showHelpTab()
                }
                path.startsWith("/quests/lectures") -> {
                    showCourseTab()
                }
                path.startsWith("/quests") -> {
                    showQuestsTab()
                }
                // "/tasks" alone already covers the two longer task prefixes.
                path.startsWith("/tasks") ||
                path.startsWith("/tasks/my") ||
                path.startsWith("/tasks/unsolved") -> {
                    showTasksTab()
                }
                path.startsWith("/dialogues/notices") -> {
                    startActivity<NotificationsActivity>()
                }
                path.startsWith("/me/achievements") -> {
                    startActivity<AchievementsActivity>()
                }
                path.startsWith("/me/settings") -> {
                    startActivity<SettingsActivity>()
                }
                // Paths under "/prices" are accepted and deliberately do nothing.
                path.startsWith("/prices") -> {
                    // ignore
                }
                else -> {
                    // Reached only when no prefix matched, so these checks look anywhere in the
                    // path. For example, "/en/quests/lectures/7" loads lecture "7" through the
                    // presenter. A missing encodedPath becomes "" and ends up here with a null
                    // last segment.
                    val lastPathSegment = data.lastPathSegment
                    if (lastPathSegment != null) {
                        // The first contained fragment wins and returns early, so a path with both
                        // "/tasks" and "/help" is treated as a task.
                        when {
                            path.contains("/quests/lectures") -> {
                                presenter.getLecture(lastPathSegment)
                                return
                            }
                            path.contains("/tasks") -> {
                                presenter.getTask(lastPathSegment)
                                return
                            }
                            path.contains("/help") -> {
                                presenter.getQuestion(lastPathSegment)
                                return
                            }
                            path.contains("/groups/posts") -> {
                                presenter.getPost(lastPathSegment)
                                return
                            }
                        }
                    }
                    // With no usable last segment, as for a bare "/", the URL is dropped without
                    // opening anything.
                    if (!data.lastPathSegment.isNullOrEmpty()) {
                        // Links not handled above are passed on with an implicit VIEW intent
                        startActivity(Intent(Intent.ACTION_VIEW).apply {
                            setData(data)
                        })
                    }
                }
            }
        }
    }

    /**
     * Only the course tab shows the lecture button and only the help tab shows the add-question
     * button; an unknown id leaves both as they are.
     */
    private fun applyFabVisibility() {
        when (selectedItemId) {
            R.id.community -> {
                addQuestionFab.invisible()
                openLectureFab.invisible()
            }
            R.id.course -> {
                addQuestionFab.invisible()
                openLectureFab.visible()
            }
            R.id.help -> {
                addQuestionFab.visible()
                openLectureFab.invisible()
            }
            R.id.tasks -> {
                addQuestionFab.invisible()
                openLectureFab.invisible()
            }
        }
    }

    /**
     * Request 98 reaches the presenter only with RESULT_OK, and other results for 98 are dropped.
     * Every other request code goes to inAppUpdateManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            98 -> if (resultCode == RESULT_OK) {
                presenter.getProfile()
            }
            else -> inAppUpdateManager.onActivityResult(requestCode, resultCode)
        }
    }

    /**
     * Opening a task is delegated to TaskNavigator.showTaskActivity with this activity as context.
     */
    override fun showTask(task: Task) {
        showTaskActivity(this, task)
    }

    /**
     * Builds a list view bound to achievementContainer and the given profile id. Each achievement
     * it reports back is marked reported through the presenter.
     */
    override fun showAchievements(achievements: List<Achievement>, profileId: Int) {
        AchievementsListView(this, achievementContainer, profileId) {
            presenter.setAchievementReported(it)
        }.showAchievements(achievements)
    }

    /**
     * Acts only when finishProfileView exists and is not already visible, so repeated calls
     * neither re-show it nor rebind its listeners. Both tapping and closing disable notifications;
     * tapping also opens settings item 1.
     */
    override fun showUserProfile(profile: Profile) {
        finishProfileView
            ?.takeUnless { it.isVisible() }
            ?.run {
                show()
                setFinishProfileValues(profile)
                setOnFinishProfileViewClickListener {
                    presenter.disableNotifications()
                    startActivity<SettingsActivity> {
                        putExtra("extra.CURRENT_ITEM", 1)
                    }
                }
                setOnFinishProfileViewCloseListener {
                    presenter.disableNotifications()
                }
            }
    }

    override fun openLecture(lecture: Lecture) {
        startActivity<LectureActivity> {
            putExtra("extra.LECTURE", lecture)
        }
    }

    override fun showLecture(lecture: Lecture) {
        startActivity<LectureActivity> {
            putExtra("extra.LECTURE", lecture)
        }
    }

    override fun showQuestion(question: Question) {
        startActivity<QuestionActivity> {
            putExtra("extra.QUESTION", question)
        }
    }

    override fun showPost(post: Post) {
        startActivity<PostActivity> {
            putExtra("extra.POST", post)
        }
    }

    /**
     * Requires a stored profile, because the !! on getProfile() throws NullPointerException when
     * it returns null.
     */
    override fun showCounter(level: Int) {
        NewLevelDialog.newInstance(level, preferencesHelper.getProfile()!!.id)
            .show(supportFragmentManager, NewLevelDialog::class.java.name)
    }

    /**
     * Changes the lecture button's extended state only while it is visible; on other tabs the call
     * is ignored.
     */
    fun setOpenLectureExtended(extended: Boolean) {
        if (openLectureFab.isVisible()) {
            openLectureFab.setExtended(extended)
        }
    }

}
