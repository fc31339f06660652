/*
 * Shows the user's referral code and points, lets them copy the code or share a message containing
 * it, and refreshes both from the server. The getters read AppSession.referral on every access, so
 * any text set from them shows whatever was last saved there. onViewCreated first fills the views
 * from the cached session, then fetches fresh referral info, saves it to the session and
 * re-renders through the same getters. Sharing opens a success screen and then a share chooser.
 */
package com.dordario.clickdishes.ui.rewards

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import app.bitmaps.ResourceIds
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.util.FirebaseLoggingUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.models.status.ReferralInfo
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.home.ShareReferSuccessActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReferralFragment : BaseFragment() {

    /**
     * Read anew on each access, so it follows the latest saveReferralInfo call.
     */
    private val referralCode: String
        get() = AppSession.referral.referralCode

    private val referralDescription: String
        get() {
            return getString(R.string.refer_screen_text_points, AppSession.referral.referralPoints)
        }

    private val shareMessage: String
        get() {
            val code = referralCode
            val referralPoints = AppSession.referral.referralPoints
            // The code fills format arguments 1 and 3 and the points fill argument 2.
            return getString(R.string.share_social_media_points, code, referralPoints, code)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_referral, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(ResourceIds.description).text = referralDescription
        requireView().findViewById<CardView>(ResourceIds.copy_link).setOnClickListener { onCopyClick() }
        requireView().findViewById<CardView>(ResourceIds.share).setOnClickListener { onShareClick() }

        val user = AppSession.user

        // The request runs on the io scheduler and delivers to the main thread, and it errors if
        // no result arrives within 10 units of Timeouts.timeUnit.
        UserService.Factory.create().getReferralInfo(user.id)
                .timeout(10, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : NetworkObserver<ReferralInfo>(false) {
                    override fun onSuccess(response: ReferralInfo) {
                        // Saved before the view check so the session is updated even when the view
                        // is already gone.
                        AppSession.referral.saveReferralInfo(response)

                        // The response can arrive after the view is destroyed, when requireView
                        // would throw.
                        if (!isViewAvailable) {
                            return
                        }

                        requireView().findViewById<TextView>(ResourceIds.refer_code).text = referralCode
                        requireView().findViewById<TextView>(ResourceIds.description).text = referralDescription
                    }
                })

        // Runs before onSuccess, because the result is delivered later on the main thread, so the
        // cached code shows first.
        requireView().findViewById<TextView>(ResourceIds.refer_code).text = referralCode
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onCopyClick() {
        // Copies the code as displayed, which matches the session after a successful refresh.
        val referCode = requireView().findViewById<TextView>(ResourceIds.refer_code).text.toString()
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("My Refer Code", referCode)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(context, getString(R.string.msg_code_copied), Toast.LENGTH_SHORT).show()
        AnalyticsTracker.trackShare("Copy-Code")
    }

    private fun onShareClick() {
        var context = context
        if (context == null) {
            context = App.application.applicationContext
        }
        // context is non-null here because of the application-context fallback above.
        FirebaseLoggingUtil.logMakeReferral(context!!)

        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        // The success screen waits under the share sheet, which returns to it.
        startActivity(Intent(context, ShareReferSuccessActivity::class.java))
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
        AnalyticsTracker.trackShare("Share")
    }

    companion object {

        fun newInstance(): ReferralFragment {
            return ReferralFragment()
        }
    }
}
