/*
 * Adds one clickable icon per achievement to a container and, on tap, removes it, reports its id
 * and shows its dialog.
 */
package ru.lanrafen.android.achievements

import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.dialog.AchievementDialog
import ru.lanrafen.android.domain.entity.achievements.Achievement

/**
 * Shows each new achievement as its icon in container. A tap takes the icon away, reports the
 * achievement through onClick and opens its dialog.
 */
class AchievementsListView(
    private val activity: FragmentActivity,
    private val container: ViewGroup,
    private val profileId: Int,
    private val onClick: (Int) -> Unit
) {

    fun showAchievements(achievements: List<Achievement>) {
        // Each icon is a square of this dimension's pixel size.
        val size = activity.resources.getDimensionPixelSize(R.dimen.achievement_icon_size)
        achievements.forEach { achievement ->
            val icon = ImageView(activity)
            container.addView(icon, size, size)
            // Glide is tied to the activity, so a load still running stops with the activity.
            Glide.with(activity).load(achievement.iconUrl).into(icon)
            icon.setOnClickListener {
                // The icon is removed first, so the same achievement cannot be tapped twice and
                // reported twice.
                container.removeView(icon)
                onClick(achievement.id)
                // DIALOG_TAG lets removeAchievementDialog find this dialog after the activity is
                // recreated.
                AchievementDialog.newInstance(achievement, profileId).show(activity.supportFragmentManager, DIALOG_TAG)
            }
        }
    }

    companion object {
        const val DIALOG_TAG = "achievement_dialog"
    }
}
