/*
 * Turns an incoming Branch link into an in-app screen, then closes. onStart opens a Branch session
 * for the intent's URI; when the callback delivers the link parameters, a missing page tag is
 * inferred, the tag goes to branchNavigate, and the activity finishes on every path, whether
 * navigation succeeded, failed or the session reported an error.
 */
package com.dordario.clickdishes.ui.shared

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject

class BranchNavigationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is forced on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onStart() {
        super.onStart()
        Branch.getInstance().initSession(object : Branch.BranchReferralInitListener {
            override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
                if (error != null) {
                    Log.e(TAG, "BRANCH SDK " + error.errorCode + ":" + error.message)
                } else {
                    Log.i(TAG, "BRANCH SDK " + referringParams)
                    // Links without a page tag are routed by the parameters they carry
                    if (referringParams != null) {
                        // isNull is true for both an absent key and a JSON null; joinToken is
                        // checked before restaurantId, so a link carrying both opens HomePage.
                        if (referringParams.isNull("pageTag")) {
                            if (referringParams.has("joinToken")) {
                                referringParams.put("pageTag", "HomePage")
                            } else if (referringParams.has("restaurantId")) {
                                referringParams.put("pageTag", "RestaurantMenuPage")
                            }
                        }
                    }

                    try {
                        if (referringParams != null && referringParams.has("pageTag")) {
                            val branchPageTag = referringParams.getString("pageTag")

                            // When branchNavigate reports it handled the tag, finish and return so
                            // the fallback finish below is skipped.
                            if (!isFinishing && branchNavigate(branchPageTag, referringParams, true)) {
                                finish()
                                return
                            }

                        }
                    } catch (e: IllegalArgumentException) {
                        Log.e(TAG, e.message!!)
                    }

                }
                // Reached after a session error, when no page tag exists, or when navigation did
                // not handle the tag.
                finish()
            }
        }, intent.data, this)
    }
}
