/*
 * Shows a page in a WebView with a title in the action bar, both passed in by start as intent
 * extras and kept across recreation through onSaveInstanceState. Navigation stays inside the
 * WebView except for URLs with the two link prefixes, which open BranchNavigationActivity instead.
 * Back steps through the WebView history before closing the activity.
 */
package com.dordario.clickdishes.ui.rewards

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bitmaps.ResourceIds
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.BranchNavigationActivity

class WebActivity : BaseActivity() {

    private var title: String? = null
    private var url: String? = null

    override fun onBackPressed() {
        // Back first walks the page history, and the activity closes only when there is no earlier
        // page.
        if (findViewById<WebView>(ResourceIds.web_view).canGoBack()) {
            findViewById<WebView>(ResourceIds.web_view).goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // After recreation the bundle is used, so the values saved in onSaveInstanceState replace
        // the intent extras.
        title = if (savedInstanceState != null) savedInstanceState.getString("EXTRA_TITLE") else intent.getStringExtra("EXTRA_TITLE")
        url = if (savedInstanceState != null) savedInstanceState.getString("EXTRA_URL") else intent.getStringExtra("EXTRA_URL")
        setActionBarTitle(title)
        val headers: MutableMap<String, String> = HashMap()
        // Headers passed to loadUrl go only with this first request, so links followed later
        // inside the page load without them.
        headers["Accept-Language"] = "zh"
        findViewById<WebView>(ResourceIds.web_view).settings.javaScriptEnabled = true
        findViewById<WebView>(ResourceIds.web_view).webViewClient = MyWebViewClient()
        findViewById<WebView>(ResourceIds.web_view).webChromeClient = MyWebChromeClient()
        findViewById<WebView>(ResourceIds.web_view).loadUrl(url, headers)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("EXTRA_TITLE", title)
        outState.putString("EXTRA_URL", url)
        super.onSaveInstanceState(outState)
    }

    private fun setActionBarTitle(title: String?) {
        // A null title is shown as an empty string.
        setHomeActionBar(title?: "", R.drawable.ic_back_black)
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // App links are handed to the branch navigation screen instead of the web view
            if (url.startsWith("https://links.example/") || url.startsWith("https://test-links.example/")) {
                val intent = Intent(this@WebActivity, BranchNavigationActivity::class.java)
                intent.putExtra("branch", url)
                intent.putExtra("branch_force_new_session", true)
                startActivity(intent)
                // Returning true stops the WebView from loading the URL itself, because the new
                // activity handles it with a forced new session.
                return true
            }
            // Returning false lets the WebView load every other URL in place.
            return false
        }
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            // The page title is used only when no title was supplied. Because the title field is
            // never updated here, each later page with a non-blank title replaces the bar text
            // again.
            if (this@WebActivity.title.isNullOrBlank() && !title.isNullOrBlank()) {
                setActionBarTitle(title)
            }
        }
    }

    companion object {
        /**
         * title defaults to null, so the action bar falls back to the page's own title.
         */
        fun start(context: Context, url: String, title: String? = null) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("EXTRA_TITLE", title)
            intent.putExtra("EXTRA_URL", url)
            context.startActivity(intent)
        }
    }
}
