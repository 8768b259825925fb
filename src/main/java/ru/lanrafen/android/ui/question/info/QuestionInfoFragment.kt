/*
 * Shows one question: the author, an optional task context, a status badge and the question's HTML
 * in a WebView, plus a font-size panel attached to the host toolbar. restoreViewState loads the
 * question from the arguments or from saved state, and onViewCreated binds it to the views. When
 * showFontSizeView is set, the next options-menu build opens the panel. Its changes preview in the
 * WebView, and the apply item commits the size and closes the panel. On resume the presenter
 * pushes the stored size back through onFontSizeChanged, and getViewState keeps the question and
 * the panel flag across recreation.
 */
package ru.lanrafen.android.ui.question.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_question_info.*
import org.koin.android.ext.android.inject
import ru.lanrafen.android.extensions2.formattedQuestByKey as formatQuestName
import ru.lanrafen.android.extensions2.getParcelableNotNull as getParcelableCompat
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.invisible
import ru.lanrafen.android.extensions2.visible
import ru.lanrafen.android.domain.entity.questions.Question
import ru.lanrafen.android.base.BaseFragment
import ru.lanrafen.android.fontsize.FontSizeLayout
import ru.lanrafen.android.ui.help.questions.question.QuestionActivity
import ru.lanrafen.android.utils.glide.GlideOptions

class QuestionInfoFragment : BaseFragment(), FontSizeListener {

    /**
     * Non-null only while a panel is attached to a QuestionActivity toolbar. dismissFontSizeView
     * resets it to null.
     */
    private var fontSizeView: FontSizeLayout? = null

    private lateinit var question: Question

    /**
     * showFontSizeView is saved in the view state. fontSizeApplied is not, so after recreation it
     * starts false again and the panel can reopen.
     */
    private var showFontSizeView = false
    private var fontSizeApplied = false

    private val presenter: FontSizePresenter by inject()

    /**
     * Writes to the synthetic views, so the view must exist and question must be assigned before
     * this runs.
     */
    private fun bindQuestion() {

        userName.text = question.userInfo.displayName
        // The level number is followed by the level string. For example, level 5 gives "5 " plus
        // that string.
        userLevel.text = String.format(Locale.getDefault(), "%d %s",
                question.userInfo.level, getString(R.string.level))
        userCity.text = question.userInfo.city
        questionTitle.text = question.title

        // The progress bar is shown while the WebView loads the question content and hidden once
        // the page finishes.
        webView.setOnPageStartedListener {
            progressBar?.visible()
        }

        webView.setOnPageFinishedListener {
            progressBar?.gone()
        }

        webView.loadContent(question.content)

        val taskInfo = question.taskInfo
        if (taskInfo != null) {
            taskInfoContainer.visible()
            questionTaskTitle.text = taskInfo.title
            // Produces "<quest name>, <level> <level word>, <lesson> <lesson word>". If context is
            // null, %s prints "null" in place of the quest name.
            taskInfoQuestLevelLecture.text = String.format(Locale.getDefault(),
                    "%s, %d %s, %d %s",
                    context?.formatQuestName(taskInfo.questKey),
                    taskInfo.level, getString(R.string.level),
                    taskInfo.lesson, getString(R.string.lesson))

            // Only "TASK_QUESTION" changes the icon and type label. Any other type leaves both as
            // they were.
            when (question.type) {
                "TASK_QUESTION" -> {
                    questionIcon.setBackgroundResource(R.drawable.ic_task_practice)
                    questionType.text = getString(R.string.question_practice)
                }
            }
        } else taskInfoContainer.gone()

        // Made visible first so that a rebind undoes an earlier invisible() left by an
        // unrecognised status.
        questionStatus.visible()

        // Each known status sets its own text, background and text colour. An unknown status hides
        // the badge with invisible(), so the badge keeps its layout space.
        when (question.status) {
            "ACTIVE" -> {
                questionStatus.text = getString(R.string.question_status_active)
                questionStatus.setBackgroundResource(R.drawable.bg_question_status_active)
                questionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            "NEW" -> {
                questionStatus.text = getString(R.string.question_status_new)
                questionStatus.setBackgroundResource(R.drawable.bg_question_status_new)
                questionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            "SOLVED" -> {
                questionStatus.text = getString(R.string.question_status_solved)
                questionStatus.setBackgroundResource(R.drawable.bg_question_status_solved)
                questionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            }
            "DUBLICATE" -> {
                questionStatus.text = getString(R.string.question_status_dublicate)
                questionStatus.setBackgroundResource(R.drawable.bg_question_status_dublicate)
                questionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.blueDark))
            }
            "ARCHIVE" -> {
                questionStatus.text = getString(R.string.question_status_archive)
                questionStatus.setBackgroundResource(R.drawable.bg_question_status_archive)
                questionStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.greyDark))
            }
            else -> questionStatus.invisible()
        }

        // An empty URL hides the picture but keeps its space. Otherwise Glide loads the picture
        // circle-cropped with a placeholder.
        if (question.userInfo.pictureUrl.isNotEmpty()) {
            userPicture.visible()
            Glide.with(requireContext())
                    .load(question.userInfo.pictureUrl)
                    .apply(GlideOptions.getCircleCropWithPlaceholder())
                    .into(userPicture)
        } else userPicture.invisible()
    }

    /**
     * The flag is cleared before anything else, so a later recreation will not reopen the panel.
     * The method returns true only when a panel existed and the host is a QuestionActivity. In
     * that case the toolbar menu is switched back and the panel is detached and dropped.
     */
    fun dismissFontSizeView(): Boolean {
        showFontSizeView = false
        if (fontSizeView == null) return false
        (activity as? QuestionActivity)?.also {
            it.updateToolbarMenu(false)
            fontSizeView?.detachFrom(it.requireToolbar())
            fontSizeView = null
            return true
        }
        return false
    }

    /**
     * Sets the flag, switches the toolbar menu and attaches a new panel whose changes go to
     * onFontSizeChanged as a live preview. If the host is not a QuestionActivity, only the flag
     * changes.
     */
    fun showFontSizeView() {
        showFontSizeView = true
        (activity as? QuestionActivity)?.also {
            it.updateToolbarMenu(true)
            context?.also { ctx ->
                FontSizeLayout(ctx).also { fsv ->
                    fsv.attachTo(it.requireToolbar())
                    fsv.setOnFontChangeListener { fontSize -> onFontSizeChanged(fontSize) }
                    fsv.getFontSize()
                    fontSizeView = fsv
                }
            }
        }
    }

    /**
     * The view must already exist, because bindQuestion writes to it straight away.
     */
    fun updateQuestion(question: Question) {
        this.question = question
        bindQuestion()
    }

    override fun getAnchorView(): View? = scrollView

    override fun restoreViewState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // Если метод был запущен при первичной загрузке фрагмента, то
            // читаем данные для отображения из аргументов
            arguments?.also {
                // A missing arguments bundle leaves question unassigned, so the fragment has to be
                // created with newInstance.
                question = it.getParcelableCompat(EXTRA_QUESTION) as Question
            }
        } else {
            // Если метод был запущен при воссоздании фрагмента, то читаем данные из сохраненного состояния
            question = savedInstanceState.getParcelableCompat(EXTRA_QUESTION) as Question
            // With this flag restored and fontSizeApplied back at false, the next menu build
            // reopens the panel.
            showFontSizeView = savedInstanceState.getBoolean(EXTRA_SHOW_FONT_SIZE_VIEW)
        }
    }

    /**
     * restoreViewState reads these keys back after recreation.
     */
    override fun getViewState(): Bundle {
        return Bundle().also {
            it.putParcelable(EXTRA_QUESTION, question)
            it.putBoolean(EXTRA_SHOW_FONT_SIZE_VIEW, showFontSizeView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu never runs, so the panel could not be opened from
        // saved state.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question_info, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (showFontSizeView) {
            // While the panel is open, only the apply item is visible. These items must already be
            // in the menu, because a null findItem result would throw here.
            menu.findItem(R.id.applyFontSize).isVisible = true
            menu.findItem(R.id.more).isVisible = false
            menu.findItem(R.id.addBookmark).isVisible = false
            // Only the first menu build with the flag set creates a panel, and only when none is
            // attached yet; later rebuilds just toggle items.
            if (!fontSizeApplied && fontSizeView == null) {
                fontSizeApplied = true
                showFontSizeView()
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun applyFontSizeAndClose() {
        // Commit must come before dismiss, since dismissFontSizeView sets fontSizeView to null and
        // would turn the commit into a no-op.
        fontSizeView?.commitFontSize()
        dismissFontSizeView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.applyFontSize -> {
                applyFontSizeAndClose()
            }
        }
        // Returns false even when the apply item was handled, so normal menu processing continues
        // to other handlers.
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Загружаем данные во вью
        bindQuestion()
    }

    override fun onResume() {
        super.onResume()
        // Registers this fragment on every resume, so the presenter's size reaches the WebView.
        presenter.setListener(this)
        // The saved size is applied once each time isReady is raised.
        if (isReady) {
            isReady = false
            presenter.applySavedFontSize()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    override fun onFontSizeChanged(fontSize: Int) {
        // Receives both the stored size from the presenter and live previews from the panel.
        // Either way, the size is applied straight to the WebView text.
        webView.setTextSize(fontSize)
    }

    companion object {
        /**
         * The same key is used in the creation arguments and in saved state, so restoreViewState
         * reads the question under one name from either source.
         */
        const val EXTRA_QUESTION = "extra.QUESTION"
        const val EXTRA_SHOW_FONT_SIZE_VIEW = "extra.SHOW_FONT_SIZE_VIEW"

        /**
         * restoreViewState reads this argument when there is no saved state.
         */
        fun newInstance(question: Question): Fragment {
            val arguments = Bundle()
            arguments.putParcelable(EXTRA_QUESTION, question)
            val fragment = QuestionInfoFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
