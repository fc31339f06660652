/*
 * Pager adapter that keeps each live fragment in a SparseArray keyed by page position. Entries are
 * added when the pager creates a page and removed before the base class destroys it.
 */
package com.dordario.clickdishes.ui.shared

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

abstract class FragmentCachePagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {
    /**
     * Holds only pages that are currently instantiated; a position is absent once its page has
     * been destroyed.
     */
    private val fragmentCache = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment

        fragmentCache.put(position, fragment)

        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        fragmentCache.remove(position)

        super.destroyItem(container, position, obj)
    }
}
