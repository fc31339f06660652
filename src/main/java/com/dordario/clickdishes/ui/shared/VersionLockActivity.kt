package com.dordario.clickdishes.ui.shared

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.clickdishescn.clickdishes.R
import kotlinx.android.synthetic.main.activity_version_lock.*

/**
 * Shown instead of the app while the installed version is below the one the server requires: the
 * only way on is the update in the store.
 */
class VersionLockActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version_lock)
        update.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dordario.clickdishes")))
        }
    }

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, VersionLockActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }
}
