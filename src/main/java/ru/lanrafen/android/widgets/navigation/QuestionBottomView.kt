/*
 * Bottom navigation bar for a question screen. Every child click is routed through onClick into
 * selectTab, which passes the clicked view's resource id unchanged to the listener. Opacity is
 * tracked only for question, condition, project and code, never for comments. hideTabs and
 * showTabs toggle condition, project and code, while question stays. The lateinit listener must be
 * set before the first click.
 */
package ru.lanrafen.android.widgets.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.layout_question_bottom_view.view.*
import ru.lanrafen.android.extensions2.gone
import ru.lanrafen.android.extensions2.visible

class QuestionBottomView

@JvmOverloads

constructor(context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private lateinit var listener: (Int) -> Unit

    /**
     * initialize
     */
    init {

        LayoutInflater.from(getContext()).inflate(R.layout.layout_question_bottom_view, this, true)

        question.setOnClickListener(this)
        condition.setOnClickListener(this)
        project.setOnClickListener(this)
        code.setOnClickListener(this)
        comments.setOnClickListener(this)

        // Sets the starting highlight directly, because selectTab would invoke the listener, which
        // is not yet assigned here.
        highlightQuestionTab()
    }

    private fun highlightQuestionTab() {

        question.alpha = 1.0f
        condition.alpha = 0.5f
        project.alpha = 0.5f
        code.alpha = 0.5f
    }

    fun hideTabs() {

        condition.gone()
        project.gone()
        code.gone()
    }

    // tabId is a view id such as R.id.code, not an index. The comments id, or any unmatched value,
    // keeps the current opacities.
    fun selectTab(tabId: Int) {

        when (tabId) {

            R.id.question -> {

                question.alpha = 1.0f
                condition.alpha = 0.5f
                project.alpha = 0.5f
                code.alpha = 0.5f
            }

            R.id.condition -> {

                question.alpha = 0.5f
                condition.alpha = 1.0f
                project.alpha = 0.5f
                code.alpha = 0.5f
            }

            R.id.project -> {

                question.alpha = 0.5f
                condition.alpha = 0.5f
                project.alpha = 1.0f
                code.alpha = 0.5f
            }

            R.id.code -> {

                question.alpha = 0.5f
                condition.alpha = 0.5f
                project.alpha = 0.5f
                code.alpha = 1.0f
            }
        }

        // every tab id is reported, including ones that change no highlight
        listener.invoke(tabId)
    }

    fun showTabs() {

        condition.visible()
        project.visible()
        code.visible()
    }

    override fun onClick(v: View) {

        selectTab(v.id)
    }

    // The count is shown as plain decimal text; for example, 12 becomes "12", with no formatting
    // or cap.
    fun setCommentsCount(commentsCount: Int) {

        questionCommentsCount.text = commentsCount.toString()
    }

    fun setOnNavigationItemSelectedListener(l: (Int) -> Unit) {

        listener = l
    }
}
