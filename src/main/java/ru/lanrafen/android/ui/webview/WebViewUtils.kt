package ru.lanrafen.android.ui.webview

import android.content.Context
import android.content.res.Configuration
import android.os.Build

/**
 * AppWebView always passes its context through here before the WebView constructor sees it.
 */
fun wrapContext(context: Context): Context = createConfigContext(context)

/**
 * Same API check, used by AppWebView to consume long clicks.
 */
fun isLollipopBuggy(): Boolean = isAffectedSdk()

// On the affected SDK versions the context is replaced by one with a fresh configuration
private fun createConfigContext(context: Context): Context =
        if (isAffectedSdk()) context.createConfigurationContext(Configuration()) else context

/**
 * True only on API 21 and 22.
 */
private fun isAffectedSdk(): Boolean =
        Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
