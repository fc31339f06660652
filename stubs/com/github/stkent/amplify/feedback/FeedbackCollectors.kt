// Stand-in for the feedback prompt library (com.github.stkent.amplify), which no registry serves:
// the ways of collecting feedback once the user agrees to give it.
package com.github.stkent.amplify.feedback

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

interface IFeedbackCollector {
    /** Opens the place for the feedback; false when nothing on the device can. */
    fun collectFeedback(context: Context): Boolean
}

private fun Context.startOrFail(intent: Intent) = try {
    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: ActivityNotFoundException) {
    false
}

/** Opens the app's page in the Play Store app, to rate it there. */
class GooglePlayStoreFeedbackCollector : IFeedbackCollector {
    override fun collectFeedback(context: Context) =
        context.startOrFail(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
}

/** Opens an email to the recipients, its subject naming the app and its version. */
class DefaultEmailFeedbackCollector(private vararg val recipients: String) : IFeedbackCollector {
    override fun collectFeedback(context: Context): Boolean {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val subject = "${context.applicationInfo.loadLabel(context.packageManager)} $version feedback"
        return context.startOrFail(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, recipients)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
        )
    }
}
