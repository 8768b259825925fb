/*
 * ViewPager helpers: a page-selected listener and typed access to a FragmentAdapter.
 */
package ru.lanrafen.android.extensions2

import androidx.viewpager.widget.ViewPager
import ru.lanrafen.android.extensions.FragmentAdapter

fun ViewPager.addOnPageSelectedListener(onSelected: (Int) -> Unit) {
    addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        // Only page selection is forwarded; scroll and state callbacks keep
        // SimpleOnPageChangeListener's empty bodies.
        override fun onPageSelected(position: Int) = onSelected(position)
    })
}

/**
 * The pager's adapter, which must be a FragmentAdapter.
 */
fun ViewPager.getFragmentPagerAdapter(): FragmentAdapter = adapter as FragmentAdapter

val ViewPager.fragmentPagerAdapter: FragmentAdapter
    /**
     * The getter's JVM name lets Java call fragmentPagerAdapter(). A null adapter or any adapter
     * that is not a FragmentAdapter fails the cast.
     */
    @JvmName("fragmentPagerAdapter") get() = getFragmentPagerAdapter()
