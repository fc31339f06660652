/*
 * Draws one row of the reward history list: inflate supplies the row view, and render fills it
 * from the bound RewardHistory entry, showing the description as title, the date formatted for the
 * activity's locale, and the points text, colored with the primary color for rewards and dark grey
 * otherwise.
 */
package com.dordario.clickdishes.ui.rewards.history

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.DateTimeUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.rewards.RewardHistory
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.pedrogomez.renderers.Renderer
import kotlinx.android.synthetic.main.item_rewards_history.view.*

class RewardHistoryAdapter(private val mActivity: BaseActivity) : Renderer<RewardHistory>() {
    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        // attachToRoot is false because the list, not this renderer, adds the row to its parent.
        return inflater.inflate(R.layout.item_rewards_history, parent, false)
    }

    override fun render(payloads: MutableList<Any>?) {
        rootView.title.text = content.description
        rootView.date.text = DateTimeUtil.formatDate(content.date, mActivity.locale)

        val view = rootView.points
        view.text = content.points
        if (content.isReward) {
            view.setTextColor(androidx.core.content.ContextCompat.getColor(view.context, R.color.colorPrimary))
        } else {
            view.setTextColor(androidx.core.content.ContextCompat.getColor(view.context, R.color.grey_dark))
        }
    }
}
