// Stand-in for the Branch deep-link SDK (io.branch.referral), whose link service can't be had here:
// a session reads the opened link's own query parameters (pageTag, joinToken, restaurantId, ...) as
// the referring params.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import org.json.JSONObject

class Branch private constructor() {

    interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?, error: BranchError?)
    }

    /** The link is [data], or else the activity's "branch" extra; no link gives empty params. */
    fun initSession(listener: BranchReferralInitListener, data: Uri?, activity: Activity): Boolean {
        val link = data ?: activity.intent?.getStringExtra("branch")?.let { Uri.parse(it) }
        val params = JSONObject()
        if (link != null) {
            if (!link.isHierarchical) {
                listener.onInitFinished(null, BranchError("Not a link: $link", BranchError.ERR_BRANCH_INVALID_REQUEST))
                return false
            }
            for (name in link.queryParameterNames) params.put(name, link.getQueryParameter(name))
        }
        listener.onInitFinished(params, null)
        return true
    }

    companion object {
        private val instance = Branch()

        @JvmStatic
        fun getInstance(): Branch = instance

        @JvmStatic
        fun getAutoInstance(context: Context): Branch = instance
    }
}
