/*
 * Pages through a fixed list of tutorial screens and closes at the end or on skip. TutorialAdapter
 * makes one TutorialFragment per Tutorial entry; the indicator is sized from the adapter count and
 * its callback moves the pager, while the page listener moves the indicator back and relabels the
 * buttons. Both exits report the current page index to AnalyticsTracker before finishing.
 */
package com.dordario.clickdishes.ui.shared

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.analytics.AnalyticsTracker
import app.tutorial.Tutorial
import app.tutorial.TutorialFragment
import com.clickdishescn.clickdishes.R
import kotlinx.android.synthetic.main.activity_tutorial.*

class TutorialActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        val adapter = TutorialAdapter(supportFragmentManager)
        pager.adapter = adapter
        // The callback's value is used directly as a page index.
        indicator.setup(adapter.count) {
            pager.currentItem = it
        }

        pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                indicator.setPosition(position)

                // Only the last page, index 3 with four pages, shows Done and hides Skip;
                // INVISIBLE keeps Skip's space so the layout does not shift.
                if (position == adapter.count - 1) {
                    next.text = getString(R.string.done)
                    skip.visibility = View.INVISIBLE
                } else {
                    next.text = getString(R.string.next)
                    skip.visibility = View.VISIBLE
                }
            }
        })
        skip.setOnClickListener {
            AnalyticsTracker.trackQuantity(pager.currentItem)
            finish()
        }
        next.setOnClickListener {
            // With no adapter the count is 0, so the check below fails and the activity finishes.
            val count = pager.adapter?.count ?: 0
            // For example on index 2 of four pages this advances to 3; on 3 it finishes.
            if (pager.currentItem < count - 1) {
                pager.currentItem = pager.currentItem + 1
            } else {
                AnalyticsTracker.trackQuantity(pager.currentItem)
                finish()
            }
        }
    }

    class TutorialAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val pages: Array<Tutorial> = arrayOf(
                Tutorial(R.drawable.tutorial_1, R.string.tutorial_title_1, R.string.tutorial_description_1),
                Tutorial(R.drawable.tutorial_2, R.string.tutorial_title_2, R.string.tutorial_description_2),
                Tutorial(R.drawable.tutorial_3, R.string.tutorial_title_3, R.string.tutorial_description_3),
                Tutorial(R.drawable.tutorial_4, R.string.tutorial_title_4, R.string.tutorial_description_4))

        override fun getItem(position: Int): Fragment {
            // A new fragment is built per call, wrapping the Tutorial at that index.
            return TutorialFragment.newInstance(pages[position])
        }

        override fun getCount(): Int {
            return pages.size
        }
    }

    companion object LAUNCHER {
        fun start(context: Context) {
            val intent = Intent(context, TutorialActivity::class.java)
            context.startActivity(intent)
        }
    }
}
