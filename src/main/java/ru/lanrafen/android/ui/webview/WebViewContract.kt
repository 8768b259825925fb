/*
 * Callbacks a web view presenter can use to show tasks and images, open a URL in a browser, or
 * open question, lecture and post screens. AppWebView implements all of them.
 */
package ru.lanrafen.android.ui.webview

import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.Task

interface WebViewContract {

    fun showTask(task: Task)

    fun showImage(url: String)

    fun openUrlInBrowser(url: String)

    fun openQuestionScreen(question: Question)

    fun openLectureScreen(lecture: Lecture)

    fun openPostScreen(post: Post)
}
