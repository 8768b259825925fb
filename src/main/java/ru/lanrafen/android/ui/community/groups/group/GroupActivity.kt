/*
 * Shows one group's header, its posts in three sorted tabs, and a join/leave control, and keeps
 * the viewer's membership in step with a presenter. The group, selected tab, membership status and
 * member id are read in onViewStateRestored, from the launching intent or from saved state, and
 * are written back through viewState; onCreate depends on them already being set. Joining or
 * leaving goes through the presenter, whose callbacks update the badge, the stored status and the
 * options menu, and send a local broadcast carrying the group key. The postponed enter transition
 * is released only from animateContentIn, after the header picture loads or fails, or at once when
 * there is no picture.
 */
package ru.lanrafen.android.ui.community.groups.group

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.hitechrush.jaxarush.R
import java.util.Locale
import kotlinx.android.synthetic.main.activity_group.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.GroupMember
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.addOnPageSelectedListener
import ru.lanrafen.android.extensions2.getFragmentPagerAdapter
import ru.lanrafen.android.extensions2.setupSwipeRefreshLayout
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.getStringExt
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.popupmenu.PopupMenuWrapper
import ru.lanrafen.android.ui.community.groups.group.posts.GroupPostsFragment
import ru.lanrafen.android.utils.glide.GlideOptions.getCircleCropOptions as circleCropOptions

class GroupActivity : BaseActivity(), GroupView {

    override fun getRootView(): View = rootLayout

    private val presenter by inject<GroupPresenter>()

    private lateinit var group: Group
    /**
     * Index of the selected pager tab, 0 to 2; the page listener keeps it current and viewState
     * saves it.
     */
    private var currentItem = 0

    /**
     * "UNKNOWN" means the viewer is not a member; "MEMBER" and "EDITOR" allow leaving the group.
     */
    private var memberStatus = "UNKNOWN"
    /**
     * Membership id passed to removeGroupMember; it stays 0 until it is restored or set by
     * onMemberJoined.
     */
    private var groupMemberId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)

        // Held back so the shared-element transition waits for the header content; it is released
        // in animateContentIn.
        ActivityCompat.postponeEnterTransition(this)

        setupToolbar(toolbar)

        // The lateinit group must already be set by onViewStateRestored here, or this call throws.
        showGroupInfo()
        setupPager()
        setupRefresh()

        eventTracker.logContentTypeEvent("group", group.id)
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * The order must match getTabTitles, because setupPager pairs the two arrays by index.
     */
    private fun createPageFragments(): Array<Fragment> = arrayOf(
            GroupPostsFragment.newInstance(group.key, "POPULAR"),
            GroupPostsFragment.newInstance(group.key, "NEW"),
            GroupPostsFragment.newInstance(group.key, "OLD")
    )

    private fun getTabTitles() = arrayOf(
            getString(R.string.tab_group_popular),
            getString(R.string.tab_group_new),
            getString(R.string.tab_group_old)
    )

    private fun joinGroup() {
        // Only non-members can join; tapping the badge while already a member does nothing.
        if (memberStatus == "UNKNOWN") {
            presenter.addMemberToGroup(group.key)
        }
    }

    /**
     * Only MEMBER and EDITOR can leave, the same statuses that make the more item visible.
     */
    private fun removeMember() {
        if (memberStatus == "MEMBER"
                || memberStatus == "EDITOR") {
            presenter.removeGroupMember(group.key, groupMemberId)
        }
    }

    private fun broadcastMemberStatus() {
        val intent = Intent()
        intent.action = "action.GROUP_MEMBER_STATUS_CHANGED"
        // Receivers learn which group changed from this key; the new status itself is not sent.
        intent.putExtra("extra.GROUP_KID", group.key)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun showGroupInfo() {
        toolbarTitle.text = group.title
        groupTitle.text = group.title
        // For example, usersCount 12 gives "12 " followed by the group_users string.
        groupUsersCount.text = String.format(Locale.getDefault(), "%d %s", group.usersCount, getString(R.string.group_users))
        groupDesc.text = group.description

        // Any status other than UNKNOWN shows the member badge, including statuses for which the
        // more menu stays hidden.
        if (memberStatus != "UNKNOWN") {
            groupMemberStatus.text = getString(R.string.member)
            groupMemberStatus.setBackgroundResource(R.drawable.bg_group_member)
            groupMemberStatus.setTextColor(ContextCompat.getColor(this, R.color.group_member_text))
        } else {
            groupMemberStatus.text = getString(R.string.join)
            groupMemberStatus.setBackgroundResource(R.drawable.bg_group_add)
            groupMemberStatus.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
        groupMemberStatus.setOnClickListener { joinGroup() }

        // Names the header after the group key for the shared-element enter transition postponed
        // in onCreate.
        titleContainer.transitionName = group.key

        // With no picture, no Glide listener is set, so animateContentIn is called here directly.
        if (group.pictureUrl.isNotEmpty()) {
            groupPicture.visible()
            Glide.with(this)
                    .load(group.pictureUrl)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            animateContentIn(); return false
                        }

                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            animateContentIn(); return false
                        }
                    })
                    .into(groupPicture)
        } else {
            groupPicture.invisible()
            animateContentIn()
        }

        if (group.avatarUrl.isNotEmpty()) {
            groupAvatar.visible()
            Glide.with(this)
                    .load(group.avatarUrl)
                    .apply(circleCropOptions())
                    .into(groupAvatar)
        } else
            groupAvatar.invisible()
    }

    private fun setupRefresh() {
        swipeRefreshLayout.setupSwipeRefreshLayout()
        swipeRefreshLayout.setOnRefreshListener {
            // Every page is a GroupPostsFragment from createPageFragments, so the cast holds, and
            // all three tabs reload, not only the visible one.
            val pagerAdapter = viewPager.getFragmentPagerAdapter()
            pagerAdapter.fragments.forEach { (it as GroupPostsFragment).reloadPosts() }
        }
    }

    private fun setupPager() {
        val fragmentAdapter = FragmentAdapter(supportFragmentManager)
        val pageFragments = createPageFragments()
        val tabNames = getTabTitles()
        // Covers exactly the three entries of both arrays.
        for (i in 0..2) {
            val fragmentTitlePair = Pair(pageFragments[i], tabNames[i])
            fragmentAdapter.addTab(fragmentTitlePair)
        }

        // With three pages, this keeps all three fragments alive while tabs are switched.
        viewPager.offscreenPageLimit = 3
        viewPager.addOnPageSelectedListener { currentItem = it }

        viewPager.adapter = fragmentAdapter
        // Set after the adapter so that the restored tab index takes effect.
        viewPager.currentItem = currentItem

        tab_layout.setupWithViewPager(viewPager)
    }

    private fun showMoreMenu() {
        val anchor = findViewById<View>(R.id.more)
        anchor?.let {
            val context = it.context
            PopupMenuWrapper(context, anchor).apply {
                // A single item with id 1; the listener does not check the id and always calls
                // removeMember.
                getMenu().add(Menu.NONE, 1, 0, context.getString(R.string.group_member_remove))
                show()
                setMenuListener {
                    removeMember()
                }
            }
        }
    }

    private fun animateContentIn() {
        // Reached either from a Glide callback or directly from showGroupInfo, so the transition
        // starts once the header is ready either way.
        ActivityCompat.startPostponedEnterTransition(this)
        group_info_container.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translate_up_content))
        swipeRefreshLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.translate_up_content))
    }

    override fun onMemberJoined(groupMember: GroupMember) {
        groupMemberStatus.text = getString(R.string.member)
        groupMemberStatus.setBackgroundResource(R.drawable.bg_group_member)
        groupMemberStatus.setTextColor(ContextCompat.getColor(this, R.color.group_member_text))

        // Stored after the badge change; invalidateOptionsMenu then reruns onPrepareOptionsMenu,
        // so the more item shows for MEMBER or EDITOR.
        memberStatus = groupMember.status
        groupMemberId = groupMember.id

        invalidateOptionsMenu()
        broadcastMemberStatus()
    }

    override fun onMemberRemoved() {
        groupMemberStatus.text = getString(R.string.join)
        groupMemberStatus.setBackgroundResource(R.drawable.bg_group_add)
        groupMemberStatus.setTextColor(ContextCompat.getColor(this, R.color.white))
        // groupMemberId keeps its old value, but removeMember ignores it while the status is
        // UNKNOWN.
        memberStatus = "UNKNOWN"

        invalidateOptionsMenu()
        broadcastMemberStatus()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // A fresh start reads the launching intent; a recreated screen reads the bundle written by
        // viewState.
        if (savedInstanceState == null) {
            intent.extras?.let {
                group = it.getParcelableNotNull("extra.GROUP")
                currentItem = it.getInt("extra.CURRENT_ITEM")

                // Without meGroupInfo, the status stays UNKNOWN and the id stays 0.
                group.meGroupInfo?.let {
                    memberStatus = it.status
                    groupMemberId = it.userGroupId
                }
            }
        } else {
            group = savedInstanceState.getParcelableNotNull("extra.GROUP")
            currentItem = savedInstanceState.getInt("extra.CURRENT_ITEM")

            memberStatus = savedInstanceState.getStringExt("extra.GROUP_MEMBER_STATUS")
            groupMemberId = savedInstanceState.getInt("extra.GROUP_MEMBER_ID")

        }
    }

    /**
     * These keys mirror the ones read in the saved-state branch of onViewStateRestored.
     */
    override val viewState get() = Bundle().apply {
        putParcelable("extra.GROUP", group)
        putInt("extra.CURRENT_ITEM", currentItem)
        putString("extra.GROUP_MEMBER_STATUS", memberStatus)
        putInt("extra.GROUP_MEMBER_ID", groupMemberId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_group, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Hides the more item from non-members, so only MEMBER or EDITOR can reach removeMember.
        menu?.findItem(R.id.more)?.run {
            isVisible = (memberStatus == "MEMBER")
                    || (memberStatus == "EDITOR")
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> closeScreen()
            R.id.more -> showMoreMenu()
        }
        // Returns true for every item, including items not matched above.
        return true
    }

    /**
     * Finishes the screen directly without calling super.
     */
    override fun onBackPressed() {
        closeScreen()
    }

    override fun onResume() {
        super.onResume()
        // Attached on each resume so that presenter callbacks reach this screen.
        presenter.attachView(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Left empty; the presenter calls it after a successful join.
     */
    override fun hideProgress() {
    }
}
