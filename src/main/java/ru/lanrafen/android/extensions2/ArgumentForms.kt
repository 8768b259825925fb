package ru.lanrafen.android.extensions2

import android.content.BroadcastReceiver
import android.content.Context
import android.net.Uri
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.chip.Chip
import ru.lanrafen.android.extensions.FragmentAdapter

// The helpers of this package for callers that pass the receiver as the first argument.

fun dpToPixels(context: Context, dp: Float): Float = context.dpToPixels(dp)

fun pixelsToDp(context: Context, px: Int): Float = context.pixelsToDp(px)

fun getStatusBarHeight(context: Context): Int = context.getStatusBarHeight()

fun getNavigationBarHeight(context: Context): Int = context.getNavigationBarHeight()

fun isOrientationLandscape(context: Context): Boolean = context.isOrientationLandscape

fun isOrientationPortrait(context: Context): Boolean = context.isOrientationPortrait

fun sendActionViewImplicitIntent(context: Context, url: String) = context.sendActionViewImplicitIntent(url)

fun unregisterLocalReceiver(context: Context, receiver: BroadcastReceiver) = context.unregisterLocalReceiver(receiver)

fun shareLinkViaIntent(context: Context, link: String) = context.shareLinkViaIntent(link)

fun getMimeType(context: Context, uri: Uri): String? = context.getMimeType(uri)

fun setupToolbar(activity: AppCompatActivity, toolbar: Toolbar) = activity.setupToolbar(toolbar)

fun getToolbarHeight(activity: AppCompatActivity): Int = activity.getToolbarHeight()

fun visible(view: View) = view.visible()

fun invisible(view: View) = view.invisible()

fun gone(view: View) = view.gone()

fun parseHtmlContent(textView: TextView, content: String): Spanned = textView.parseHtmlContent(content)

fun showErrorSnackbar(view: View, text: String) = view.showErrorSnackbar(text)

fun showSuccessSnackbar(view: View, text: String) = view.showSuccessSnackbar(text)

fun styleChip(chip: Chip) = chip.styleChip()

fun addDivider(recyclerView: RecyclerView) = recyclerView.addDivider()

fun setupSwipeRefreshLayout(swipeRefreshLayout: SwipeRefreshLayout) = swipeRefreshLayout.setupSwipeRefreshLayout()

fun addOnPageSelectedListener(pager: ViewPager, onSelected: (Int) -> Unit) = pager.addOnPageSelectedListener(onSelected)

fun getFragmentPagerAdapter(pager: ViewPager): FragmentAdapter = pager.getFragmentPagerAdapter()

fun hideVisibleFragment(transaction: FragmentTransaction, fm: FragmentManager) = transaction.hideVisibleFragment(fm)

fun removeAchievementDialog(activity: FragmentActivity) = activity.removeAchievementDialog()
