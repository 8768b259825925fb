/*
 * Shows HTML content in a WebView and sends every URL load that reaches shouldOverrideUrlLoading
 * to an injected presenter instead of navigating. The presenter's callbacks become Android
 * screens, dialogs and snackbars. The view registers itself with the presenter when attached to a
 * window and clears itself on detach. Content is loaded as an HTML string built by toHtmlContent
 * against a fixed base URL, and a text-size setting maps to the WebView's text zoom. When specific
 * scrolling is on, vertical drags are shared with a nested scrolling parent, and the touch state
 * for a gesture is kept in a few fields.
 */
package ru.lanrafen.android.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.dialog_image.view.previewImage
import org.koin.core.KoinComponent
import org.koin.core.inject
import ru.lanrafen.android.base.BaseView
import ru.lanrafen.android.core.ErrorMessages
import ru.lanrafen.android.core.TaskNavigator
import ru.lanrafen.android.extensions2.findActivity
import ru.lanrafen.android.extensions2.inflate as inflate2
import ru.lanrafen.android.extensions2.sendActionViewImplicitIntent
import ru.lanrafen.android.extensions2.showErrorSnackbar
import ru.lanrafen.android.extensions2.toHtmlContent
import ru.lanrafen.android.domain.entity.groups.Post
import ru.lanrafen.android.domain.entity.lectures.Lecture
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.domain.entity.tasks.Task
import ru.lanrafen.android.ui.community.posts.post.PostActivity
import ru.lanrafen.android.ui.course.lectures.lecture.LectureActivity
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.ui.splash.SplashActivity

/**
 * The superclass gets the context from wrapContext, but activity below is resolved from the
 * unwrapped context passed in.
 */
class AppWebView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : WebView(wrapContext(context), attrs, defStyleAttr), BaseView, WebViewContract, KoinComponent {

    /**
     * Resolved once at construction. If the context has no activity behind it, every callback that
     * needs one below does nothing.
     */
    private val activity: Activity? = context.findActivity()

    private var onPageStartedListener: (() -> Unit)? = null
    private var onPageFinishedListener: (() -> Unit)? = null

    /**
     * Defaults to false, so drags use plain WebView handling until setSpecificScroll(true) is
     * called.
     */
    private var specificScroll = false
    private var onScrollChangedCallback: ((Int) -> Unit)? = null

    /**
     * lastTouchY is the raw Y of the previous event in the gesture, and scrollOffset is the total
     * window shift reported by the nested parent since ACTION_DOWN.
     */
    private var lastTouchY = 0
    private var scrollOffset = 0

    /**
     * Resolved lazily through Koin on first use.
     */
    private val presenter by inject<AppWebViewPresenter>()

    /**
     * Reused on every move event so no arrays are allocated during a drag.
     */
    private val consumedScroll = intArrayOf(0, 0)
    private val scrollOffsetBuffer = intArrayOf(0, 0)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // Long clicks are swallowed on the affected SDK versions
        if (isLollipopBuggy()) setOnLongClickListener { true }
        with(settings) {
            javaScriptEnabled = true
        }
        // Every page event is forwarded: start and finish go to the optional listeners, SSL errors
        // go to a dialog, and URL loads go to the presenter.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                onPageStartedListener?.invoke()
            }

            override fun onPageFinished(view: WebView, url: String) {
                onPageFinishedListener?.invoke()
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                showSslErrorDialog(handler, error)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                presenter.handleUrl(url)
                // Returning true stops the WebView from loading the URL itself, so navigation
                // happens only through whatever the presenter does with it.
                return true
            }
        }
        // Without this, the startNestedScroll and dispatch calls in onTouchEvent would not reach a
        // scrolling parent.
        isNestedScrollingEnabled = true
    }

    fun setOnPageStartedListener(l: () -> Unit) {
        onPageStartedListener = l
    }

    fun setOnPageFinishedListener(l: () -> Unit) {
        onPageFinishedListener = l
    }

    fun setOnScrollChangedCallback(l: (Int) -> Unit) {
        onScrollChangedCallback = l
    }

    fun setSpecificScroll(isSpecificScroll: Boolean) {
        specificScroll = isSpecificScroll
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // setView(this) hands the presenter this instance as its view, and onDetachedFromWindow
        // passes null again.
        presenter.setView(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        presenter.setView(null)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only the new vertical position t is passed on, with no delta or horizontal value.
        onScrollChangedCallback?.invoke(t)
    }

    // Forwards vertical drags to the nested scrolling parent and shifts the event by what it consumed
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The steps below run on a copy of the event, so the caller's event is never shifted.
        if (!specificScroll) return super.onTouchEvent(event)

        val trackedEvent = MotionEvent.obtain(event)
        val action = trackedEvent.action

        if (action == MotionEvent.ACTION_DOWN)
            // A new gesture starts with no window shift, so earlier gestures do not affect its
            // coordinates.
            scrollOffset = 0

        // Read before offsetLocation, so lastTouchY and dy are in raw, unshifted coordinates.
        val eventY = trackedEvent.y.toInt()

        // Moves the copy by the shift built up so far, keeping its Y in line with where the view
        // was when the gesture began.
        trackedEvent.offsetLocation(0f, scrollOffset.toFloat())
        var result = false

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                result = super.onTouchEvent(trackedEvent)

                lastTouchY = eventY
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive dy means the finger moved up. For example, lastTouchY 500 and eventY
                // 480 give dy 20.
                var dy = lastTouchY - eventY

                // The third array receives the distance the parent consumed and the fourth the
                // view's resulting shift in its window. In the example, if the parent consumes 8
                // and the view shifts by 8, dy becomes 12 and lastTouchY becomes 472.
                if (dispatchNestedPreScroll(0, dy, scrollOffsetBuffer, consumedScroll)) {
                    dy -= scrollOffsetBuffer[1]
                    lastTouchY = eventY - consumedScroll[1]
                    trackedEvent.offsetLocation(0f, -consumedScroll[1].toFloat())
                    scrollOffset += consumedScroll[1]
                }

                result = super.onTouchEvent(trackedEvent)

                // The remaining dy is reported as unconsumed. Any further window shift is then
                // applied to the event, scrollOffset and lastTouchY in the same way.
                if (dispatchNestedScroll(0, consumedScroll[1], 0, dy, consumedScroll)) {
                    trackedEvent.offsetLocation(0f, consumedScroll[1].toFloat())
                    scrollOffset += consumedScroll[1]
                    lastTouchY -= consumedScroll[1]
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                result = super.onTouchEvent(trackedEvent)

                // Ends the nested scroll on both lift and cancel, so the parent is not left
                // waiting for the gesture to continue.
                stopNestedScroll()
            }
        }
        return result
    }

    /**
     * These BaseView members have no visible effect for this view.
     */
    override fun showContent() {}

    override fun hideRefresh() {}

    override fun cancelRequests() {}

    override fun showNetworkError() {
        // Each error method looks up a string resource through the activity and shows it in an
        // error snackbar. Nothing is shown when there is no activity.
        activity?.getString(R.string.error_network)?.let { showErrorSnackbar(it) }
    }

    override fun showEmpty() {
        activity?.getString(R.string.error_no_network)?.let { showErrorSnackbar(it) }
    }

    override fun showTimeoutError() {
        activity?.getString(R.string.error_timeout)?.let { showErrorSnackbar(it) }
    }

    override fun showUnknownError() {
        activity?.getString(R.string.error_unknown)?.let { showErrorSnackbar(it) }
    }

    override fun showErrorCode(code: Int) {
        activity?.getString(R.string.error_code, code)?.let { showErrorSnackbar(it) }
    }

    override fun showRequestLimitError() {
        activity?.getString(R.string.error_request_limit)?.let { showErrorSnackbar(it) }
    }

    override fun showError(errorCode: String) {
        // The server error code is turned into text by ErrorMessages rather than by a fixed
        // resource.
        activity?.let { showErrorSnackbar(ErrorMessages.getErrorMessage(it, errorCode)) }
    }

    override fun showTask(task: Task) {
        activity?.run { TaskNavigator.showTaskActivity(this, task) }
    }

    fun loadContent(
            content: String,
            isComment: Boolean = false,
            renderWhiteSpaces: Boolean = false,
            isQuizQuestion: Boolean = false,
            textAlign: String = "initial"
    ) {
        // Relative links and resources in the content resolve against the base URL. The third
        // formatting flag passed to toHtmlContent comes from presenter.isSettingEnabled().
        loadDataWithBaseURL(
                "https://course-site.example/",
                content.toHtmlContent(
                        isComment,
                        renderWhiteSpaces,
                        presenter.isSettingEnabled(),
                        isQuizQuestion,
                        textAlign
                ),
                "text/html",
                "UTF-8",
                null
        )
    }

    override fun showImage(url: String) {
        activity?.let {
            // Both caches are skipped, so each call downloads the image again. submit() loads the
            // bitmap without a view target, and the image appears only through the listener's
            // onResourceReady.
            Glide.with(it)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Bitmap>?,
                                isFirstResource: Boolean
                        ): Boolean = false

                        override fun onResourceReady(
                                resource: Bitmap,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Bitmap>?,
                                dataSource: com.bumptech.glide.load.DataSource?,
                                isFirstResource: Boolean
                        ): Boolean {
                            // The dialog is built inside post, so it is created on the UI thread
                            // whichever thread this callback runs on.
                            showImageDialog(resource)
                            return false
                        }
                    })
                    .submit()
        }
    }

    fun showSslErrorDialog(handler: SslErrorHandler, error: SslError) {
        activity?.let {
            // If the activity is finishing, no dialog is shown and the handler is neither
            // proceeded nor cancelled.
            if (it.isFinishing) return
            // This general message is kept for any primary error not matched below.
            var message = it.getString(R.string.ssl_dialog_message)
            when (error.primaryError) {
                SslError.SSL_NOTYETVALID -> {
                    message = it.getString(R.string.ssl_dialog_not_valid)
                }
                SslError.SSL_UNTRUSTED -> {
                    message = it.getString(R.string.ssl_dialog_not_trusted)
                }
                SslError.SSL_IDMISMATCH -> {
                    message = it.getString(R.string.ssl_dialog_hostname_mismatch)
                }
                SslError.SSL_EXPIRED -> {
                    message = it.getString(R.string.ssl_dialog_expired)
                }
            }
            AlertDialog.Builder(it, R.style.SSLAlertDialogStyle)
                    .setMessage(message)
                    .setPositiveButton(R.string.ssl_dialog_ok) { _, _ -> handler.proceed() }
                    .setNegativeButton(R.string.ssl_dialog_cancel) { dialog, _ ->
                        handler.cancel()
                        // The negative button and the dialog's cancel path both call
                        // handler.cancel(), which stops the load.
                        dialog.cancel()
                    }
                    .setOnCancelListener { dialog ->
                        handler.cancel()
                        dialog.cancel()
                    }
                    .show()
        }
    }

    private fun showImageDialog(bitmap: Bitmap) {
        post {
            activity?.let {
                val dialog = AlertDialog.Builder(it).apply {
                    // The dialog layout is inflated by the inflate2 extension, and its
                    // previewImage view receives the bitmap.
                    val view = inflate2(R.layout.dialog_image)
                    view.previewImage.setImageBitmap(bitmap)
                    setView(view)
                }
                dialog.show()
            }
        }
    }

    override fun redirectToSplash() {
        activity?.let {
            val intent = Intent(it, SplashActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK removes the current task's activities, leaving
                // the splash screen as the new root. The extra tells it why it was opened.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("extra.NOT_AUTHORIZED", true)
            }
            it.startActivity(intent)
        }
    }

    override fun openUrlInBrowser(url: String) {
        // URL handling is left to the sendActionViewImplicitIntent extension. Nothing happens when
        // there is no activity.
        activity?.sendActionViewImplicitIntent(url)
    }

    /**
     * Each open method puts its entity into a fixed extra key and starts the matching activity
     * with no options bundle.
     */
    override fun openQuestionScreen(question: Question) {
        activity?.let {
            val intent = Intent(it, QuestionActivity::class.java)
            intent.putExtra("extra.QUESTION", question)
            it.startActivity(intent, null)
        }
    }

    override fun openLectureScreen(lecture: Lecture) {
        activity?.let {
            val intent = Intent(it, LectureActivity::class.java)
            intent.putExtra("extra.LECTURE", lecture)
            it.startActivity(intent, null)
        }
    }

    override fun openPostScreen(post: Post) {
        activity?.let {
            val intent = Intent(it, PostActivity::class.java)
            intent.putExtra("extra.POST", post)
            it.startActivity(intent, null)
        }
    }

    /**
     * Sizes 10 to 24 map to a zoom of 100 + (value − 16) × 5 percent. For example, 12 gives 80 and
     * 20 gives 120. Any other value leaves the current textZoom unchanged.
     */
    fun setTextSize(value: Int) {
        with(settings) {
            when (value) {
                10 -> textZoom = 70
                11 -> textZoom = 75
                12 -> textZoom = 80
                13 -> textZoom = 85
                14 -> textZoom = 90
                15 -> textZoom = 95
                16 -> textZoom = 100
                17 -> textZoom = 105
                18 -> textZoom = 110
                19 -> textZoom = 115
                20 -> textZoom = 120
                21 -> textZoom = 125
                22 -> textZoom = 130
                23 -> textZoom = 135
                24 -> textZoom = 140
            }
        }
    }
}
