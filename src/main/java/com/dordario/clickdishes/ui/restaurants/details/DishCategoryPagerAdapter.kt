package com.dordario.clickdishes.ui.restaurants.details

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dordario.clickdishes.models.order.DishCategory
import com.dordario.clickdishes.ui.restaurants.fragments.DishListFragment

/**
 * Page i shows categories[i], so the page count and titles follow the array order. An empty array
 * gives no pages.
 */
class DishCategoryPagerAdapter(fm: FragmentManager, private val categories: Array<DishCategory>, private val isPreview : Boolean) : FragmentPagerAdapter(fm) {

    /**
     * FragmentPagerAdapter calls this only when it has no fragment already kept for the position.
     */
    override fun getItem(position: Int): DishListFragment {
        return DishListFragment.newInstance(categories[position], isPreview)
    }

    override fun getPageTitle(position: Int): String {
        return categories[position].title
    }

    override fun getCount(): Int {
        return categories.size
    }
}
