/*
 * Lets the user pick an app language from a list, passes the chosen item to a callback, and then
 * closes. onViewCreated fills a vertical RecyclerView with a LanguageAdapter built from the
 * context's locale languages. The adapter's click is forwarded to the listener set through
 * setListener. onStart resizes and centres the dialog window, with a fixed size for each
 * orientation.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.adapter.LanguageAdapter
import ru.lanrafen.android.core.makeLocaleLanguages as getLocaleLanguages
import ru.lanrafen.android.domain.entity.settings.LanguageItem
import ru.lanrafen.android.extensions2.addDivider
import ru.lanrafen.android.extensions2.dpToPixels
import ru.lanrafen.android.extensions2.isOrientationLandscape

class LanguageDialog : DialogFragment() {

    /**
     * Null means a selection only closes the dialog.
     */
    private var listener: ((LanguageItem) -> Unit)? = null

    companion object Factory {

        fun create()
                : LanguageDialog = LanguageDialog()
    }

    fun setListener(l: (LanguageItem) -> Unit) {
        listener = l
    }

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.FragmentDialogTransparentStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.dialog_app_languages, container, false)

    /**
     * Sizing happens in onStart because the dialog and its window exist by then. The values set
     * here replace the window's default layout size.
     */
    override fun onStart() {
        super.onStart()
        this@LanguageDialog.dialog
            ?.window
            ?.let { window ->
                var width = 0
                var height = 0
                // Landscape gives 500 by 258 dp and portrait gives 288 by 650 dp, each converted
                // to pixels. For example, a portrait phone gets a window 288 dp wide and 650 dp
                // tall.
                window.context?.let { context ->
                    context
                        .isOrientationLandscape()
                        .let { landscape ->
                            width =
                                context.dpToPixels(
                                    (if (landscape) 500f else 288f)
                                        .toFloat()
                                ).toInt()
                            height =
                                context.dpToPixels(if (landscape) 258f else 650f)
                                    .toInt()
                        }
                }
                // Clearing FLAG_TRANSLUCENT_STATUS turns off the translucent status bar request
                // for this window before it is sized and centred.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.setLayout(width, height)
                window.setGravity(Gravity.CENTER)
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindList()
    }

    private fun bindList() {
        // Nothing is bound when the fragment has no context.
        context
            ?.let { context ->
                context
                    .getLocaleLanguages()
                    .let { langs ->
                        LanguageAdapter(
                            langs,
                            R.layout.item_app_language
                        ).apply {
                            // Each selection goes to this dialog's listener, and then the dialog
                            // closes.
                            setListener {
                                this@LanguageDialog.listener?.invoke(it)
                                dismiss()
                            }
                        }
                    }
                    .let { adapter ->
                        requireView().findViewById<RecyclerView>(ViewIds.languagesRecyclerView)
                            .apply {
                                // A vertical, non-reversed LinearLayoutManager lists the languages
                                // in the order getLocaleLanguages returns them.
                                layoutManager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
                                this.adapter = adapter
                                addDivider()
                            }
                    }
            }
    }
}
