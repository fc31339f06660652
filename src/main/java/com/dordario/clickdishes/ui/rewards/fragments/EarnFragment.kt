/*
 * Lists the ways to earn rewards from the cached rewards response and fills the referral title and
 * message with the cached referral points. Nothing is fetched here; the content reflects
 * AppSession.rewards as it is when the view is created.
 */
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

        // With no response or no earn list, no rows are added but the referral texts below are
        // still set.
        if (data != null) {
            if (data.earn != null) {
                for (entry in data.earn) {
                    val earn = inflater.inflate(R.layout.item_rewards_earn, null)
                    earn.findViewById<TextView>(ResourceIds.label).text = getString(R.string.rewards_points, *emptyArray<Any>())
                    earn.findViewById<TextView>(ResourceIds.title).text = entry.title
                    earn.findViewById<TextView>(ResourceIds.message).text = entry.description
                    // Each row goes in just before the container's last child, so rows keep the
                    // order of data.earn and stay above that child; for example, with one child
                    // the first row goes to index 0 and the next to index 1.
                    requireView().findViewById<LinearLayout>(ResourceIds.earn_container).addView(earn, requireView().findViewById<LinearLayout>(ResourceIds.earn_container).childCount - 1)
                }
            }
        }

        requireView().findViewById<TextView>(ResourceIds.referral_title).text = getString(R.string.rewards_referral_title_points, referral)
        requireView().findViewById<TextView>(ResourceIds.referral_message).text = getString(R.string.rewards_referral_description_points, referral)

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
