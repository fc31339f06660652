/*
 * Collects an optional referral code and returns RESULT_OK to the caller whatever the user does.
 * start packs the page tag and branch parameters into the intent, and onCreate hands them to the
 * base class and wires the submit card. verifyReferral closes at once on a blank code; otherwise
 * it sends the code for the current user and closes when the request succeeds.
 */
package com.dordario.clickdishes.ui.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.cardview.widget.CardView
import app.bitmaps.ResourceIds
import app.analytics.AnalyticsTracker
import app.constants.Timeouts
import app.data.AppSession
import app.util.FirebaseLoggingUtil
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.shared.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class ReferralActivity : BaseActivity() {

    companion object {

        /**
         * Only non-null extras are added, and branchParams is sent as a JSON string.
         */
        fun start(context: Activity, pageTag: String?, branchParams: JSONObject?) {
            val intent = Intent(context, ReferralActivity::class.java)
            if (pageTag != null) {
                intent.putExtra("pageTag", pageTag)
            }
            if (branchParams != null) {
                intent.putExtra("branchParams", branchParams.toString())
            }
            // 8231 is the request code the calling activity gets back in onActivityResult.
            context.startActivityForResult(
                    intent,
                    8231
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral)
        clearLightStatusBar()
        super.getBranchPageTag(savedInstanceState, intent)
        super.getBranchParams(savedInstanceState, intent)
        // The code field is read when the card is clicked, so the text present at submit is what
        // gets sent.
        findViewById<CardView>(ResourceIds.submit).setOnClickListener { verifyReferral(findViewById<EditText>(ResourceIds.code).text.toString()) }

    }

    private fun verifyReferral(code: String){
        // A blank code skips the referral step
        if (code.isBlank()){
            AnalyticsTracker.trackToggle(false)
            // This path and the success path both return RESULT_OK, so the result code alone does
            // not tell the caller whether a code was applied.
            setResult(Activity.RESULT_OK)
            finish()
        }else{
            val userId = AppSession.Instance.getCurrentUser().id
            // The request runs on the io scheduler and gives up after 10 units of
            // Timeouts.timeUnit. Results come back on the main thread, so the toast and finish run
            // on the UI thread.
            UserService.create().applyReferralCode(
                userId,
                    code
            ).timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                NetworkObserver<Unit>(
                            true,
                            this@ReferralActivity
                    ) {
                // Only a successful request closes the screen from here; any other outcome is left
                // to NetworkObserver.
                override fun onSuccess(response: Unit) {
                    Toast.makeText(
                            this@ReferralActivity,
                            this@ReferralActivity.getString(R.string.referral_message_success),
                            Toast.LENGTH_SHORT
                    ).show()
                    FirebaseLoggingUtil.logReferralApplied(this@ReferralActivity)
                    AnalyticsTracker.trackToggle(true)
                    this@ReferralActivity.setResult(Activity.RESULT_OK)
                    this@ReferralActivity.finish()
                }
            })
        }
    }

}
