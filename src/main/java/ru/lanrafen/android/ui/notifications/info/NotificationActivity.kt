/*
 * An Android screen that shows one notification in detail. The notification comes from the
 * launching intent or from saved state in onViewStateRestored. On each resume the activity
 * attaches itself to the injected presenter and asks it to reload the notification by id. The
 * presenter then calls the NotificationView overrides. showNotification stores the result, picks a
 * layout by the type string, fills the title, content and avatar, and wires up to two buttons.
 * These buttons either ask the presenter for fuller data (handled by showQuestion, showPost or
 * showDiscussion) or open other screens or web pages. Leaving by back or up returns the current
 * notification to the caller.
 */
package ru.lanrafen.android.ui.notifications.info

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.activity_notification.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions2.getParcelableNotNull
import ru.lanrafen.android.extensions2.parseHtmlContent
import ru.lanrafen.android.extensions2.sendActionViewImplicitIntent
import ru.lanrafen.android.extensions2.setupToolbar
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.discussions.Discussion
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.notification.Notification
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.ui.community.groups.group.GroupActivity
import ru.lanrafen.android.ui.community.posts.post.PostActivity
import ru.lanrafen.android.ui.discussions.DiscussionsActivity
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.ui.main.MainActivity
import ru.lanrafen.android.ui.settings.SettingsActivity
import ru.lanrafen.android.utils.glide.GlideOptions.getCircleCropWithPlaceholder

/**
 * The notification must be assigned before onResume, viewState or closeWithResult read it, because
 * reading an unassigned lateinit property throws.
 */
class NotificationActivity : BaseActivity(), NotificationView {

    /**
     * The field is named viewModel but holds the presenter, resolved lazily through Koin. It is
     * attached in onResume and detached in onDestroy, so its callbacks reach this activity only
     * between those two calls.
     */
    private val viewModel: NotificationPresenter by inject()

    /**
     * Set from the intent or saved state, then replaced by each showNotification call, so the
     * result and the saved state always carry the latest copy.
     */
    private lateinit var notification: Notification

    /**
     * Returns the notification under the same "extra.NOTIFICATION" key used to launch this screen,
     * always with RESULT_OK, and then finishes.
     */
    private fun closeWithResult() {
        val resultIntent = Intent()
        resultIntent.putExtra("extra.NOTIFICATION", notification)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Glide loads the picture into the round avatar view, applying the shared
     * circle-crop-with-placeholder options.
     */
    private fun loadAvatar(pictureUrl: String?) {
        Glide.with(this)
                .load(pictureUrl)
                .apply(getCircleCropWithPlaceholder())
                .into(notificationAvatar)
    }

    /**
     * A null action leaves the button untouched, so it keeps whatever visibility the layout or an
     * earlier call gave it. Nothing here hides a button again. A later call on the same button
     * replaces both its text and its click listener.
     */
    private fun setupButton(button: AppCompatButton, buttonText: String, action: (() -> Unit)?) {
        if (action != null) {
            button.visible()
            button.text = buttonText
            button.setOnClickListener { action() }
        }
    }

    private fun showContent(title: String, content: String?, avatarLink: String?) {
        // The title is parsed as HTML, so markup from the server or from string resources is
        // rendered rather than shown as raw tags.
        titleNotification.text = titleNotification.parseHtmlContent(title)
        // LinkMovementMethod makes link spans in the parsed text respond to taps. Without it,
        // links would show but do nothing.
        titleNotification.movementMethod = LinkMovementMethod.getInstance()
        // Null content is shown as empty. Newlines become <br> because HTML
        // parsing drops raw line breaks: "a\nb" becomes "a<br>b".
        val formattingContent = content.orEmpty().replace("\n", "<br>")
        // The content is parsed through the title view's parseHtmlContent extension but shown in
        // the content view.
        contentNotification.text = titleNotification.parseHtmlContent(formattingContent)
        contentNotification.movementMethod = LinkMovementMethod.getInstance()
        loadAvatar(avatarLink)
    }

    /**
     * Shows the title and description as plain text without HTML parsing, takes the avatar from
     * the sender, and sets up no buttons.
     */
    private fun showBasicNotification(notification: Notification) {
        titleNotification.text = notification.title
        contentNotification.text = notification.description
        loadAvatar(notification.sender?.pictureUrl)
    }


    override fun getRootView(): View = notificationRootLayout

    /**
     * Up navigation goes through the same result path as back. Returning true reports the event as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        closeWithResult()
        return true
    }

    /**
     * super is not called, so the activity finishes only through the finish() inside
     * closeWithResult, after the result is set.
     */
    override fun onBackPressed() = closeWithResult()

    /**
     * A new Bundle is built on every read, holding the current notification under the key that
     * onViewStateRestored reads back.
     */
    override val viewState: Bundle
        get() = Bundle().apply {
            putParcelable("extra.NOTIFICATION", notification)
        }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // On a fresh start the notification comes from the intent. If the intent has no extras,
        // nothing is assigned here.
        if (savedInstanceState == null) {
            intent.extras?.let { notification = it.getParcelableNotNull("extra.NOTIFICATION") }
        } else {
            notification = savedInstanceState.getParcelableNotNull("extra.NOTIFICATION")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before setupToolbar, because toolbar is a synthetic
        // reference into activity_notification.
        setContentView(R.layout.activity_notification)
        setupToolbar(toolbar)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the view keeps the presenter from calling back into a destroyed activity.
        viewModel.setView(null)
    }

    override fun onResume() {
        super.onResume()
        // The view is attached before the request, so the reply has a target. The reload runs on
        // every resume, including returns from screens this one opened.
        viewModel.setView(this)
        viewModel.getNotification(notification.id)
    }

    /**
     * Each of these three screens is opened with its entity under its own extra key. These methods
     * are reached through the presenter after a button asks it for fuller data.
     */
    override fun showDiscussion(discussion: Discussion) {
        val intent = Intent(this, DiscussionsActivity::class.java)
        intent.putExtra("extra.DISCUSSION", discussion)
        startActivity(intent)
    }

    override fun showQuestion(question: Question) {
        val intent = Intent(this, QuestionActivity::class.java)
        intent.putExtra("extra.QUESTION", question)
        startActivity(intent)
    }

    override fun showPost(post: Post) {
        val intent = Intent(this, PostActivity::class.java)
        intent.putExtra("extra.POST", post)
        startActivity(intent)
    }

    override fun showNotification(notification: Notification) {
        // Storing the new copy first means a later back press or state save returns this version
        // rather than the one passed in.
        this.notification = notification

        // The dispatch is on the raw type string. Any type not listed falls through to the plain
        // rendering in the else branch.
        when (notification.type) {
            "NOTIFICATION_NEW_QUESTION" -> {
                val title = notification.title
                val content = getString(
                        R.string.notification_new_question_content,
                        notification.question?.title)

                // The question title is inserted into a format string, and the sender's picture is
                // used as the avatar.
                showContent(title, content, notification.sender?.pictureUrl)
                setupButton(notificationButton, getString(R.string.open_question))
                { if (notification.question != null) viewModel.getFullQuestion(notification.question!!.id) }
            }

            "NOTIFICATION_NEW_QUESTION_ANSWER" -> {
                // A quantity of 0 picks the single-answer string. Any other value picks the
                // "couple" string, which also takes the count as an argument. For example, a
                // quantity of 3 adds 3 as the third format argument.
                val title = if (notification.quantity == 0) {
                    getString(
                            R.string.notification_new_question_answer,
                            notification.question?.title,
                            notification.comment?.owner?.displayName)
                } else {
                    getString(
                            R.string.notification_new_question_answer_couple,
                            notification.question?.title,
                            notification.comment?.owner?.displayName,
                            notification.quantity)
                }
                val content = notification.comment?.message

                showContent(title, content, notification.comment?.owner?.pictureUrl)
                // Inside these lambdas, notification is the method parameter, not the field. The
                // null check and the !! both read its question property when the button is
                // clicked.
                setupButton(notificationButton, getString(R.string.open_question)) {
                    if (notification.question != null) viewModel.getFullQuestion(notification.question!!.id)
                }
                setupButton(notificationButtonSecond, getString(R.string.notification_comments_all)) {
                    if (notification.comment != null) viewModel.getDiscussionByCommentId(notification.comment!!.id)
                }
            }
            "NOTIFICATION_USER_ACTIVATION_REQUIRED" -> {
                // Both texts come from fixed resources. The button opens settings with
                // extra.CURRENT_ITEM set to 1.
                val title = getString(R.string.notification_user_activation_required_title)
                val content = getString(R.string.notification_user_activation_required_content)

                showContent(title, content, notification.user?.pictureUrl)
                setupButton(notificationButton, getString(R.string.tab_setting_profile)) {
                    val intent = Intent(this, SettingsActivity::class.java)
                    intent.putExtra("extra.CURRENT_ITEM", 1)
                    startActivity(intent)
                }
            }
            "NOTIFICATION_INTERNSHIP_STARTED" -> {
                // An exclamation mark is appended to the server title, so "Internship started"
                // becomes "Internship started!".
                val title = notification.title + "!"
                val content = getString(
                        R.string.notification_internship_started,
                        notification.internship?.externalId)

                showContent(title, content, notification.sender?.pictureUrl)
            }
            "NOTIFICATION_NEW_APP_COMMENT" -> {
                // For app comments, the "couple" string takes the count before the app title,
                // unlike the question-answer strings, where the count comes last.
                val title = if (notification.quantity == 0) {
                    getString(
                            R.string.notification_new_app_comment_title,
                            notification.comment?.owner?.displayName,
                            notification.app?.title)
                } else {
                    getString(
                            R.string.notification_new_app_comment_title_couple,
                            notification.comment?.owner?.displayName,
                            notification.quantity,
                            notification.app?.title)
                }
                val content = notification.comment?.message

                showContent(title, content, notification.comment?.owner?.pictureUrl)
                setupButton(notificationButton, getString(R.string.game))
                {
                    // Plain string concatenation is used here, so a null app or projectKey puts
                    // the text "null" into the path.
                    sendActionViewImplicitIntent("https://codeschool.example/projects/games/" + notification.app?.projectKey)
                }
                setupButton(notificationButtonSecond, getString(R.string.notification_comments_all)) {
                    if (notification.comment != null) viewModel.getDiscussionByCommentId(notification.comment!!.id)
                }
            }

            "NOTIFICATION_NEW_POST_COMMENT" -> {
                // Both vals are declared without values and assigned exactly once in each of the
                // four branches below, which Kotlin checks at compile time.
                val title: String
                val buttonTitle: String

                if (notification.quantity == 0) {
                    // A post counts as a story when its key contains ".story.", as in "x.story.y".
                    // A missing post or key counts as not a story.
                    val isStory = notification.post?.key?.contains(".story.") == true
                    if (isStory) {
                        title = getString(
                                R.string.notification_success_story_comment_title,
                                notification.post?.title,
                                notification.comment?.owner?.displayName)
                        // Stories get the new-story button label, while other posts get the
                        // open-article label. Both buttons ask the presenter for the full post.
                        buttonTitle = getString(R.string.new_story)
                    } else {
                        title = getString(
                                R.string.notification_post_comment_title,
                                notification.post?.title,
                                notification.comment?.owner?.displayName)
                        buttonTitle = getString(R.string.open_article)
                    }
                } else {
                    // Repeats the story check for the multi-comment strings, treating a
                    // missing post or key the same way.
                    val isStory = notification.post?.key?.contains(".story.") == true
                    if (isStory) {
                        title = getString(
                                R.string.notification_success_story_comment_title_couple,
                                notification.post?.title,
                                notification.comment?.owner?.displayName,
                                notification.quantity)
                        buttonTitle = getString(R.string.new_story)
                    } else {
                        title = getString(
                                R.string.notification_post_comment_title_couple,
                                notification.post?.title,
                                notification.comment?.owner?.displayName,
                                notification.quantity)
                        buttonTitle = getString(R.string.open_article)
                    }
                }
                val content = notification.comment?.message

                showContent(title, content, notification.comment?.owner?.pictureUrl)
                // buttonTitle is the label chosen in the branches above.
                setupButton(notificationButton, buttonTitle) {
                    if (notification.post != null) viewModel.getFullPost(notification.post!!.id)
                }
                setupButton(notificationButtonSecond, getString(R.string.notification_comments_all)) {
                    if (notification.comment != null) viewModel.getDiscussionByCommentId(notification.comment!!.id)
                }
            }
            "NOTIFICATION_INTERNSHIP_QUALIFICATION_STARTED" -> {
                val title = notification.title
                val content = getString(
                        R.string.notification_internship_qualification_started,
                        notification.description)

                showContent(title, content, notification.sender?.pictureUrl)
                setupButton(notificationButton, getString(R.string.apply))
                { sendActionViewImplicitIntent("https://codeschool.example/internship/request") }
            }
            "NOTIFICATION_INTERNSHIP_QUALIFICATION_FINISHED" -> {
                val title = notification.title
                val content = getString(
                        R.string.notification_internship_qualification_finished,
                        notification.internship?.externalId)

                showContent(title, content, notification.sender?.pictureUrl)
            }

            "NOTIFICATION_NEW_COMMENT_ANSWER" -> {
                // The description is split at the first ": " into at most two parts. The part
                // after it holds the comment text.
                val titleWithContent = notification.description.split(": ".toRegex(), 2)
                val title = if (notification.quantity == 0) {
                    getString(R.string.notification_new_comment_added_title,
                            notification.comment?.owner?.displayName)

                } else {
                    getString(R.string.notification_new_comment_added_title_couple,
                            notification.comment?.owner?.displayName, notification.quantity)
                }
                // This drops the first character and the last two of the second part. For example,
                // "A: «hi»." gives "«hi»." with length 5, and subSequence(1, 3) gives "hi". If
                // there is no ": ", or the second part is shorter than 2 characters, indexing or
                // subSequence throws.
                val content = titleWithContent[1].subSequence(1, titleWithContent[1].length - 2).toString()

                // The title names the comment owner, but the avatar comes from the sender.
                showContent(title, content, notification.sender?.pictureUrl)
                setupButton(notificationButton, getString(R.string.notification_comments_all)) {
                    if (notification.comment != null) viewModel.getDiscussionByCommentId(notification.comment!!.id)
                }
            }

            "NOTIFICATION_USER_ACCEPTED_FOR_INTERNSHIP" -> {
                val title = getString(R.string.notification_user_accepted_for_internship_title)
                val content = getString(
                        R.string.notification_user_accepted_for_internship_content,
                        notification.internship?.externalId)

                showContent(title, content, notification.sender?.pictureUrl)
            }
            "NOTIFICATION_USER_NOT_ACCEPTED_FOR_INTERNSHIP" -> {
                val title = getString(R.string.notification_user_not_accepted_for_internship_title)
                // Three format arguments are supplied: the internship id, the user's internship
                // description and the internship mail address from resources.
                val content = getString(
                        R.string.notification_user_not_accepted_for_internship_content,
                        notification.internship?.externalId,
                        notification.internship?.userInternship?.description,
                        getString(R.string.internship_mail))

                showContent(title, content, notification.sender?.pictureUrl)
            }
            "NOTIFICATION_USER_CAN_WRITE_POSTS" -> {
                // Here quantity changes only the content string, and the server title is used
                // unchanged.
                val content = if (notification.quantity == 0) {
                    getString(R.string.notification_user_can_write_posts, notification.group?.title)
                } else {
                    getString(R.string.notification_user_can_write_posts_couple,
                            notification.group?.title, notification.quantity)
                }

                // The avatar comes from the group rather than from a person.
                showContent(notification.title, content, notification.group?.avatarUrl)
                setupButton(notificationButton, getString(R.string.group))
                {
                    val intent = Intent(this, GroupActivity::class.java)
                    // The group is passed as it is, even when null.
                    intent.putExtra("extra.GROUP", notification.group)
                    startActivity(intent)
                }
            }
            "NOTIFICATION_USER_MESSAGE" -> showBasicNotification(notification)
            "NOTIFICATION_USER_ACTIVATED" -> showBasicNotification(notification)
            "NOTIFICATION_NEW_STORY" -> {
                val title = getString(R.string.notification_new_story_title)
                val content = getString(
                        R.string.notification_new_story_content,
                        notification.post?.authorInfo?.displayName)

                // Both the author's name and the avatar come from the post's authorInfo, not from
                // the sender.
                showContent(title, content, notification.post?.authorInfo?.pictureUrl)
                setupButton(notificationButton, getString(R.string.new_story)) {
                    if (notification.post != null) viewModel.getFullPost(notification.post!!.id)
                }
            }
            "NOTIFICATION_USER_PAGE_COMMENT_ADDED" -> {
                val title: String = if (notification.quantity == 0) {
                    getString(R.string.notification_user_page_comment_added_title,
                            notification.comment?.owner?.displayName)
                } else {
                    getString(R.string.notification_user_page_comment_added_couple_title,
                            notification.comment?.owner?.displayName, notification.quantity)
                }
                val content = notification.comment?.message

                // The title names the comment owner, but the avatar is the sender's.
                showContent(title, content, notification.sender?.pictureUrl)
                setupButton(notificationButton, getString(R.string.notification_comments_all)) {
                    if (notification.comment != null) viewModel.getDiscussionByCommentId(notification.comment!!.id)
                }
            }
            "NOTIFICATION_NEW_FORUM_QUESTION_ANSWER" -> {
                val title: String = if (notification.quantity == 0) {
                    getString(R.string.notification_forum_question_answer_title,
                            notification.comment?.owner?.displayName)
                } else {
                    getString(R.string.notification_forum_question_answer_title_couple,
                            notification.comment?.owner?.displayName, notification.quantity)
                }
                val content = notification.comment?.message

                showContent(title, content, notification.comment?.owner?.pictureUrl)
                setupButton(notificationButton, getString(R.string.open_post))
                { sendActionViewImplicitIntent("https://codeschool.example/forum/" + notification.forumQuestion?.id) }

                setupButton(notificationButtonSecond, getString(R.string.notification_comments_all)) {
                    if (notification.comment != null) viewModel.getDiscussionByCommentId(notification.comment!!.id)
                }
            }
            "NOTIFICATION_NEW_GIFT_CARD" -> {
                // Unlike most button targets, this URL is built once when the screen is filled,
                // not when the button is clicked.
                val url = "https://codeschool.example/api/1.0/rest/giftcards/giftcard/" + notification.giftCard?.guid
                val title = notification.title
                val content = getString(R.string.notification_new_gift)

                showContent(title, content, notification.sender?.pictureUrl)
                // The gift card page opens through an implicit VIEW intent rather than inside the
                // app.
                setupButton(notificationButton, getString(R.string.notification_get_gift)) {
                    sendActionViewImplicitIntent(url)
                }
            }
            "NOTIFICATION_FRIEND_FINISHED_INTERNSHIP" -> {
                val title = notification.title
                val content = getString(R.string.notification_friend_finished_internship,
                        notification.user?.displayName)

                showContent(title, content, notification.user?.pictureUrl)
                setupButton(notificationButton, getString(R.string.open_friend_page)) {
                    // The user id is interpolated when the button is clicked. A null user gives
                    // "null" in the path.
                    val url = "https://codeschool.example/users/${notification.user?.id}"
                    sendActionViewImplicitIntent(url)
                }
            }
            "NOTIFICATION_USER_ADDED_AS_FRIEND" -> {
                // Here the friend's name goes into the title, while the content is a fixed
                // resource string.
                val title = getString(R.string.notification_user_added_as_friend_title,
                        notification.user?.displayName)
                val content = getString(R.string.notification_user_added_as_friend_content)

                showContent(title, content, notification.user?.pictureUrl)
                setupButton(notificationButton, getString(R.string.open_friend_page)) {
                    val url = "https://codeschool.example/users/${notification.user?.id}"
                    sendActionViewImplicitIntent(url)
                }
            }
            "NOTIFICATION_SOLUTION_COMMENT_HIDDEN" -> {
                val title = getString(R.string.notification_solution_comment_hidden)
                // The server description is used as the content, so it goes through the same
                // newline and HTML handling as the other content.
                showContent(title, notification.description, notification.sender?.pictureUrl)
                setupButton(notificationButton, getString(R.string.open_page))
                { sendActionViewImplicitIntent("https://codeschool.example/" + notification.comment?.entityInfo?.url) }
                setupButton(notificationButtonSecond, getString(R.string.open_help))
                {
                    // The help page is passed to MainActivity as VIEW data rather than opened in a
                    // browser.
                    val intent = Intent(this, MainActivity::class.java)
                    intent.data = Uri.parse("https://codeschool.example/help")
                    intent.action = Intent.ACTION_VIEW
                    startActivity(intent)
                    // This finish() runs without setResult, so the caller receives the default
                    // RESULT_CANCELED and no notification extra.
                    finish()
                }
            }

            else -> showBasicNotification(notification)
        }

    }
}
