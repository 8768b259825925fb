/*
 * Serves as the base for each walkthrough page. It inflates one shared layout, then fills its
 * image and two text views from the three abstract getters a subclass supplies.
 * WalkThroughActivity checks isViewCreated and fades these same three views while the pager
 * scrolls.
 */
package ru.lanrafen.android.ui.walkthrough

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseFragment

abstract class PlaceholderBaseFragment : BaseFragment() {
    /**
     * The as? cast gives null when the host is not a WalkThroughActivity.
     */
    override fun getAnchorView(): View? = (activity as? WalkThroughActivity)?.getRootView()

    /**
     * This is true only while the fragment has a view, which lets callers skip pages that are not
     * inflated yet.
     */
    val isViewCreated: Boolean get() = view != null

    abstract fun getIllustration(): Drawable?

    abstract fun getHeaderText(): String

    abstract fun getBodyText(): String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_walk_through, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The getters run here, after attach, so subclasses may call getString and requireContext.
        requireView().findViewById<ImageView>(ViewIds.startedImageView)!!.setImageDrawable(getIllustration())
        requireView().findViewById<TextView>(ViewIds.startedTextViewHeader)!!.text = getHeaderText()
        requireView().findViewById<TextView>(ViewIds.startedTextView)!!.text = getBodyText()
    }
}
