/*
 * Inflates a layout with a settings link, a close button and three status rows, and fades the
 * whole view in and out. show() fades from transparent to opaque over 500 ms. A tap on either
 * button calls its listener, if one is set, and then fades the view out. The private flag that
 * isVisible() returns tracks show() and hide() calls, not the view's own visibility.
 */
package ru.lanrafen.android.widgets.profile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.domain.entity.profile.Profile
import ru.lanrafen.android.extensions2.setDrawableLeft
import ru.lanrafen.android.extensions2.visible

class FinishProfileView
@JvmOverloads
constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  // Set only by show() and hide(). After hide() it is false even though the view keeps its
  // visibility and stays in the layout at alpha 0.
  private var visible = false
  private var clickListener: (() -> Unit)? = null
  private var closeListener: (() -> Unit)? = null

  init {
    LayoutInflater.from(context).inflate(R.layout.layout_finish_profile, this, true)
    setupClickListeners()
  }

  // Each listener runs before hide(), so isVisible() still returns true inside the callback.
  private fun setupClickListeners() {
    findViewById<TextView>(R.id.uiFinishProfileViewGoToSettings).setOnClickListener {
      clickListener?.invoke()
      hide()
    }
    findViewById<ImageView>(R.id.uiFinishProfileViewCloseButton).setOnClickListener {
      closeListener?.invoke()
      hide()
    }
  }

  // Only alpha and clickability change, so the transparent view still takes up space in the
  // layout.
  private fun hide() {
    visible = false
    this.isClickable = false
    ViewCompat.animate(this).alpha(0f).setDuration(500)
  }

  fun isVisible(): Boolean {
    return visible
  }

  fun show() {
    visible = true
    this.isClickable = true
    // Alpha is reset first so the fade always starts from fully transparent, even when show() is
    // called on a view that is already opaque.
    alpha = 0f
    this.visible()
    ViewCompat.animate(this).alpha(1f).setDuration(500)
  }

  fun setOnFinishProfileViewClickListener(listener: () -> Unit) {
    clickListener = listener
  }

  fun setOnFinishProfileViewCloseListener(listener: () -> Unit) {
    closeListener = listener
  }

  // Each row gets the check drawable when its test holds and the uncheck drawable otherwise. The
  // link row uses isMailSet, the confirm row uses a non-empty email, and the password row uses
  // isPasswordSet.
  fun setFinishProfileValues(profile: Profile) {
    if (profile.isMailSet) {
      findViewById<TextView>(R.id.linkEmailAddressIcon).setDrawableLeft(R.drawable.ic_check_profile)
    } else {
      findViewById<TextView>(R.id.linkEmailAddressIcon).setDrawableLeft(R.drawable.ic_uncheck_profile)
    }
    if (profile.email.isNotEmpty()) {
      findViewById<TextView>(R.id.confirmEmailAddressIcon).setDrawableLeft(R.drawable.ic_check_profile)
    } else {
      findViewById<TextView>(R.id.confirmEmailAddressIcon).setDrawableLeft(R.drawable.ic_uncheck_profile)
    }
    if (profile.isPasswordSet) {
      findViewById<TextView>(R.id.setPasswordIcon).setDrawableLeft(R.drawable.ic_check_profile)
    } else {
      findViewById<TextView>(R.id.setPasswordIcon).setDrawableLeft(R.drawable.ic_uncheck_profile)
    }
  }

}
