/*
 * Builds a Koin module that maps each presenter type, plus Job, CoroutineScope and
 * NotificationEventManager, to a definition object that creates it. Each entry is keyed by the
 * type argument of its factory call, so code that calls get or inject for one of these types
 * reaches the matching definition. Declaring the module builds nothing. A definition runs only
 * when its type is resolved, and because every entry is a factory, it runs again on each
 * resolution. The module must be loaded into Koin, as with startKoin or loadKoinModules, before
 * any of these types can be resolved.
 */
package ru.lanrafen.android.di

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.dsl.module
import ru.lanrafen.android.ui.splash.SplashPresenter
import ru.lanrafen.android.ui.auth.email.LoginByEmailPresenter
import ru.lanrafen.android.ui.auth.secret.LoginBySecretKeyPresenter
import ru.lanrafen.android.ui.auth.AuthPresenter
import ru.lanrafen.android.ui.auth.recovery.RecoveryPresenter
import ru.lanrafen.android.ui.auth.registration.RegistrationPresenter
import ru.lanrafen.android.ui.main.MainPresenter2
import ru.lanrafen.android.ui.notifications.NotificationsPresenter
import ru.lanrafen.android.ui.notifications.info.NotificationPresenter
import ru.lanrafen.android.quests.QuestsPresenter
import ru.lanrafen.android.course.lectures.LecturesPresenter
import ru.lanrafen.android.ui.course.levels.LecturesInLevelPresenter
import ru.lanrafen.android.ui.bookmarks.posts.BookmarksPostsPresenter
import ru.lanrafen.android.ui.bookmarks.lectures.BookmarksLecturesPresenter
import ru.lanrafen.android.ui.bookmarks.tasks.BookmarksTasksPresenter
import ru.lanrafen.android.ui.bookmarks.questions.BookmarksQuestionsPresenter
import ru.lanrafen.android.ui.bookmarks.comments.BookmarksCommentsPresenter
import ru.lanrafen.android.ui.bookmarks.questions.forum.BookmarksForumQuestionsPresenter
import ru.lanrafen.android.ui.course.lectures.lecture.LecturePresenter
import ru.lanrafen.android.tasks.TasksPresenter2
import ru.lanrafen.android.groups.posts.PostsPresenter
import ru.lanrafen.android.ui.settings.profile.ProfileSettingPresenter
import ru.lanrafen.android.ui.settings.app.AppSettingPresenter
import ru.lanrafen.android.fontsize.FontSizePresenter
import ru.lanrafen.android.community.groups.GroupsPresenter
import ru.lanrafen.android.questions.list.QuestionsPresenter
import ru.lanrafen.android.ui.discussions.DiscussionPresenter
import ru.lanrafen.android.ui.discussions.comments.CommentsPresenter
import ru.lanrafen.android.ui.discussions.comments.reply.CommentReplyPresenter
import ru.lanrafen.android.ui.discussions.comments.add.CommentAddPresenter
import ru.lanrafen.android.ui.community.groups.group.GroupPresenter
import ru.lanrafen.android.ui.community.groups.group.posts.GroupPostsPresenter
import ru.lanrafen.android.ui.community.posts.post.PostPresenter
import ru.lanrafen.android.ui.help.questions.question.QuestionPresenter
import ru.lanrafen.android.ui.help.questions.add.QuestionAddEditPresenter
import ru.lanrafen.android.ui.ide.IDEPresenter
import ru.lanrafen.android.ui.ide.code.PreferencesPresenter
import ru.lanrafen.android.ui.tasks.typing.TaskTypingPresenter
import ru.lanrafen.android.ui.tasks.video.TaskVideoPresenter
import ru.lanrafen.android.ui.achievements.AchievementsPresenter
import ru.lanrafen.android.ui.auth.social.SocialAuthPresenter
import ru.lanrafen.android.ui.webview.AppWebViewPresenter
import ru.lanrafen.android.ui.chat.ChatPresenter
import ru.lanrafen.android.ui.chat.groups.ChatGroupsPresenter
import ru.lanrafen.android.ui.forum.questions.ForumQuestionsPresenter
import ru.lanrafen.android.ui.forum.question.ForumQuestionPresenter
import ru.lanrafen.android.ui.forum.question.add.ForumQuestionAddEditPresenter
import ru.lanrafen.android.ui.forum.main.ForumPresenter
import ru.lanrafen.android.ui.kick.KickPresenter
import ru.lanrafen.android.ui.kick.add.KickAddEditPresenter
import ru.lanrafen.android.ui.quizzes.start.QuizStartPresenter
import ru.lanrafen.android.ui.quizzes.app.QuizzesAppPresenter
import ru.lanrafen.android.ui.quizzes.app.quiz.QuizAppPresenter
import ru.lanrafen.android.ui.billing.BillingPresenter
import ru.lanrafen.android.utils.services.NotificationEventManager

/**
 * Factory definitions for the presenters and the coroutine helpers they use.
 *
 * Each definition is a recipe to build an instance of given Type; as a factory,
 * every resolution builds a new instance.
 */
object AppModuleDeclaration {
    /**
     * Because this val sits on an object, the module declaration is built once, when
     * AppModuleDeclaration is first used. Every read returns that same Module instance, so reading
     * it twice does not duplicate the definitions.
     */
    val presenterModule = module {
        // These are registered as factories, so every presenter that asks for Job or CoroutineScope
        // gets its own instance. One instance is never shared across screens.
        factory<Job>(definition = ScopeProviderFactory)
        // Neither entry carries a qualifier, so a definition below that calls get<Job>() or
        // get<CoroutineScope>() is served by these two. Keeping them in this module means they are
        // loaded together with the presenters that may ask for them.
        factory<CoroutineScope>(definition = CoroutineScopeDefinition)
        // The type argument is both the lookup key and the type the definition must produce.
        // Koin's factory takes a Definition<T>, so a definition object that does not build T fails
        // to compile, whatever that object is named.
        factory<SplashPresenter>(definition = SplashViewModelFactory)
        factory<LoginByEmailPresenter>(definition = AuthFlowViewModelFactory)
        factory<LoginBySecretKeyPresenter>(definition = AuthViewModelFactory)
        factory<AuthPresenter>(definition = LoginViewModelFactory)
        factory<RecoveryPresenter>(definition = SignUpViewModelFactory)
        factory<RegistrationPresenter>(definition = PasswordViewModelFactory)
        factory<MainPresenter2>(definition = MainViewModelFactory)
        factory<NotificationsPresenter>(definition = NotificationsViewModelFactory)
        factory<NotificationPresenter>(definition = NotificationInfoViewModelFactory)
        factory<QuestsPresenter>(definition = ReviewViewModelFactory)
        factory<LecturesPresenter>(definition = BookmarksViewModelFactory)
        factory<LecturesInLevelPresenter>(definition = LevelsViewModelFactory)
        factory<BookmarksPostsPresenter>(definition = BookmarkListViewModelFactory)
        factory<BookmarksLecturesPresenter>(definition = BookmarksServiceFactory)
        factory<BookmarksTasksPresenter>(definition = BookmarksEntryFactory)
        factory<BookmarksQuestionsPresenter>(definition = BookmarksDetailFactory)
        factory<BookmarksCommentsPresenter>(definition = BookmarksAltFactory)
        factory<BookmarksForumQuestionsPresenter>(definition = BookmarksNestedFactory)
        factory<LecturePresenter>(definition = LectureViewModelFactory)
        factory<TasksPresenter2>(definition = LessonRepositoryFactory)
        factory<PostsPresenter>(definition = CourseRepositoryFactory)
        factory<ProfileSettingPresenter>(definition = SettingsBFactory)
        factory<AppSettingPresenter>(definition = SettingsAFactory)
        // Each type in this block appears once. A second unqualified entry for a type already
        // listed would compete for the same key, so a second variant of a presenter needs a
        // qualifier.
        factory<FontSizePresenter>(definition = ProgressRepositoryFactory)
        factory<GroupsPresenter>(definition = GroupsDefinition)
        factory<QuestionsPresenter>(definition = QuestionsDefinition)
        factory<DiscussionPresenter>(definition = DiscussionsDefinition)
        factory<CommentsPresenter>(definition = DiscussionDetailDefinition)
        factory<CommentReplyPresenter>(definition = CommentReplyDefinition)
        factory<CommentAddPresenter>(definition = CommentAddDefinition)
        factory<GroupPresenter>(definition = GroupDefinition)
        factory<GroupPostsPresenter>(definition = GroupViewModelFactory)
        factory<PostPresenter>(definition = PostViewModelFactory)
        factory<QuestionPresenter>(definition = QuestionViewModelFactory)
        // This type is fully qualified because FontSizePresenter from the fontsize package is
        // already imported under that simple name. The two are distinct classes, so they form two
        // separate keys, and resolving one never returns the other.
        factory<ru.lanrafen.android.ui.question.info.FontSizePresenter>(
                definition = CourseDataViewModelFactory
        )
        factory<QuestionAddEditPresenter>(definition = AddQuestionViewModelFactory)
        factory<IDEPresenter>(definition = IdeViewModelFactory)
        factory<PreferencesPresenter>(definition = IdeViewModelFactory2)
        factory<TaskTypingPresenter>(definition = TypingTaskViewModelFactory)
        factory<TaskVideoPresenter>(definition = VideoTaskViewModelFactory)
        factory<AchievementsPresenter>(definition = AchievementsViewModelFactory)
        factory<SocialAuthPresenter>(definition = SocialAuthViewModelFactory)
        factory<AppWebViewPresenter>(definition = WebViewViewModelFactory)
        factory<ChatPresenter>(definition = ChatViewModelFactory)
        factory<ChatGroupsPresenter>(definition = ChatGroupsViewModelFactory)
        // Definition names here do not follow the presenter names, for example
        // ForumAnswerViewModelFactory for ForumQuestionsPresenter. Read the type argument, not the
        // definition name, to tell which presenter a line provides.
        factory<ForumQuestionsPresenter>(definition = ForumAnswerViewModelFactory)
        factory<ForumQuestionPresenter>(definition = ForumQuestionViewModelFactory)
        factory<ForumQuestionAddEditPresenter>(definition = ForumQuestionAddDefinition)
        factory<ForumPresenter>(definition = ForumDefinition)
        factory<KickPresenter>(definition = KickDefinition)
        factory<KickAddEditPresenter>(definition = KickAddDefinition)
        factory<QuizStartPresenter>(definition = QuizStartDefinition)
        factory<QuizzesAppPresenter>(definition = QuizAppDefinition)
        factory<QuizAppPresenter>(definition = QuizDefinition)
        factory<BillingPresenter>(definition = BillingDefinition)
        // This is also a factory, so two resolutions of NotificationEventManager give two separate
        // instances, and any state one keeps is not seen by the other. Sharing one instance would
        // need single in place of factory.
        factory<NotificationEventManager>(definition = ServicesViewModelFactory)
    }
}
