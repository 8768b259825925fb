/*
 * Drives the community screens end to end under Robolectric: the posts and groups pages of the
 * main screen's community tab, a group's screen, a post's screen, the chat groups list and a group
 * chat. Each test signs in against `server`, opens a screen through Host, acts on views as a user
 * would, and waits with Host.runUntil for the asynchronous result. It then asserts on both the
 * views and what `server` recorded: members, votes, bookmarks and comments. The private helpers at
 * the end find the pager, a page's list, rows and comment rows, so every test reads the screens
 * the same way. A screen that starts another is checked through the next started intent, or taken
 * over with Host.follow.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.hitechrush.jaxarush.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lanrafen.android.community.CommunityFragment
import ru.lanrafen.android.dialog.AddPictureDialog
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.groups.Group
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.ui.chat.ChatActivity
import ru.lanrafen.android.ui.chat.groups.ChatGroupsActivity
import ru.lanrafen.android.ui.community.groups.group.GroupActivity
import ru.lanrafen.android.ui.community.posts.post.PostActivity
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.webview.AppWebView
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.Membership
import ru.lanrafen.stub.User
import ru.lanrafen.stub.community
import ru.lanrafen.stub.discussions
import ru.lanrafen.stub.stomp

/**
 * The h2000dp qualifier gives a very tall screen, so a page of rows is laid out at once and most
 * rows have a view holder without scrolling.
 */
@RunWith(HostRunner::class)
@Config(qualifiers = "h2000dp")
class CommunityTest : StandInTest() {

    @Test
    fun postsArePagedRefreshedSortedFilteredSearchedAndOpenAPost() {
        Host.signIn(server)
        val main = communityTab()
        val list = pageList(main, 0)
        // The first page holds ten posts, newest first.
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals("Kazan Java day", rowText(list, 0, R.id.postTitle))
        // Scrolling far past the end asks for the next page: three more posts make 13.
        list.scrollBy(0, 100_000)
        Host.runUntil { list.adapter!!.itemCount == 13 }
        // A refresh drops the appended page and loads only the first page again.
        main.pullToRefresh(0)
        Host.runUntil { list.adapter!!.itemCount == 10 }

        menu(main, R.id.sort)
        pick(R.string.post_order_popular)
        Host.runUntil { rowText(list, 0, R.id.postTitle) == "Spring Boot in ten minutes" }
        menu(main, R.id.filter)
        // The tech filter applies on top of the popular order and leaves four posts; the search
        // then narrows them to one.
        pick(R.string.group_type_tech)
        Host.runUntil { list.adapter!!.itemCount == 4 }
        assertEquals("Coroutines for Java developers", rowText(list, 1, R.id.postTitle))
        main.getSearchView().setQuery("java", true)
        Host.runUntil { list.adapter!!.itemCount == 1 }

        // A tap on a post row starts the post screen with the tapped post as "extra.POST"; the
        // intent is read without following it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PostActivity::class.java.name, opened.component!!.className)
        assertEquals("post-12", opened.getParcelableExtra<Post>("extra.POST")!!.key)
    }

    @Test
    fun groupsArePagedRefreshedSortedFilteredSearchedJoinedAndOpenAGroup() {
        val me = signIn()
        val main = communityTab(groups = true)
        val list = pageList(main, 1)
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals("Newbies", rowText(list, 0, R.id.groupTitle))
        // The next page is appended, a refresh replaces the list with its first page.
        list.scrollBy(0, 100_000)
        Host.runUntil { list.adapter!!.itemCount == 12 }
        assertEquals("Newbies", rowText(list, 0, R.id.groupTitle))
        main.pullToRefresh(1)
        Host.runUntil { list.adapter!!.itemCount == 10 }

        menu(main, R.id.sort)
        pick(R.string.group_order_name)
        Host.runUntil { rowText(list, 0, R.id.groupTitle) == "Acme developers" }
        menu(main, R.id.filter)
        pick(R.string.group_type_city)
        Host.runUntil { list.adapter!!.itemCount == 3 }
        main.getSearchView().setQuery("kazan", true)
        Host.runUntil { list.adapter!!.itemCount == 1 }

        // A tap on the row's status chip joins the group in place; the server then holds exactly
        // one membership, of this group and this user.
        row(list, 0).findViewById<View>(R.id.groupMemberStatus).performClick()
        Host.runUntil { rowText(list, 0, R.id.groupMemberStatus) == app.getString(R.string.member) }
        assertEquals(listOf("java-kazan" to me.id), server.community.members.map { it.groupKey to it.userId })

        // A tap elsewhere on the row opens the group screen instead of joining.
        row(list, 0).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(GroupActivity::class.java.name, opened.component!!.className)
        assertEquals("java-kazan", opened.getParcelableExtra<Group>("extra.GROUP")!!.key)
    }

    @Test
    fun aGroupShowsItsPostsByTabAndIsJoinedAndLeftWhileTheGroupsListFollows() {
        val me = signIn()
        val main = communityTab(groups = true)
        val list = pageList(main, 1)
        // The row is looked up by title, because its position depends on the seeded order.
        val kazan = (0 until list.adapter!!.itemCount).first { rowText(list, it, R.id.groupTitle) == "Java in Kazan" }
        row(list, kazan).performClick()
        // Host.follow turns the intent the tap started into the running group screen.
        val group = Host.follow() as GroupActivity
        // No picture: the postponed enter transition starts at once, with the content's animation.
        assertTrue(shadowOf(group.findViewById<View>(R.id.group_info_container)).animations.isNotEmpty())
        // The wait lets the enter animation end before the header texts are read.
        Host.run(1000)
        assertTrue(listOf("Java in Kazan", "120 members", "Java learners of Kazan").all { it in Host.visibleTexts(group) })
        // Each tab is shown without smooth scrolling and waited on until its two posts arrive; the
        // three tabs give the same two posts in different orders.
        val tabs = (0..2).map { page ->
            pager(group).setCurrentItem(page, false)
            pageList(group, page).let { l -> Host.runUntil { l.adapter!!.itemCount == 2 }; (0..1).map { rowText(l, it, R.id.postTitle) } }
        }
        assertEquals(listOf(listOf("Why Java is still popular", "Kazan Java day"), listOf("Kazan Java day", "Why Java is still popular"),
            listOf("Why Java is still popular", "Kazan Java day")), tabs)

        // Each membership change made on the group screen is awaited as one more entry in
        // broadcasts, so a join gives one and a later leave gives two.
        listen("action.GROUP_MEMBER_STATUS_CHANGED")
        group.findViewById<View>(R.id.groupMemberStatus).performClick()
        Host.runUntil { broadcasts.size == 1 }
        assertEquals(me.id, server.community.members.single().userId)
        // The groups list lies under the group screen and is not laid out again, so rowUnder binds
        // a fresh row to see what the list's adapter now holds.
        Host.runUntil { rowUnder(list, kazan).findViewById<TextView>(R.id.groupMemberStatus).text == app.getString(R.string.member) }
        // Once the user is a member, the toolbar's more item is shown; it carries the leave action
        // used below.
        assertTrue(toolbar(group).menu.findItem(R.id.more).isVisible)

        menu(group, R.id.more)
        pick(R.string.group_member_remove)
        Host.runUntil { broadcasts.size == 2 }
        assertTrue(server.community.members.isEmpty())
        assertEquals(app.getString(R.string.join), group.findViewById<TextView>(R.id.groupMemberStatus).text)
        Host.runUntil { rowUnder(list, kazan).findViewById<TextView>(R.id.groupMemberStatus).text == app.getString(R.string.join) }
    }

    @Test
    fun aPostShowsItsArticleTakesVotesAndARating() {
        val me = signIn()
        val post = openPost()
        // The article's HTML is loaded into the web view as data, so the test looks for its text
        // there.
        assertTrue("Why Java is still popular: the article." in shadowOf(post.findViewById<AppWebView>(R.id.webView)).lastLoadDataWithBaseURL.data)
        // The post's discussion is keyed by type "POST" and entity 701 and keeps one vote per user
        // id.
        val discussion = server.discussions.discussionOf("POST", 701)
        val likesCount = { post.findViewById<TextView>(R.id.postLikesCount).text.toString() }
        assertEquals("5", likesCount())

        // With no vote of mine, a tap on the likes opens the sheet of vote kinds; its first row is
        // the like, which raises 5 to 6 and collapses the sheet.
        post.findViewById<View>(R.id.likes).performClick()
        Host.run(500)
        val sheet = BottomSheetBehavior.from(post.findViewById<View>(R.id.bottomSheetLikes))
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        post.findViewById<RecyclerView>(R.id.rvLikes).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.runUntil { likesCount() == "6" }
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertEquals("LIKE", discussion.votes[me.id])
        // A tap on the likes with a vote of mine takes it back.
        post.findViewById<View>(R.id.likes).performClick()
        Host.runUntil { likesCount() == "5" }
        assertEquals(null, discussion.votes[me.id])

        // A rating of five stars is stored as the vote "HOT" in the same vote map as the like.
        menu(post, R.id.more)
        pick(R.string.context_menu_rate_post)
        // Dialogs are shown with their class name as tag, which is how the test finds them.
        val dialog = post.supportFragmentManager.findFragmentByTag(ru.lanrafen.android.dialog.RatingDialog::class.java.name)!!
        dialog.requireView().findViewById<me.zhanghai.android.materialratingbar.MaterialRatingBar>(R.id.ratingBar).rating = 5f
        dialog.requireView().findViewById<View>(R.id.dialogRatingButton).performClick()
        Host.runUntil { discussion.votes[me.id] == "HOT" }
    }

    @Test
    fun aPostIsBookmarkedSharedSetInAnotherFontSizeJoinsItsGroupAndOpensItsComments() {
        val me = signIn()
        val post = openPost()
        // The bookmark is stored per user as a (type, entity id) pair, here ("POST", 701).
        shadowOf(post).clickMenuItem(R.id.addBookmark)
        Host.runUntil { server.discussions.bookmarks[me.id].orEmpty().isNotEmpty() }
        assertEquals(listOf("POST" to 701), server.discussions.bookmarks[me.id]!!.map { it.type to it.entityId })

        shadowOf(post).clickMenuItem(R.id.share)
        // Share starts a chooser; the send intent it wraps is taken from EXTRA_INTENT and carries
        // the post's page address as text.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://community.example/groups/posts/post-1", share.getStringExtra(Intent.EXTRA_TEXT))

        menu(post, R.id.more)
        pick(R.string.context_menu_font_size)
        val seekBar = post.findViewById<android.widget.SeekBar>(R.id.seekBar)
        // The seek bar at its maximum, once applied, stores a font size of 24 in
        // PreferencesManager, read back through Koin.
        seekBar.progress = seekBar.max
        shadowOf(post).clickMenuItem(R.id.applyFontSize)
        assertEquals(24, KoinContextHandler.get().get<ru.lanrafen.android.achievements.PreferencesManager>().getFontSize())

        // The post screen has its own chip for joining the post's group, with the same result on
        // the server as on the groups list.
        post.findViewById<View>(R.id.groupMemberStatus).performClick()
        Host.runUntil { post.findViewById<TextView>(R.id.groupMemberStatus).text == app.getString(R.string.member) }
        assertEquals(me.id, server.community.members.single().userId)

        // The comments button opens the discussion screen on the post's own discussion, matched by
        // id.
        post.findViewById<View>(R.id.comments).performClick()
        val comments = shadowOf(app).nextStartedActivity
        assertEquals(DiscussionsActivity::class.java.name, comments.component!!.className)
        assertEquals(server.discussions.discussionOf("POST", 701).id, comments.getParcelableExtra<Discussion>("extra.DISCUSSION")!!.id)
    }

    @Test
    fun chatGroupsAreJoinedByTheirStarAndOpenTheGroupChat() {
        val me = signIn()
        val main = mainScreen()
        // The chat item of the navigation drawer is fired directly, without opening the drawer.
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.chat, 0)
        val chats = Host.follow() as ChatGroupsActivity
        Host.run(1000)
        // Rows are section titles and chat names in list order: "Special" is a section, the two
        // after it are chats.
        assertEquals(listOf("Special", "Newbies", "Olympiad"), chatRows(chats).take(3).map { it.second })
        chatRow(chats, "Newbies").findViewById<View>(R.id.chatStar).performClick()
        // Starring a chat joins its group, and a "my chats" section then comes first with the
        // starred chat right under it.
        Host.runUntil { chatRows(chats).first().second == app.getString(R.string.chat_title_my_chats) }
        assertEquals("Newbies", chatRows(chats)[1].second)
        assertEquals(me.id, server.community.members.single().userId)

        // A tap on the chat's background, not its star, opens the group chat.
        chatRow(chats, "Newbies").findViewById<View>(R.id.chatBackground).performClick()
        val chat = Host.follow() as ChatActivity
        Host.runUntil { commentRows(chat).size == 2 }
        Host.runUntil { chat.findViewById<TextView>(R.id.chatCommentsCount).text == "2 comments" }
        assertEquals(listOf("Boris: Welcome to the chat.", "Anna: Hi all!"), commentRows(chat))

        // The toolbar's back arrow leaves the chat list.
        shadowOf(chats).clickMenuItem(android.R.id.home)
        assertTrue(chats.isFinishing)
    }

    /** A member's chip counts the comments of others since the chat was last opened. */
    @Test
    fun aMembersChatChipCountsTheCommentsOfOthersSinceTheChatWasLastRead() {
        val me = signIn()
        // The membership is added straight on the server before the list opens, so the chat
        // already counts as the user's own.
        server.community.members += Membership(server.community.nextMemberId++, "newbies", me.id)
        val chats = Host.launch(Intent(app, ChatGroupsActivity::class.java)) as ChatGroupsActivity
        fun chip() = chatRows(chats).firstOrNull { it.second == "Newbies" }?.first?.findViewById<TextView>(R.id.newCommentsChip)
            ?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        // Both seeded comments are by others and the chat was never opened, so the chip reads 2.
        Host.runUntil { chip() == "2" }
        chatRow(chats, "Newbies").findViewById<View>(R.id.chatBackground).performClick()
        Host.follow()
        // Opening the chat and staying in it marks its comments as read; back on the list the chip
        // is hidden.
        Host.run(4500)
        assertEquals(null, chip())

        val other = server.addUser("gleb@example.com", "secret1", "Gleb")
        // A comment posted by another user through the server's API counts as one new comment.
        callAs(other, "POST", "discussions/discussion${server.discussions.discussionOf("GROUP", 7).id}/comments", """{"message":"<p>News</p>"}""")
        // Collapsing and expanding the first section rebinds its rows, so the chip shows the new
        // count.
        chats.findViewById<ExpandableListView>(R.id.groupsListView).apply { collapseGroup(0); expandGroup(0) }
        Host.runUntil { chip() == "1" }
    }

    @Test
    fun theGroupChatSendsFormattedCommentsAndShowsCommentsOfOthersLive() {
        val me = signIn()
        val chat = openChat()
        // The cursor is put after the six characters of "Hello ", where the bold button inserts
        // its tag.
        chat.findViewById<EditText>(R.id.addCommentText).apply { setText("Hello ") }.setSelection(6)
        chat.findViewById<View>(R.id.buttonBold).performClick()
        chat.findViewById<View>(R.id.buttonSend).performClick()
        Host.runUntil { commentRows(chat).size == 3 }
        val mine = server.discussions.comments.single { it.owner["id"] == me.id }
        // The stored message is the typed text followed by the bold tag, with nothing else added.
        assertEquals("Hello " + app.getString(R.string.tag_bold), mine.message)

        val other = server.addUser("gleb@example.com", "secret1", "Gleb")
        val discussion = server.discussions.discussionOf("GROUP", 7)
        // The chat must be subscribed over STOMP to this discussion before the other user posts,
        // or the live comment would not reach it.
        Host.runUntil { server.stomp.listening(discussion.id) }
        // The new comment's id is cut out of the JSON response as the text between "id": and the
        // next comma, and is needed for the delete below.
        val id = callAs(other, "POST", "discussions/discussion${discussion.id}/comments", """{"message":"<p>From the site</p>"}""")
            .substringAfter("\"id\":").substringBefore(",")
        // A live comment from another user shows first and raises the count from 3 to 4; deleting
        // it brings the list back to three rows.
        Host.runUntil { commentRows(chat).first() == "Gleb: From the site" }
        Host.runUntil { chat.findViewById<TextView>(R.id.chatCommentsCount).text == "4 comments" }
        callAs(other, "DELETE", "discussions/discussion${discussion.id}/comments/$id", null)
        Host.runUntil { commentRows(chat).size == 3 }
    }

    @Test
    fun theGroupChatUploadsAPictureVotesRepliesAndEdits() {
        val me = signIn()
        val picture = galleryPicture()
        val chat = openChat()
        chat.findViewById<View>(R.id.buttonImage).performClick()
        Host.run(100)
        // The dialog's button starts a picker for a result; the test answers it at once with the
        // gallery picture.
        chat.supportFragmentManager.findFragmentByTag(AddPictureDialog::class.java.name)!!.requireView().findViewById<View>(R.id.takePicBtn).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        // After the upload, the picture's path is written into the comment field and the server
        // holds the image under "image1".
        Host.runUntil { chat.findViewById<EditText>(R.id.addCommentText).text.contains("/images/image1.jpg") }
        assertNotNull(server.discussions.images["image1"])
        chat.findViewById<View>(R.id.buttonSend).performClick()
        Host.runUntil { commentRows(chat).size == 3 }
        val mine = server.discussions.comments.single { it.owner["id"] == me.id }
        // The sent message wraps the image in a link to the same path, with the image name as alt
        // text.
        assertEquals("<a href=\"/images/image1.jpg\"><img src=\"/images/image1.jpg\" alt=\"image1\"/></a>", mine.message)

        val likes = { commentRow(chat, "Anna").findViewById<TextView>(R.id.likesCount).text.toString() }
        val before = likes()
        // A tap on a comment's likes icon opens its actions: vote kinds, reply, edit and
        // complaint; here the first vote kind, the like, is chosen.
        commentRow(chat, "Anna").findViewById<View>(R.id.likesIcon).performClick()
        chat.findViewById<RecyclerView>(R.id.recyclerViewLikes).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.runUntil { likes() != before }
        assertEquals("LIKE", server.discussions.comments.first { it.message == "<p>Hi all!</p>" }.votes[me.id])

        commentRow(chat, "Anna").findViewById<View>(R.id.likesIcon).performClick()
        chat.findViewById<View>(R.id.replyButton).performClick()
        Host.answer(chat) { send(it, R.id.replyText, "<p>Hi Anna</p>") }
        Host.runUntil { "Learner: Hi Anna" in commentRows(chat) }
        // A reply is stored with the parent id of the comment it answers.
        assertEquals(server.discussions.comments.first { it.message == "<p>Hi all!</p>" }.id,
            server.discussions.comments.single { it.message == "<p>Hi Anna</p>" }.parentId)

        // The picture comment has no paragraph text to start with, so it is found by a match on
        // "image1" in its row text.
        commentRow(chat, "") { "image1" in it }.findViewById<View>(R.id.likesIcon).performClick()
        chat.findViewById<View>(R.id.editButton).performClick()
        Host.answer(chat) { send(it, R.id.addCommentText, "<p>My picture</p>") }
        Host.runUntil { "Learner: My picture" in commentRows(chat) }
        // Editing keeps the comment's id and replaces only its message.
        assertEquals("<p>My picture</p>", server.discussions.comments.single { it.id == mine.id }.message)
    }

    @Test
    fun aComplaintAboutAChatCommentIsConfirmed() {
        signIn()
        val chat = openChat()
        commentRow(chat, "Anna").findViewById<View>(R.id.likesIcon).performClick()
        chat.findViewById<View>(R.id.complainButton).performClick()
        // The complaint is confirmed on screen by the sent text; the test only waits for it to
        // appear.
        Host.runUntil { Host.visibleTexts(chat).contains(chat.getString(R.string.sent_complain)) }
    }

    /**
     * The profile is fetched right after sign-in, before any screen opens.
     */
    private fun signIn(): User = Host.signIn(server).also { runBlocking { repository.getProfile() } }

    /** The main screen on its community tab, on the groups page if [groups]. */
    private fun communityTab(groups: Boolean = false): MainActivity = mainScreen().also {
        // Selecting the bottom tab switches to the community fragment; its pager has posts at page
        // 0 and groups at page 1.
        it.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.community
        Host.run(2000)
        if (groups) {
            pager(it).setCurrentItem(1, false)
            Host.run(1000)
        }
    }

    /** The first post of the feed, opened as a tap on it opens it. */
    private fun openPost(): PostActivity {
        // The post is fetched from the repository and handed over as "extra.POST", the same extra
        // the posts list sets on a tap.
        val post = runBlocking { repository.getPost("post-1") }
        return (Host.launch(Intent(app, PostActivity::class.java).putExtra("extra.POST", post)) as PostActivity).also { Host.run(2000) }
    }

    /** The chat of the group "Newbies", opened as the chat groups screen opens it. */
    private fun openChat(): ChatActivity {
        // The wait for the two seeded comments ensures the chat is loaded before the caller acts
        // on it.
        val group = runBlocking { repository.getGroup("newbies") }
        return (Host.launch(Intent(app, ChatActivity::class.java).putExtra("extra.GROUP", group)) as ChatActivity)
            .also { chat -> Host.runUntil { commentRows(chat).size == 2 } }
    }

    /**
     * On the main screen the pager lives inside the community fragment, found by its class-name
     * tag; on other screens it is in the activity's own layout.
     */
    private fun pager(screen: Activity): ViewPager = if (screen is MainActivity)
        (screen.supportFragmentManager.findFragmentByTag(CommunityFragment::class.java.name) as CommunityFragment).requireView().findViewById(R.id.viewPager)
        else screen.findViewById(R.id.viewPager)

    /** The list of the page [page] of the screen's pager. */
    private fun pageList(screen: Activity, page: Int): RecyclerView = (pager(screen).adapter as FragmentAdapter).getItem(page).requireView()
        .let { view -> listOf(R.id.rv_post_list, R.id.recycler, R.id.recyclerView).firstNotNullOf { view.findViewById<RecyclerView>(it) } }

    /** The row at [position], scrolled into view. */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)?.itemView
        ?: list.scrollToPosition(position).let { Host.run(100); list.findViewHolderForAdapterPosition(position)!!.itemView }

    /** The row at [position] as the list shows it when laid out again: it lies under another screen now. */
    private fun rowUnder(list: RecyclerView, position: Int): View = list.adapter!!.let { adapter ->
        adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    private fun rowText(list: RecyclerView, position: Int, id: Int) = row(list, position).findViewById<TextView>(id).text.toString()

    /**
     * Setting isRefreshing alone does not call the refresh listener, so the listener is read from
     * the private mListener field by reflection and called, as a swipe would.
     */
    private fun Activity.pullToRefresh(page: Int) = (pager(this).adapter as FragmentAdapter).getItem(page).requireView()
        .findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).let { layout ->
            layout.isRefreshing = true
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }

    /** The rows of the chat groups list as (view, title): section titles and chat names. */
    private fun chatRows(screen: Activity): List<Pair<View, String>> = screen.findViewById<ExpandableListView>(R.id.groupsListView).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row to (row.findViewById<TextView>(R.id.chatTitle) ?: row.findViewById(R.id.chatName)).text.toString()
        }
    }

    /**
     * Throws if no laid-out row carries that text.
     */
    private fun chatRow(screen: Activity, name: String) = chatRows(screen).first { it.second == name }.first

    /** The comment rows of the visible comment tab as "author: message". */
    private fun commentRows(screen: Activity): List<String> {
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        val adapter = pager.adapter as FragmentAdapter? ?: return listOf()
        val list = adapter.getItem(pager.currentItem).view?.findViewById<RecyclerView>(R.id.recyclerView) ?: return listOf()
        // Each row's message is the text between the first <p> and </p> of its web view's HTML:
        // "<p>Hi all!</p>" by Anna gives "Anna: Hi all!".
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.userDisplayName).text.toString() + ": " +
                shadowOf(row.findViewById<AppWebView>(R.id.webView)).lastLoadDataWithBaseURL.data.substringAfter("<p>").substringBefore("</p>")
        }
    }

    /** The comment row of the visible tab whose "author: message" starts with [text], or matches [match]. */
    private fun commentRow(screen: Activity, text: String, match: (String) -> Boolean = { it.startsWith(text) }): View {
        val pager = screen.findViewById<ViewPager>(R.id.viewPager)
        val list = (pager.adapter as FragmentAdapter).getItem(pager.currentItem).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The index from commentRows is a child index, since both walk the same list's children in
        // order.
        return list.getChildAt(commentRows(screen).indexOfFirst(match))
    }

    /** Types [text] into the field [field] of [screen] and taps the send item. */
}
