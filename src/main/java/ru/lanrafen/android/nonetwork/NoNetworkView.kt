/*
 * Full-size view for a missing network. Tapping the action text calls the listener with true,
 * tapping the close icon calls it with false, and dismiss posts the view's removal from its
 * parent.
 */
package ru.lanrafen.android.nonetwork

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds

class NoNetworkView(context: Context) : FrameLayout(context) {

    /**
     * lateinit: setOnClickListener must be called before either control is tapped.
     */
    private lateinit var listener: (Boolean) -> Unit

    private val views = HashMap<Int, View>()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_no_network_view, this, true)
        (findViewCached(ViewIds.noNetworkAction) as TextView).setOnClickListener { listener.invoke(true) }
        (findViewCached(ViewIds.noNetworkClose) as ImageView).setOnClickListener { listener.invoke(false) }
    }

    private fun findViewCached(@IdRes id: Int) = views.getOrPut(id) { findViewById(id) }

    fun dismiss() {
        // Non-null cast: dismiss expects the view to be attached to a ViewGroup.
        val parent = parent as ViewGroup
        parent.post {
            parent.removeView(this)
            parent.postInvalidate()
        }
    }

    fun setOnClickListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }
}
