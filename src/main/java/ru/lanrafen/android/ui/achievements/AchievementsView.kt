/*
 * The achievements presenter uses these callbacks to push loaded data to the screen and toggle its
 * empty state.
 */
package ru.lanrafen.android.ui.achievements

import ru.lanrafen.android.domain.entity.achievements.Achievement
import ru.lanrafen.android.domain.entity.profile.Profile

interface AchievementsView {
    fun showAchievements(achievements: List<Achievement>, profile: Profile)

    fun showEmpty()

    fun hideEmpty()
}
