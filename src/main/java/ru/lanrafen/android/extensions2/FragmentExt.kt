/*
 * Fragment transaction helpers: one hides the fragments that are currently visible, the other
 * drops a restored achievement dialog.
 */
package ru.lanrafen.android.extensions2

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import ru.lanrafen.android.achievements.AchievementsListView

/**
 * Hides every fragment of fm that is visible now, so the transaction can show another one.
 */
fun FragmentTransaction.hideVisibleFragment(fm: FragmentManager) {
    // Only hide is queued here; the caller adds its show and commits.
    fm.fragments.filter { it.isVisible }.forEach { hide(it) }
}

/**
 * An achievement dialog restored after recreation has lost the AchievementsListView that showed
 * it, so it is removed; the achievement stays unreported and comes again.
 */
fun FragmentActivity.removeAchievementDialog() {
    supportFragmentManager.findFragmentByTag(AchievementsListView.DIALOG_TAG)?.let {
        // Allowing state loss lets this run after onSaveInstanceState without throwing.
        supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
    }
}
