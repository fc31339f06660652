package com.dordario.clickdishes.ui.rewards.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.DateTimeUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.rewards.RewardHistory
import com.dordario.clickdishes.ui.shared.BaseActivity
import d.i.a.a_2
import kotlinx.android.synthetic.main.item_rewards_history.view.*

class RewardHistoryAdapter(private val mActivity: BaseActivity) : a_2<RewardHistory>() {
    override fun a(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.item_rewards_history, parent, false)
    }

    override fun a(positions: MutableList<Any>?) {
        d().title.text = b().description
        // The date follows the activity's locale rather than the device default.
        d().date.text = DateTimeUtil.formatDate(b().date, mActivity.locale)

        val view = d().points
        view.text = b().points
        // Reward entries show their points in the primary colour, and every other entry shows them
        // in dark grey.
        if (b().isReward) {
            view.setTextColor(b.g.d.a_2.a(view.context, R.color.colorPrimary))
        } else {
            view.setTextColor(b.g.d.a_2.a(view.context, R.color.grey_dark))
        }
    }
}
