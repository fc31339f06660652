/*
 * Shows a text file bundled in the app's assets beneath a titled action bar with a back icon. Two
 * launchers in the companion pass the title and asset name as intent extras; onCreate reads both,
 * preferring saved instance state, and onSaveInstanceState copies the intent extras into that
 * state so a recreated activity shows the same file.
 */
package com.dordario.clickdishes.ui.shared

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.clickdishescn.clickdishes.R
import kotlinx.android.synthetic.main.activity_privacy_terms.*

class PrivacyTermsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy_terms)
        val title = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_TITLE)
        } else {
            intent.getStringExtra(EXTRA_TITLE)
        }
        // A missing title falls back to the app name.
        setHomeActionBar(title ?: getString(R.string.app_name), R.drawable.ic_back_black)

        val fileName = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_FILE_NAME)
        } else {
            intent.getStringExtra(EXTRA_FILE_NAME)
        }
        // Without a file name the text view is left untouched.
        if (fileName != null) {
            val textView = text_content
            // The whole asset is read into one string; use closes the reader even if reading
            // throws.
            textView.text = assets.open(fileName).bufferedReader().use { it.readText() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE))
        outState.putString(EXTRA_FILE_NAME, intent.getStringExtra(EXTRA_FILE_NAME))
    }

    companion object {
        private const val EXTRA_FILE_NAME = "EXTRA_FILE_NAME"
        private const val EXTRA_TITLE = "EXTRA_TITLE"

        fun openPrivacy(context: Context) {
            val intent = Intent(context, PrivacyTermsActivity::class.java)
            intent.putExtra(EXTRA_TITLE, context.getString(R.string.privacy_policy))
            // Names are paths relative to the assets root.
            intent.putExtra(EXTRA_FILE_NAME, "privacy.txt")
            context.startActivity(intent)
        }

        fun openTerms(context: Context) {
            val intent = Intent(context, PrivacyTermsActivity::class.java)
            intent.putExtra(EXTRA_TITLE, context.getString(R.string.service_terms_policy))
            intent.putExtra(EXTRA_FILE_NAME, "service_terms.txt")
            context.startActivity(intent)
        }
    }
}
