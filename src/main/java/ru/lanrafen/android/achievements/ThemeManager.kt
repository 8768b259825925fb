/*
 * Sets the app-wide AppCompat night mode from the stored dark-theme preference, always forcing it
 * explicitly on or off.
 */
package ru.lanrafen.android.achievements

import androidx.appcompat.app.AppCompatDelegate

class ThemeManager(
    private val preferencesManager: PreferencesManager,
) {
    fun applyNightMode() {
        if (preferencesManager.isDarkTheme()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }
}
