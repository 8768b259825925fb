/*
 * Bottom navigation bar that inflates its own layout and reports the chosen tab to a single
 * callback as an index from 0 to 4. Clicks and selectTab share one highlighting rule: the chosen
 * tab is at full opacity and the others at half, except index 4 (help), which leaves opacities
 * unchanged. The callback must be set with setOnNavigationItemSelectedListener before any click or
 * notifying selectTab call.
 */
package ru.lanrafen.android.widgets.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.hitechrush.jaxarush.R
import kotlinx.android.synthetic.main.layout_ide_bottom_view.view.*

class IDEBottomView

@JvmOverloads
constructor(context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * initialize
     */
    init {

        // attachToRoot is true, so the layout's children become children of this FrameLayout; the
        // synthetic properties used below only resolve after this runs.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_ide_bottom_view, this, true)

        condition.setOnClickListener(this)
        project.setOnClickListener(this)
        code.setOnClickListener(this)
        output.setOnClickListener(this)
        help.setOnClickListener(this)
    }

    // Reading this before the setter runs throws UninitializedPropertyAccessException.
    private lateinit var listener: (Int) -> Unit

    // tabId is a position, not a view id. For example, selectTab(2, false) brightens code and dims
    // the other four without firing the callback; values outside 0..4 do nothing.
    fun selectTab(tabId: Int, isExternalCall: Boolean = true) {

        when (tabId) {

            0 -> {

                condition.alpha = 1.0f
                project.alpha = 0.5f
                code.alpha = 0.5f
                output.alpha = 0.5f
                help.alpha = 0.5f

                if (isExternalCall) listener.invoke(0)
            }

            1 -> {

                condition.alpha = 0.5f
                project.alpha = 1.0f
                code.alpha = 0.5f
                output.alpha = 0.5f
                help.alpha = 0.5f

                if (isExternalCall) listener.invoke(1)
            }

            2 -> {

                condition.alpha = 0.5f
                project.alpha = 0.5f
                code.alpha = 1.0f
                output.alpha = 0.5f
                help.alpha = 0.5f

                if (isExternalCall) listener.invoke(2)
            }

            3 -> {

                condition.alpha = 0.5f
                project.alpha = 0.5f
                code.alpha = 0.5f
                output.alpha = 1.0f
                help.alpha = 0.5f

                if (isExternalCall) listener.invoke(3)
            }

            // Help has no highlighted state, so the previously bright tab stays bright.
            4 -> {

                if (isExternalCall) listener.invoke(4)
            }
        }
    }

    // Undoes any vertical offset applied to the bar.
    fun resetTranslation() {
        translationY = 0f
    }

    // Maps each child id to the index selectTab uses and always notifies the listener.
    override fun onClick(v: View) {

        when (v.id) {

            R.id.condition -> {

                condition.alpha = 1.0f
                project.alpha = 0.5f
                code.alpha = 0.5f
                output.alpha = 0.5f
                help.alpha = 0.5f

                listener.invoke(0)
            }

            R.id.project -> {

                condition.alpha = 0.5f
                project.alpha = 1.0f
                code.alpha = 0.5f
                output.alpha = 0.5f
                help.alpha = 0.5f

                listener.invoke(1)
            }

            R.id.code -> {

                condition.alpha = 0.5f
                project.alpha = 0.5f
                code.alpha = 1.0f
                output.alpha = 0.5f
                help.alpha = 0.5f

                listener.invoke(2)
            }

            R.id.output -> {

                condition.alpha = 0.5f
                project.alpha = 0.5f
                code.alpha = 0.5f
                output.alpha = 1.0f
                help.alpha = 0.5f

                listener.invoke(3)
            }

            R.id.help -> {

                listener.invoke(4)
            }
        }
    }

    fun setOnNavigationItemSelectedListener(l: (Int) -> Unit) {

        listener = l
    }
}
