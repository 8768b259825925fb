/*
 * Drives the discussion screen and the screens around it from start to finish against the test
 * server. It covers comment tabs and live updates; adding, editing, replying, deleting and
 * complaining; the likes sheet and answer marks; bookmarks; links and pictures in comment bodies;
 * and the comment buttons of quizzes and forum questions. Every test signs in first, opens screens
 * through Robolectric, and reads results from view text, started intents and the server's own
 * lists. The row helpers turn the visible comment list into author-and-message strings, so most
 * assertions compare plain string lists. Waits go through Host.runUntil, because many updates are
 * not yet on screen when the triggering call returns.
 */
package ru.lanrafen.android

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hitechrush.jaxarush.R
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.lanrafen.android.dialog.AddPictureDialog
import ru.lanrafen.android.dialog.AddUrlDialog
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.ui.bookmarks.BookmarksActivity
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.forum.question.ForumQuestionActivity
import ru.lanrafen.android.ui.quizzes.app.quiz.QuizAppActivity
import ru.lanrafen.android.ui.webview.AppWebView
import ru.lanrafen.stub.Host
import ru.lanrafen.stub.HostRunner
import ru.lanrafen.stub.User
import ru.lanrafen.stub.discussions
import ru.lanrafen.stub.stomp

/**
 * The tall screen qualifier lets every row of the comment list be laid out at once. rowViews reads
 * only attached children, so on a short screen the later rows would be missing from every check.
 */
@RunWith(HostRunner::class)
@Config(qualifiers = "h2000dp")
class DiscussionTest : StandInTest() {

    /** A user signed in, with the profile the main screen loads at the start. */
    private fun signIn(): User = Host.signIn(server).also { runBlocking { repository.getProfile() } }

    /** The discussion of the seed's first lecture, as the lecture screen gets it, opened as the app opens it. */
    private fun openDiscussion(type: Int = 0): Pair<Discussion, Activity> {
        val discussion = runBlocking { repository.getDiscussionByLectureId(101) }
        // Type 0 opens a plain discussion; the likes test passes 1 to get the question variant,
        // whose sheet sets answer marks.
        val intent = Intent(app, DiscussionsActivity::class.java)
            .putExtra("extra.DISCUSSION", discussion).putExtra("extra.DISCUSSION_TYPE", type)
        // The pair is returned only after the comment list shows at least one row, so callers can
        // read rows straight away.
        return discussion to Host.launch(intent).also { Host.runUntil { rowViews(it).isNotEmpty() } }
    }

    /** The rows of the comment tab on screen. */
    private fun rowViews(activity: Activity): List<View> {
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // The list belongs to the fragment of the pager's current tab, found through the adapter's
        // getItem. Changing the tab therefore changes which list every helper reads.
        val list = (pager.adapter as FragmentAdapter).getItem(pager.currentItem).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Only laid-out children are listed, in screen order, so the result reflects what is on
        // screen rather than the adapter's data.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The rows as "author: message". */
    private fun rows(activity: Activity): List<String> = rowViews(activity).map { row ->
        row.findViewById<TextView>(R.id.userDisplayName).text.toString() + ": " +
            shadowOf(row.findViewById<AppWebView>(R.id.webView)).lastLoadDataWithBaseURL.data.substringAfter("<p>").substringBefore("</p>")
    }

    /** The row whose "author: message" starts with [text]. */
    private fun row(activity: Activity, text: String) = rowViews(activity)[rows(activity).indexOfFirst { it.startsWith(text) }]

    /** Types [text] into the field [field] of [screen] and taps the send item. */

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.toolbarTitle).text.toString()

    /**
     * Tab 1 opens by default with five comments, and tab 0 shows the same five in another order. A
     * comment that another user posts, edits and deletes through the server API shows up in the
     * open list and in the title count with no user action.
     */
    @Test
    fun aDiscussionShowsItsCommentTabsAndChangesArriveLive() {
        signIn()
        val (discussion, activity) = openDiscussion()
        // The title carries the comment count in brackets.
        assertEquals("Discussion (5)", title(activity))
        // Each row is cut at its first link tag, because one message continues with link markup
        // that this check does not compare.
        assertEquals(listOf("Vera: My first program printed it!", "Boris: See also", "Anna: Why does <code>main</code> have to be static?",
            "Boris: So the JVM can call it without an object.", "Anna: Thanks!"), rows(activity).map { it.substringBefore(" <a") })
        // The second argument turns the page animation off so the switch takes effect at once; the
        // new tab's rows are still awaited rather than read directly.
        activity.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, false)
        Host.runUntil { rows(activity).firstOrNull()?.startsWith("Boris") == true }
        // Tab 0 lists the same five authors in a different order from tab 1.
        assertEquals(listOf("Boris", "Anna", "Boris", "Anna", "Vera"), rows(activity).map { it.substringBefore(":") })

        activity.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, false)
        // A comment posted before the server has a listener for this discussion would be pushed to
        // nobody, so the test first waits for the subscription.
        Host.runUntil { server.stomp.listening(discussion.id) }
        val other = server.addUser("gleb@example.com", "secret1", "Gleb")
        // The new id is cut from the raw JSON reply. For a reply starting {"id":42,"message":...,
        // the text between the id key and the next comma is 42.
        val id = callAs(other, "POST", "discussions/discussion${discussion.id}/comments", """{"message":"<p>Hello from the site</p>"}""")
            .substringAfter("\"id\":").substringBefore(",")
        // The live comment appears as the first row and raises the count from 5 to 6.
        Host.runUntil { rows(activity).first() == "Gleb: Hello from the site" }
        Host.runUntil { title(activity) == "Discussion (6)" }
        // An edit is a POST to the comment's own path carrying its id, its new message and its
        // visibility.
        callAs(other, "POST", "discussions/discussion${discussion.id}/comments/$id", """{"id":$id,"message":"<p>Edited</p>","visibilityStatus":"PUBLIC"}""")
        Host.runUntil { rows(activity).first() == "Gleb: Edited" }
        // Deleting the comment restores the original first row and the count of 5.
        callAs(other, "DELETE", "discussions/discussion${discussion.id}/comments/$id", null)
        Host.runUntil { rows(activity).first() == "Vera: My first program printed it!" }
        Host.runUntil { title(activity) == "Discussion (5)" }
    }

    /**
     * The signed-in user, shown as Learner, adds a comment, edits it, replies to another comment
     * and then deletes the first one.
     */
    @Test
    fun aCommentIsAddedEditedRepliedToAndDeleted() {
        val me = signIn()
        val (_, activity) = openDiscussion()
        activity.findViewById<View>(R.id.addCommentFab).performClick()
        // The block gets the screen started by the tap and sends the HTML message from its text
        // field.
        Host.answer(activity) { send(it, R.id.addCommentText, "<p>Mine</p>") }
        // A new comment is listed first.
        assertEquals("Learner: Mine", rows(activity).first())
        Host.runUntil { title(activity) == "Discussion (6)" }

        // Tapping a row's likes icon selects that comment; the edit, reply, delete and complain
        // buttons tapped next act on the selected one.
        row(activity, "Learner: Mine").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.editButton).performClick()
        Host.answer(activity) {
            // The edit screen opens holding the comment's current HTML, not its rendered text.
            assertEquals("<p>Mine</p>", it.findViewById<EditText>(R.id.addCommentText).text.toString())
            send(it, R.id.addCommentText, "<p>Mine, edited</p>")
        }
        assertEquals("Learner: Mine, edited", rows(activity).first())

        row(activity, "Vera").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.replyButton).performClick()
        Host.answer(activity) { send(it, R.id.replyText, "<p>Congratulations!</p>") }
        // A reply is placed straight after the comment it answers. The first three rows are
        // therefore the edited comment, the answered one and the reply.
        assertEquals(listOf("Learner: Mine, edited", "Vera: My first program printed it!", "Learner: Congratulations!"), rows(activity).take(3))

        row(activity, "Learner: Mine").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.deleteButton).performClick()
        // Count after deleting: 5 seed comments, plus the added one and the reply, minus the
        // deleted one, gives 6.
        Host.runUntil { title(activity) == "Discussion (6)" }
        assertEquals(listOf("Vera: My first program printed it!", "Learner: Congratulations!"), rows(activity).take(2))
        // On the server, only the reply is left among the comments whose owner id is the user's.
        assertEquals(listOf("<p>Congratulations!</p>"), server.discussions.comments.filter { it.owner["id"] == me.id }.map { it.message })
    }

    /**
     * Comments made before the screen opens are shown threaded. Replies follow their root, a reply
     * to a reply is stored under the same root, and deleting a root takes its replies out of the
     * list.
     */
    @Test
    fun aReplyGoesUnderItsThreadAndADeletedThreadLeavesTheList() {
        val me = signIn()
        val gleb = server.addUser("gleb@example.com", "secret1", "Gleb")
        val discussion = runBlocking { repository.getDiscussionByLectureId(101) }
        // The user's own root comment, with its id cut from the reply as in the live-update test.
        val mine = callAs(me, "POST", "discussions/discussion${discussion.id}/comments", """{"message":"<p>Mine</p>"}""")
            .substringAfter("\"id\":").substringBefore(",")
        // Two replies from the second user, each naming the root as parent and the first user as
        // the one replied to.
        repeat(2) { callAs(gleb, "POST", "discussions/discussion${discussion.id}/comments", """{"parentCommentId":$mine,"replyToUserId":${me.id},"message":"<p>Re $it</p>"}""") }
        val (_, activity) = openDiscussion()
        // The fourth row is cut at ": My" to leave only its author. The check reads the root, its
        // two replies in posting order, then the first seed comment.
        assertEquals(listOf("Learner: Mine", "Gleb: Re 0", "Gleb: Re 1", "Vera"), rows(activity).take(4).map { it.substringBefore(": My") })

        // A reply to a thread comes after the thread's replies; a reply to a reply joins the same thread.
        row(activity, "Anna: Why").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.replyButton).performClick()
        Host.answer(activity) { send(it, R.id.replyText, "<p>Static, yes</p>") }
        // Dropping the first five rows (the thread of three, then two seed comments) leaves the
        // seed thread that was answered: its two existing replies, then the new one at its end.
        assertEquals(listOf("Anna", "Boris", "Anna", "Learner"), rows(activity).drop(5).map { it.substringBefore(":") })
        row(activity, "Boris: So").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.replyButton).performClick()
        Host.answer(activity) { send(it, R.id.replyText, "<p>Agreed</p>") }
        // The comment whose message asks the static question is the root of that thread.
        val anna = server.discussions.comments.first { it.message.contains("static?") }
        // Both new replies are stored with that root as parent, in the order they were sent,
        // including the one made to a reply.
        assertEquals(listOf("<p>Static, yes</p>", "<p>Agreed</p>"), server.discussions.comments.filter { it.parentId == anna.id && it.owner["id"] == me.id }.map { it.message })

        row(activity, "Learner: Mine").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.deleteButton).performClick()
        // Deleting the user's root takes its two replies with it, so the first seed comment is on
        // top again.
        Host.runUntil { rows(activity).first().startsWith("Vera") }
        // Count: 5 seed + root + 2 replies + 2 new replies = 10; removing the root and its 2
        // replies leaves 7.
        Host.runUntil { title(activity) == "Discussion (7)" }
    }

    /**
     * A complaint about a selected comment is confirmed on screen by the sent_complain text.
     */
    @Test
    fun aComplaintAboutACommentIsConfirmed() {
        signIn()
        val (_, activity) = openDiscussion()
        row(activity, "Anna: Why").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.complainButton).performClick()
        Host.runUntil { Host.visibleTexts(activity).contains(activity.getString(R.string.sent_complain)) }
    }

    /**
     * The target comment is deleted between opening the reply screen and sending. Sending then
     * shows invalid_argument, and the reply screen does not finish.
     */
    @Test
    fun aReplyToACommentDeletedMeanwhileIsRefusedAsAnInvalidRequest() {
        signIn()
        val gleb = server.addUser("gleb@example.com", "secret1", "Gleb")
        val discussion = runBlocking { repository.getDiscussionByLectureId(101) }
        val id = callAs(gleb, "POST", "discussions/discussion${discussion.id}/comments", """{"message":"<p>Hi</p>"}""")
            .substringAfter("\"id\":").substringBefore(",")
        val (_, activity) = openDiscussion()
        row(activity, "Gleb: Hi").findViewById<View>(R.id.likesIcon).performClick()
        activity.findViewById<View>(R.id.replyButton).performClick()
        // The intent that the reply button started for a result is launched directly, so the test
        // controls when the reply is sent.
        val reply = Host.launch(shadowOf(activity).nextStartedActivityForResult.intent)
        callAs(gleb, "DELETE", "discussions/discussion${discussion.id}/comments/$id", null)
        send(reply, R.id.replyText, "<p>Hello</p>")
        Host.runUntil { Host.visibleTexts(reply).contains(reply.getString(R.string.invalid_argument)) }
        assertFalse(reply.isFinishing)
    }

    /**
     * Votes go through the bottom sheet opened from a row's likes icon; in a question discussion
     * the same sheet sets a comment's status.
     */
    @Test
    fun theLikesSheetVotesAndAQuestionsAnswersGetMarked() {
        val me = signIn()
        val (_, activity) = openDiscussion()
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottomSheetLikes))
        row(activity, "Boris: See").findViewById<View>(R.id.likesIcon).performClick()
        // A fixed 500 ms run lets the sheet settle before its state is read.
        Host.run(500)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        val likes = activity.findViewById<RecyclerView>(R.id.likesRecycler)
        // The sheet lists 10 entries.
        assertEquals(10, likes.adapter!!.itemCount)
        // Entry 0 is a like. The row's count goes to 3, the sheet collapses again, and the server
        // records LIKE under the user's id.
        likes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        Host.runUntil { row(activity, "Boris: See").findViewById<TextView>(R.id.likesCount).text == "3" }
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertEquals("LIKE", server.discussions.comments.first { it.message.contains("See also") }.votes[me.id])

        activity.finish()
        val (_, question) = openDiscussion(type = 1)
        // A lambda, so every read finds the row anew after the list has redrawn it.
        val status = { row(question, "Vera").findViewById<TextView>(R.id.commentStatus) }
        row(question, "Vera").findViewById<View>(R.id.likesIcon).performClick()
        // In the question variant, entry 2 makes the status visible with the useful text.
        question.findViewById<RecyclerView>(R.id.likesRecycler).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        Host.runUntil { status().visibility == View.VISIBLE }
        assertEquals(question.getString(R.string.useful), status().text)
        row(question, "Vera").findViewById<View>(R.id.likesIcon).performClick()
        // Entry 4 switches the same status to the answer text.
        question.findViewById<RecyclerView>(R.id.likesRecycler).findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        Host.runUntil { status().text == question.getString(R.string.answer) }
    }

    /**
     * There are six kinds of bookmark, one per tab of the bookmarks screen, and each opens its own
     * screen with its own extras. Clicking the lecture bookmark again removes it.
     */
    @Test
    fun bookmarksToggledOnAScreenAreListedByTypeAndOpenTheirScreens() {
        val me = signIn()
        val lecture = Host.launch(Intent(app, LectureActivity::class.java)
            .putExtra("extra.LECTURE", runBlocking { repository.getLecture("syntax-0-0") }))
        // A fixed 3 s run lets the lecture screen load before its menu item is clicked.
        Host.run(3000)
        shadowOf(lecture).clickMenuItem(R.id.addBookmark)
        Host.runUntil { server.discussions.bookmarks[me.id].orEmpty().isNotEmpty() }
        runBlocking {
            // Post, task, question and forum bookmarks are added through the repository, while the
            // comment bookmark is written straight into the server's map.
            listOf(repository.getDiscussionByPostId(701), repository.getDiscussionByTaskId(301), repository.getDiscussionByQuestionId(1),
                repository.getDiscussionByForumId(501))
                .forEach { repository.addToBookmark(it.id) }
        }
        server.discussions.commentBookmarks[me.id] = server.discussions.comments.filter { it.message == "<p>Thanks!</p>" }.toMutableList()

        val bookmarks = Host.launch(Intent(app, BookmarksActivity::class.java))
        // For each tab, the test waits for the expected title, taps the first row, and sums up the
        // started intent as its short class name plus its sorted extra keys.
        val opened = listOf(0 to "Why Java is still popular", 1 to "Hello, world", 2 to "Hello, Java", 3 to "Why does my program print nothing?", 4 to "Which IDE do you use?", 5 to "Anna").map { (tab, title) ->
            bookmarks.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(tab, false)
            Host.runUntil { Host.visibleTexts(bookmarks).contains(title) }
            val list = (bookmarks.findViewById<ViewPager>(R.id.viewPager).adapter as FragmentAdapter).getItem(tab).requireView().findViewById<RecyclerView>(R.id.recyclerView)
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            Host.runUntil { shadowOf(bookmarks).peekNextStartedActivity() != null }
            shadowOf(bookmarks).nextStartedActivity.let { it.component!!.shortClassName.substringAfterLast(".") + " " + it.extras!!.keySet().sorted() }
        }
        assertEquals(listOf("PostActivity [extra.POST]", "LectureActivity [extra.LECTURE]", "IDEActivity [extra.TASK]", "QuestionActivity [extra.QUESTION]",
            "ForumQuestionActivity [extra.FORUM_QUESTION_ID]", "DiscussionsActivity [extra.DISCUSSION, extra.NEW_COMMENT_ID]"), opened)

        shadowOf(lecture).clickMenuItem(R.id.addBookmark)
        // The second click removes the lecture's bookmark: 1 lecture + 4 others = 5, less 1 leaves
        // 4.
        Host.runUntil { server.discussions.bookmarks[me.id]!!.size == 4 }
    }

    /**
     * Links in a comment body are handled by the web view client. Known site paths open the
     * matching screens, other addresses go to an outside viewer, and an uploaded image opens the
     * image dialog.
     */
    @Test
    fun linksInTheWebViewOpenTheirScreensAndPicturesTheImageDialog() {
        signIn()
        // An 8 by 8 RGB image written as JPEG through ImageIO gives real image bytes for the
        // upload.
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val key = runBlocking { repository.uploadCommentImageSource(picture, "jpg") }
        val (_, activity) = openDiscussion()
        val webView = row(activity, "Boris: See").findViewById<AppWebView>(R.id.webView)
        // The first href in the row's loaded HTML is the link under test.
        val link = shadowOf(webView).lastLoadDataWithBaseURL.data.substringAfter("href=\"").substringBefore("\"")
        val opened = listOf(link, "https://lanrafen.example/tasks/task0101", "https://lanrafen.example/help/1", "https://lanrafen.example/groups/posts/post-1",
            "https://example.com/").map {
            // shouldOverrideUrlLoading is called directly, as a tap on the link would call it;
            // each call must start one activity before the next address is tried.
            shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, it)
            Host.runUntil { shadowOf(activity).peekNextStartedActivity() != null }
            // Intents with a component are summed up by short class name; the rest by action and
            // data, which is how the outside address shows up.
            shadowOf(activity).nextStartedActivity.let { it.component?.shortClassName?.substringAfterLast(".") ?: it.action + " " + it.data }
        }
        assertEquals(listOf("LectureActivity", "IDEActivity", "QuestionActivity", "PostActivity", "android.intent.action.VIEW https://example.com/"), opened)

        // An image address on the server's host built from the uploaded key opens the dialog; the
        // check then reads a bitmap from the dialog's preview.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, server.url + "images/$key.jpg?from=lanrafen")
        Host.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertNotNull((ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.previewImage).drawable as BitmapDrawable).bitmap)
    }

    /**
     * A new comment gathers a link, a picture by address and a gallery picture through the add
     * screen's dialogs, in that order, and the server stores the combined HTML.
     */
    @Test
    fun aCommentTakesALinkAPictureUrlAndAPictureFromTheGalleryThroughTheDialogs() {
        signIn()
        val picture = galleryPicture()
        val (_, activity) = openDiscussion()
        activity.findViewById<View>(R.id.addCommentFab).performClick()
        Host.answer(activity) { add ->
            shadowOf(add).clickMenuItem(R.id.send)
            // Sending with empty text shows the empty_reply_message error and keeps the screen
            // open.
            Host.runUntil { Host.visibleTexts(add).contains(add.getString(R.string.empty_reply_message)) }
            // Taps a button, gives the dialog 100 ms to show, and returns its view, found in the
            // fragment manager under its class name as tag.
            fun dialog(button: Int, tag: String): View {
                add.findViewById<View>(button).performClick()
                Host.run(100)
                return (add as AppCompatActivity).supportFragmentManager.findFragmentByTag(tag)!!.requireView()
            }
            dialog(R.id.imageViewLink, AddUrlDialog::class.java.name).run {
                findViewById<EditText>(R.id.urlEditText).setText("https://example.com/")
                findViewById<View>(R.id.addButton).performClick()
            }
            dialog(R.id.imageViewImage, AddPictureDialog::class.java.name).run {
                findViewById<EditText>(R.id.pictureUrlEditText).setText("https://example.com/a.png")
                findViewById<View>(R.id.saveUrlPicBtn).performClick()
            }
            // The picture dialog is opened a second time, after the first one has closed.
            Host.run(100)
            dialog(R.id.imageViewImage, AddPictureDialog::class.java.name).findViewById<View>(R.id.takePicBtn).performClick()
            // The take-picture button starts a content pick for a result, which is answered here
            // with the gallery picture's URI.
            val pick = shadowOf(add).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
            // The upload is done once the uploaded image's path appears in the text.
            Host.runUntil { add.findViewById<EditText>(R.id.addCommentText).text.contains("/images/image1.jpg") }
            shadowOf(add).clickMenuItem(R.id.send)
        }
        // The stored message holds the three parts in the order they were added; only the uploaded
        // image also carries an alt text.
        assertEquals("<a href=\"https://example.com/\">https://example.com/</a><a href=\"https://example.com/a.png\"><img src=\"https://example.com/a.png\"/></a>" +
            "<a href=\"/images/image1.jpg\"><img src=\"/images/image1.jpg\" alt=\"image1\"/></a>", server.discussions.comments.last().message)
        // The server keeps the uploaded image under the same name.
        assertNotNull(server.discussions.images["image1"])
    }

    /**
     * The comment buttons of a quiz screen and a forum question screen start the discussion screen
     * with the discussion the server keeps for that quiz and that question.
     */
    @Test
    fun aQuizAndAForumQuestionOpenTheirDiscussions() {
        signIn()
        val quiz = Host.launch(Intent(app, QuizAppActivity::class.java).putExtra("extra.QUIZ", runBlocking { repository.getQuiz("syntax-test") }))
        val forum = Host.launch(Intent(app, ForumQuestionActivity::class.java).putExtra("extra.FORUM_QUESTION_ID", 502))
        // A fixed 2 s run lets both screens load before their buttons are tapped.
        Host.run(2000)
        val opened = listOf(quiz to R.id.quizCommentsButton, forum to R.id.commentsButton).map { (screen, button) ->
            screen.findViewById<View>(button).performClick()
            shadowOf(screen).nextStartedActivity.getParcelableExtra<Discussion>("extra.DISCUSSION")!!.id
        }
        assertEquals(listOf(server.discussions.discussionOf("QUIZ", 301).id, server.discussions.discussionOf("FORUM_QUESTION", 502).id), opened)
    }
}
