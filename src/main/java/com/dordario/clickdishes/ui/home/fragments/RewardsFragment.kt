/*
 * Shows a rewards screen with a four-tab pager (refer, redeem, earn, history) under a card. The
 * card's description follows the selected tab, and its title shows the user's points. When the
 * view is created, it picks a starting tab from a page tag and fetches rewards for the current
 * user in the background. It stores the points in preferences, then writes them into the card
 * title on the main thread. The tab index is shared by the adapter, the description lookup and the
 * tag mapping, so all three must agree on which position means which page.
 */
package com.dordario.clickdishes.ui.home.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.constants.Timeouts
import app.data.AppSession
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.response.RewardsResponse
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.rewards.ReferralFragment
import com.dordario.clickdishes.ui.rewards.fragments.EarnFragment
import com.dordario.clickdishes.ui.rewards.fragments.HistoryFragment
import com.dordario.clickdishes.ui.rewards.fragments.RedeemRewardsFragment
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.clickdishescn.clickdishes.R
import kotlinx.android.synthetic.main.fragment_rewards.*

class RewardsFragment : BaseFragment()
{
    // Created in onViewCreated and stays null until then.
    private var adapter: RewardsAdapter? = null

    // Starting tab index, 0 unless a page tag selects another; it also picks the first card
    // description.
    private var nav = 0

    private lateinit var mActivity: BaseActivity

    override val mIsLoginRequired = true


    companion object
    {
        fun newInstance(): RewardsFragment
        {
            return RewardsFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_rewards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)


        val branchPageTag = getBranchPageTag(savedInstanceState, arguments)

        val branchParams = getBranchParams(savedInstanceState, arguments)

        // A tag and params are both needed. A missing or unknown tag leaves nav at 0, the referral
        // tab. Example: "RewardsEarnPage" sets nav to 2, which is EarnFragment in the adapter and
        // the earn description on the card.
        if (branchPageTag != null && branchParams != null)
        {
            when (branchPageTag)
            {
                "RewardsEarnPage" -> nav = 2
                "RewardsRedeemPage" -> nav = 1
                "RewardsReferralPage" -> nav = 0
                "RewardsHistoryPage" -> nav = 3
            }

        }

        // Sets the description right away so it matches the tab the pager is later moved to.
        updateCardText(nav)

        val userId = AppSession.Instance.getUser().id

        // Fails with a timeout error if no response comes within 10 units of Timeouts.timeUnit.
        // The request runs on the io scheduler and delivers on the main thread, so the card views
        // can be touched in onSuccess.
        UserService.Factory.create()
                .getRewards(userId)
                .timeout(10, Timeouts.timeUnit)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<RewardsResponse>(false)
                {
                    override fun onSuccess(response: RewardsResponse)
                    {

                        super.onSuccess(response)


                        // Points are saved even if the view is no longer available, and getPoints
                        // reads them back from preferences rather than from this response.
                        AppSession.Instance.getPreferences().setPoints(response.points)

                        if (isViewAvailable)
                        {
                            card_title.text = getPoints()
                        }

                    }

                })

        // The cast throws if the host is not a BaseActivity; the adapter needs it for tab titles.
        mActivity = activity as BaseActivity

        // Uses childFragmentManager so the tab fragments belong to this fragment.
        adapter = RewardsAdapter(mActivity, childFragmentManager)

        pager.adapter = adapter

        // The view may already be gone when the posted action runs
        pager.post {

            pager?.currentItem = nav
        }

        // Runs after the adapter is set, so tab labels come from getPageTitle.
        tab_layout.setupWithViewPager(pager)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener
        {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
            {

            }

            // Keeps the card description in step with the visible tab, including the posted switch
            // to nav when it changes the page.
            override fun onPageSelected(position: Int)
            {
                updateCardText(position)
            }

            override fun onPageScrollStateChanged(state: Int)
            {
            }
        })


    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }

    // Maps a tab index to its description. Indexes match RewardsAdapter.getItem, and anything
    // outside 0..3 throws.
    private fun getCardDescription(position: Int): String
    {
        return when (position)
        {
            0 -> {
                getString(R.string.referral_description)
            }
            1 -> {
                getString(R.string.redeem_rewards_description)
            }
            2 -> {
                getString(R.string.earn_rewards_description)
            }
            3 -> {
                getString(R.string.history_rewards_description)
            }
            else -> {
                throw IllegalArgumentException("Could get card title for position $position.")
            }
        }
    }

    private fun updateCardText(position: Int)
    {
        card_description.text = getCardDescription(position)
    }

    // Formats the stored points with grouping separators for the default locale, e.g. 12345
    // becomes "12,345", then fills the num_points string.
    private fun getPoints(): String
    {
        val numPoints = AppSession.Instance.getPreferences().getPoints()

        val strPoints = String.format("%,d", numPoints)

        return getString(R.string.num_points, strPoints)
    }

    // Supplies four fixed pages in the order refer, redeem, earn, history; the tag mapping and
    // getCardDescription rely on this order.
    class RewardsAdapter(

        private val activity: BaseActivity,
        fm: FragmentManager) : FragmentPagerAdapter(fm)
    {


        /**
         * Positions outside 0..3 fall back to the base title.
         */
        override fun getPageTitle(position: Int): CharSequence?
        {
            return when (position)
            {
                0 -> activity.getString(R.string.refer)

                1 -> activity.getString(R.string.redeem)

                2 -> activity.getString(R.string.earn)

                3 -> activity.getString(R.string.history)

                else -> super.getPageTitle(position)
            }
        }

        override fun getItem(position: Int): Fragment
        {
            return when (position)
            {
                0 -> ReferralFragment.newInstance()

                1 -> RedeemRewardsFragment.newInstance()

                2 -> EarnFragment.newInstance()

                3 -> HistoryFragment.newInstance()

                else -> throw IllegalArgumentException("Could not get card description for position $position.")
            }
        }

        override fun getCount(): Int
        {
            // Must equal the number of cases handled in getItem, getPageTitle and
            // getCardDescription.
            return 4
        }
    }
}
