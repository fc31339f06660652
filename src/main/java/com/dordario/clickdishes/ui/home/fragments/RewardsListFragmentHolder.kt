package com.dordario.clickdishes.ui.home.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dordario.clickdishes.ui.shared.BaseFragment

/**
 * The search tab: holds the search screen and hands it the deep-link arguments it was given.
 */
class RewardsListFragmentHolder : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            val search = SearchFragment.newInstance(fromActivity = false, isRewards = false)
            arguments?.let { search.requireArguments().putAll(it) }
            childFragmentManager.beginTransaction().replace(view.id, search).commit()
        }
    }

    companion object {
        fun newInstance(): BaseFragment = RewardsListFragmentHolder()
    }
}
