/*
 * Shows a title, a message and a rating bar preset to 4, then closes when its button is pressed.
 * On that press, the rating is passed as a whole number to an optional listener. Title and message
 * arrive as newInstance arguments and are carried across recreation by saveState and restoreState
 * under the same two keys.
 */
package ru.lanrafen.android.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.hitechrush.jaxarush.R
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.extensions2.getStringExt

class RatingDialog : ViewStateDialog() {

    /**
     * These are lateinit, so reading them in onViewCreated or saveState before restoreState has
     * assigned them throws.
     */
    private lateinit var title: String
    private lateinit var message: String

    /**
     * Optional; when it is null, the button only dismisses.
     */
    private var ratingListener: ((Int) -> Unit)? = null

    fun setListener(l: (Int) -> Unit) {
        ratingListener = l
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        // A non-null saved bundle takes precedence over the arguments. Both bundles are read with
        // the same keys.
        when (savedInstanceState) {
            null -> arguments?.let {
                title = it.getStringExt("extra.DIALOG_TITLE")
                message = it.getStringExt("extra.DIALOG_MESSAGE")
            }
            else -> savedInstanceState.apply {
                title = getStringExt("extra.DIALOG_TITLE")
                message = getStringExt("extra.DIALOG_MESSAGE")
            }
        }
    }

    override fun saveState() = Bundle().apply {
        putString("extra.DIALOG_TITLE", title)
        putString("extra.DIALOG_MESSAGE", message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return activity?.layoutInflater?.inflate(R.layout.dialog_rating, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills the text from the restored fields, which must already be set at this point.
        view.findViewById<TextView>(ViewIds.dialogRatingTitle).text = title
        view.findViewById<TextView>(ViewIds.dialogRatingMessage).text = message
        view.findViewById<TextView>(ViewIds.dialogRatingButton).setOnClickListener {
            // The rating is read when the button is clicked, not when the view is created. toInt
            // truncates, so a rating of 3.5 is reported as 3.
            ratingListener?.apply {
                val ratingBar = view.findViewById<MaterialRatingBar>(ViewIds.ratingBar)
                invoke(ratingBar.rating.toInt())
            }
            dismiss()
        }
        // Each time the view is created, the bar is set to four stars, so a recreated dialog does
        // not keep the user's earlier choice.
        view.findViewById<MaterialRatingBar>(ViewIds.ratingBar).rating = 4F
    }

    companion object Factory {
        /**
         * The title and message are stored under the keys that restoreState reads.
         */
        fun newInstance(title: String, message: String): RatingDialog {
            return RatingDialog().apply {
                arguments = Bundle().apply {
                    putString("extra.DIALOG_TITLE", title)
                    putString("extra.DIALOG_MESSAGE", message)
                }
            }
        }
    }
}
