/*
 * Turns URLs opened from a web view into app actions. A URL mentioning lanrafen or codegym is
 * routed by path either to a repository load that opens a native screen or to the image viewer,
 * and any other URL goes to the browser. Every result reaches the screen through view?., so
 * results that arrive while no view is set are dropped.
 */
package ru.lanrafen.android.ui.webview

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import ru.lanrafen.android.achievements.PreferencesManager
import ru.lanrafen.android.data.Repository
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.Task

class AppWebViewPresenter(
    private val repository: Repository,
    private val preferencesManager: PreferencesManager,
    scope: CoroutineScope
) : BaseWebViewPresenter(scope) {

    /**
     * Set through setView and returned by the getView override; null while no screen is attached.
     */
    private var view: WebViewContract? = null

    override fun getView(): WebViewContract? {
        return view
    }

    fun setView(view: WebViewContract?) {
        this.view = view
    }

    /**
     * Returns the dark-theme preference unchanged.
     */
    fun isSettingEnabled(): Boolean {
        return preferencesManager.isDarkTheme()
    }

    /**
     * Only URLs containing lanrafen or codegym are handled in the app; all others open in the
     * browser. The branches test the whole URL string top to bottom, so a URL matching several
     * paths takes the first one.
     */
    fun handleUrl(url: String) {
        if (url.contains("lanrafen") || url.contains("codegym")) {
            val uri = Uri.parse(url)
            // A URL whose path has no last segment matches no branch, so it is neither loaded nor
            // sent to the browser. For example, a path ending in /help/42 gives key 42 and goes to
            // loadQuestion.
            uri.lastPathSegment?.let {
                when {
                    url.contains("/quests/lectures") -> loadLecture(it)
                    url.contains("/tasks") -> loadTask(it)
                    url.contains("/help") -> loadQuestion(it)
                    url.contains("/groups/posts") -> loadPost(it)
                    // Images get the full URL, not just the last segment.
                    url.contains("/images") -> view?.showImage(url)
                    else -> view?.openUrlInBrowser(url)
                }
            }
        } else {
            view?.openUrlInBrowser(url)
        }
    }

    private fun loadLecture(key: String) {
        // Each loader fetches by the last path segment inside launchDataLoad, with the same two
        // flags, and passes the entity to the matching view method.
        launchDataLoad(false, false) {
            val lecture: Lecture = repository.getLecture(key)
            view?.openLectureScreen(lecture)
        }
    }

    private fun loadTask(key: String) {
        launchDataLoad(false, false) {
            val task: Task = repository.getTask(key)
            view?.showTask(task)
        }
    }

    private fun loadQuestion(key: String) {
        launchDataLoad(false, false) {
            // Questions are keyed by number, so a non-numeric segment makes toInt throw
            // NumberFormatException inside the load block.
            val question: Question = repository.getQuestion(key.toInt())
            view?.openQuestionScreen(question)
        }
    }

    private fun loadPost(key: String) {
        launchDataLoad(false, false) {
            val post: Post = repository.getPost(key)
            view?.openPostScreen(post)
        }
    }
}
