/*
 * Marks an intent with two boolean extras, both true, for the auth screen opened from the splash.
 */
package ru.lanrafen.android.ui.splash

import android.content.Intent

internal object SplashIntentConfigurer {
    fun configureIntent(intent: Intent) {
        intent.putExtra("extra.SHOW_REGISTRATION_FRAGMENT", true)
        intent.putExtra("extra.REGISTRATION_AFTER_START_QUIZ", true)
    }
}
