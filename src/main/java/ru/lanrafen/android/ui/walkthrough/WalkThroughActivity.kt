/*
 * Hosts a four-page onboarding pager with a tab indicator and leaves for either the quiz start
 * screen or the auth screen, finishing itself either way. onCreate inflates the layout, then
 * setupListeners wires the pager and both buttons. A page-change listener kept in a field
 * cross-fades page content while scrolling, and onDestroy unregisters it. Page views are reached
 * through PlaceholderBaseFragment, whose isViewCreated guards every alpha change.
 */
package ru.lanrafen.android.ui.walkthrough

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.hitechrush.jaxarush.R
import ru.lanrafen.android.ViewIds
import ru.lanrafen.android.base.BaseActivity
import ru.lanrafen.android.extensions2.IntentNoOpAction
import ru.lanrafen.android.extensions.FragmentAdapter
import ru.lanrafen.android.extensions2.fragmentPagerAdapter
import ru.lanrafen.android.ui.auth.AuthActivity
import ru.lanrafen.android.ui.quizzes.start.QuizStartActivity

class WalkThroughActivity : BaseActivity() {

    /**
     * Kept so onDestroy can unregister the same instance; it stays null until setupViewPager runs.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /**
     * The order here sets pager position and tab order. Every entry must be a
     * PlaceholderBaseFragment, because onPageScrolled casts pages to that type.
     */
    private fun createPages(): Array<Fragment> = arrayOf(
        FirstPageFragment.newInstance(),
        SecondPageFragment.newInstance(),
        ThirdPageFragment.newInstance(),
        FourthPageFragment.newInstance()
    )

    private fun setupListeners() {
        setupViewPager()
        findViewById<AppCompatButton>(ViewIds.startButton)!!.setOnClickListener {
            eventTracker.logCheckoutComplete()
            launchQuizStart()
        }

        findViewById<TextView>(ViewIds.loginTextView)!!.setOnClickListener {
            eventTracker.logWishlistAdd()
            launchAuth()
        }
    }

    private fun launchAuth() {
        // A login tap therefore logs two events: one in its click handler and one here.
        eventTracker.logCourseComplete()
        val intent = Intent(this, AuthActivity::class.java)
        intent.putExtra("extra.SHOW_REGISTRATION_FRAGMENT", false)
        startActivity(intent, null)
        // finish takes the walkthrough off the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    private fun launchQuizStart() {
        val intent = Intent(this, QuizStartActivity::class.java)
        IntentNoOpAction(intent)
        startActivity(intent, null)
        // The walkthrough is finished here too, as in launchAuth.
        finish()
    }

    /**
     * Header and body take alpha as given, while the image gets alpha + 0.5, so at alpha 0 it
     * still shows at half opacity. Pages that have no view yet are skipped.
     */
    private fun applyPageAlpha(fragment: PlaceholderBaseFragment, alpha: Float) {
        if (fragment.isViewCreated) {
            fragment.requireView().findViewById<TextView>(ViewIds.startedTextViewHeader)?.alpha = alpha
            fragment.requireView().findViewById<TextView>(ViewIds.startedTextView)?.alpha = alpha
            fragment.requireView().findViewById<ImageView>(ViewIds.startedImageView)?.alpha = alpha + 0.5f
        }
    }

    private fun setupViewPager() {
        val pager = findViewById<ViewPager>(ViewIds.viewPager)!!
        val adapter = FragmentAdapter(supportFragmentManager).apply {
            createPages().forEach {
                addTab(it to "")
            }
        }

        // A limit of 4 covers all four pages, so a created page keeps its view while off screen
        // and neighbours stay available for fading.
        pager.offscreenPageLimit = 4
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            // Fades the current page's content out and the neighbouring pages' content in while scrolling.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Dragging from page 1 toward page 2 gives position 1, with positionOffset rising
                // from 0 to 1. At 0.25, page 1 drops to 0.75 while pages 0 and 2 are set to 0.25.
                val currentFragment = pager.fragmentPagerAdapter.getItem(position) as PlaceholderBaseFragment

                if (positionOffset == 0f) {
                    applyPageAlpha(currentFragment, 1f)
                } else {
                    applyPageAlpha(currentFragment, 1f - positionOffset)
                }

                val previousIdx = position - 1
                // Skipped on the first page, which has no predecessor.
                if (previousIdx >= 0) {
                    val previousFragment = pager.fragmentPagerAdapter.getItem(previousIdx) as PlaceholderBaseFragment
                    applyPageAlpha(previousFragment, positionOffset)
                }

                val nextIdx = position + 1
                // Bounded by the number of pages added to the adapter, so nothing is done past the
                // last page.
                if (nextIdx < adapter.fragments.size) {
                    val nextFragment = pager.fragmentPagerAdapter.getItem(nextIdx) as PlaceholderBaseFragment
                    applyPageAlpha(nextFragment, positionOffset)
                }
            }

            override fun onPageSelected(position: Int) = Unit
            override fun onPageScrollStateChanged(state: Int) = Unit
        }.also(pager::addOnPageChangeListener)

        // Set before setupWithViewPager, which builds the tabs from the pager's adapter; the tab
        // titles are the empty strings added above.
        pager.adapter = adapter
        findViewById<TabLayout>(ViewIds.tabLayout)!!.setupWithViewPager(pager)
    }

    /**
     * PlaceholderBaseFragment.getAnchorView returns this, so pages use the pager as their
     * container.
     */
    override fun getRootView(): View {
        return findViewById<ViewPager>(ViewIds.viewPager)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_walk_through)
        setupListeners()
        // Logged after setup, on every onCreate, including when the activity is recreated.
        eventTracker.logCourseStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Copied to a local so the null check and the call use one value.
        val currentListener = pageChangeListener
        if (currentListener != null) {
            findViewById<ViewPager>(ViewIds.viewPager)!!.removeOnPageChangeListener(currentListener)
        }
    }
}
