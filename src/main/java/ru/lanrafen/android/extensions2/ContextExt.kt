/*
 * Context helpers for unit conversion, system bar sizes, orientation, starting and sharing
 * intents, content types and finding the activity. The launching helpers call startActivity
 * directly, so they throw ActivityNotFoundException when no app handles the intent.
 */
package ru.lanrafen.android.extensions2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Multiplies by the screen density: with density 2.0, 16 dp gives 32 px.
 */
fun Context.dpToPixels(dp: Float): Float = dp * resources.displayMetrics.density

/**
 * Divides by density: 48 px at density 3.0 gives 16 dp.
 */
fun Context.pixelsToDp(px: Int): Float = px / resources.displayMetrics.density

/**
 * Reads the system dimension; 0 when the platform does not define it.
 */
private fun Context.systemDimension(name: String): Int {
    // getIdentifier returns 0 for an unknown name, which is why only a positive id is read.
    val id = resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

fun Context.getStatusBarHeight(): Int = systemDimension("status_bar_height")

fun Context.getNavigationBarHeight(): Int = systemDimension("navigation_bar_height")

val Context.isOrientationLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

@JvmName("checkOrientationLandscape")
fun Context.isOrientationLandscape(): Boolean = isOrientationLandscape

val Context.isOrientationPortrait: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

@JvmName("checkOrientationPortrait")
fun Context.isOrientationPortrait(): Boolean = isOrientationPortrait

/**
 * Width by height in pixels, e.g. "1080x1920".
 */
fun Context.getDeviceResolution(): String =
    "${resources.displayMetrics.widthPixels}x${resources.displayMetrics.heightPixels}"

/**
 * Lets the system pick the app that shows the URL.
 */
fun Context.sendActionViewImplicitIntent(url: String) {
    // Throws ActivityNotFoundException if no app can view the URL.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Starts the activity T; block fills in the extras.
 */
inline fun <reified T : Activity> Context.startActivity(block: Intent.() -> Unit = {}) {
    // The reified T supplies the class at the call site, e.g. startActivity<MainActivity> {
    // putExtra(...) }.
    startActivity(Intent(this, T::class.java).apply(block))
}

fun Context.unregisterLocalReceiver(receiver: BroadcastReceiver) {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
}

/**
 * Offers the link as plain text to any app that shares.
 */
fun Context.shareLinkViaIntent(link: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, link)
    }
    // A null title leaves the chooser with the system's default heading.
    startActivity(Intent.createChooser(intent, null))
}

/**
 * Opens the network's share page for the link in the app of packageName.
 */
fun Context.shareViaExplicitIntent(packageName: String, shareUrl: String, link: String) {
    // The link is appended to shareUrl as it is, with no encoding. setPackage limits the intent to
    // that one app, so it throws when the app is not installed.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl + link)).setPackage(packageName))
}

/**
 * The file extension of the content's type ("png" for image/png), which the uploads name their file with; null if unknown.
 */
fun Context.getMimeType(uri: Uri): String? =
    MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))

/**
 * The activity behind this context, unwrapping ContextWrappers; null for any other context.
 */
fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Sets the canceled result before finishing, so the caller's onActivityResult sees
 * RESULT_CANCELED.
 */
fun Activity.finishActivityForResultCanceled() {
    setResult(Activity.RESULT_CANCELED)
    finish()
}
