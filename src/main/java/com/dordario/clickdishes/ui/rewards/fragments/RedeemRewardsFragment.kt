package com.dordario.clickdishes.ui.rewards.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.home.fragments.SearchFragment
import com.dordario.clickdishes.ui.shared.BaseFragment

/**
 * The rewards tab's redeem page: the search list opened on the rewards category, whose restaurants
 * offer dishes paid partly with points.
 */
class RedeemRewardsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.container, SearchFragment.newInstance(isRewards = true)).commit()
        }
    }

    companion object {
        fun newInstance(): Fragment = RedeemRewardsFragment()
    }
}
