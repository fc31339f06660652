package com.dordario.clickdishes.ui.rewards.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.bitmaps.ResourceIds
import app.data.AppSession
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.shared.BaseFragment

class EarnFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rewards_earn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val session = AppSession.rewards
        val referral = session.referralPoints
        val data = session.rewardsResponse
        val inflater = LayoutInflater.from(context)

        if (data != null) {
            if (data.earn != null) {
                for (e in data.earn) {
                    val earn = inflater.inflate(R.layout.item_rewards_earn, null)
                    (earn.findViewById<View>(ResourceIds.label) as TextView).text = getString(R.string.rewards_points, *emptyArray<Any>())
                    (earn.findViewById<View>(ResourceIds.title) as TextView).text = e.title
                    (earn.findViewById<View>(ResourceIds.message) as TextView).text = e.description
                    requireView().findViewById<LinearLayout>(ResourceIds.earn_container).addView(earn, requireView().findViewById<LinearLayout>(ResourceIds.earn_container).childCount - 1)
                }
            }
        }

        (requireView().findViewById<View>(ResourceIds.referral_title) as TextView).text = getString(R.string.rewards_referral_title_points, referral)
        (requireView().findViewById<View>(ResourceIds.referral_message) as TextView).text = getString(R.string.rewards_referral_description_points, referral)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(): EarnFragment {
            return EarnFragment()
        }
    }
}
