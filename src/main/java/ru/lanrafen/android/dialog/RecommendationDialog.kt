/*
 * Full-screen dialog that shows one recommendation text with a close button. The text comes from
 * newInstance arguments and is kept across recreation by saveState and restoreState under a single
 * key. It is placed into the description view in onViewCreated.
 */
package ru.lanrafen.android.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.getStringExt

class RecommendationDialog : ViewStateDialog() {

    /**
     * Stays empty when neither saved state nor arguments are present, because restoreState assigns
     * it only in its non-null branches.
     */
    private var recommendation: String = ""

    override fun restoreState(savedInstanceState: Bundle?) {
        // A non-null saved bundle takes precedence over arguments. Both are read with the same
        // key.
        when (savedInstanceState) {
            null -> arguments?.let {
                recommendation = it.getStringExt("extra.EXTRA_RECOMMENDATION")
            }
            else -> savedInstanceState.apply {
                recommendation = getStringExt("extra.EXTRA_RECOMMENDATION")
            }
        }
    }

    override fun saveState() = Bundle().apply {
        putString("extra.EXTRA_RECOMMENDATION", recommendation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FragmentDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return activity?.layoutInflater?.inflate(R.layout.dialog_recommendation, null)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Stretches the window to fill the screen in both directions.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ViewIds.recommendationDesc).text = recommendation
        view.findViewById<ImageView>(ViewIds.dialogRecommendationClose).setOnClickListener {
            // Closing only dismisses; no result or callback leaves this dialog.
            dismiss()
        }
    }

    companion object Factory {
        /**
         * Declared to return DialogFragment, so callers see only the base type, not
         * RecommendationDialog.
         */
        fun newInstance(recommendation: String): DialogFragment {
            return RecommendationDialog().apply {
                arguments = Bundle().apply {
                    putString("extra.EXTRA_RECOMMENDATION", recommendation)
                }
            }
        }
    }
}
