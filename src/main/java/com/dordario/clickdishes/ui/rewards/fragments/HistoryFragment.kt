/*
 * Shows the user's reward history in a RecyclerView, first from the copy cached in AppSession and
 * then from the server. A successful fetch saves the new history to the session and replaces the
 * list through updateList, which is also where the empty view is hidden.
 */
package com.dordario.clickdishes.ui.rewards.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bitmaps.ResourceIds
import app.constants.Timeouts
import app.data.AppSession
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.rewards.RewardHistory
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.response.RewardsResponse
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.rewards.history.RewardHistoryAdapter
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.dordario.clickdishes.view.EmptyView
import com.pedrogomez.renderers.RendererAdapter
import com.pedrogomez.renderers.RendererBuilder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HistoryFragment : BaseFragment() {
    // The host activity, so that the system can recreate this fragment with no arguments.
    private val mActivity: BaseActivity get() = activity as BaseActivity
    /**
     * Null until onViewCreated builds it; the safe calls in updateList make any earlier call a
     * no-op.
     */
    private var adapter: RendererAdapter<RewardHistory>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rewards_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prepare adapter
        requireView().findViewById<RecyclerView>(ResourceIds.list).layoutManager = LinearLayoutManager(context)
        // Renders each RewardHistory item with RewardHistoryAdapter, which gets the host activity;
        // the cast in mActivity throws if the host is not a BaseActivity.
        adapter = RendererBuilder.create<RewardHistory>().bind(RewardHistory::class.java, RewardHistoryAdapter(mActivity)).build()
        requireView().findViewById<RecyclerView>(ResourceIds.list).adapter = adapter

        // Set initial value (from session)
        updateList(AppSession.rewards.rewardHistory)

        // Get from server
        val user = AppSession.user

        // Fetched on the io scheduler and delivered on the main thread, with a 10-unit timeout in
        // Timeouts.timeUnit.
        UserService.Factory.create()
                .getRewards(user.id, true)
                .timeout(10, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<RewardsResponse>(false) {
                    override fun onSuccess(response: RewardsResponse) {
                        val history = response.history

                        // A missing history leaves both the session and the shown list unchanged.
                        if (history != null) {
                            AppSession.rewards.saveRewardHistory(history)
                            updateList(history)
                        }
                    }
                })
    }

    private fun updateList(list: List<RewardHistory>?) {
        // Null or empty input keeps the current rows and the empty view, so an empty server
        // history never clears a cached one.
        if (list == null || list.isEmpty()) {
            return
        }

        // view may be null if the response arrives after the view is destroyed; the empty view
        // step is then skipped.
        val emptyView = view?.findViewById<EmptyView>(ResourceIds.empty_view)

        if (emptyView != null) {
            emptyView.visibility = View.GONE
        }

        // Clearing first replaces the rows instead of appending: 3 cached rows followed by a
        // 5-item server history shows 5 rows.
        adapter?.clear()
        adapter?.addAll(list)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }
}
