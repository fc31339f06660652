package com.dordario.clickdishes.ui.restaurants.details

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dordario.clickdishes.models.order.DishCategory
import com.dordario.clickdishes.ui.restaurants.fragments.DishListFragment

/**
 * Page i shows mCategory[i], so the page count and titles follow the array order. An empty array
 * gives no pages.
 */
class DishCategoryPagerAdapter(fm: FragmentManager, private val mCategory: Array<DishCategory>, private val isPreview : Boolean) : FragmentPagerAdapter(fm) {

    /**
     * FragmentPagerAdapter calls this only when it has no fragment already kept for the position.
     */
    override fun getItem(position: Int): DishListFragment {
        return DishListFragment.newInstance(mCategory[position], isPreview)
    }

    override fun getPageTitle(position: Int): String {
        return mCategory[position].title
    }

    override fun getCount(): Int {
        return mCategory.size
    }
}
