/*
 * Base fragment that records whether its view currently exists, reports the locale from the
 * current resources, and holds a login-required flag that decides guest visibility by default. Its
 * helpers read a page tag and JSON parameters under the "branchParams" and "pageTag" keys,
 * checking the saved state first and then the arguments. Once a view is created, touching the
 * activity's R.id.list view hides the keyboard.
 */
package com.dordario.clickdishes.ui.shared

import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.util.KeyboardUtils
import com.clickdishescn.clickdishes.R
import org.json.JSONObject
import java.util.Locale

open class BaseFragment : Fragment() {
    /**
     * True only between the end of onViewCreated and onDestroyView, so callers can check it before
     * touching views.
     */
    var isViewAvailable = false
        private set

    val locale: Locale
        get() {
            // API 24 and later expose a locale list and the first entry is used; older versions
            // fall back to the single deprecated locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return resources.configuration.locales[0]
            }

            return resources.configuration.locale
        }

    open val mIsLoginRequired = false

    open fun canDisplayWhileGuest(): Boolean = !mIsLoginRequired

    /**
     * Each key is looked up on its own, so the tag may come from saved state while the JSON comes
     * from arguments. The result is null unless both are present, and malformed JSON throws a
     * JSONException.
     */
    protected fun getBranchParams(savedInstanceState: Bundle?, arguments: Bundle?): JSONObject? {
        val pageTag = getBranchPageTag(savedInstanceState, arguments)
        var json = savedInstanceState?.getString("branchParams")
        if (json == null)
            json = arguments?.getString("branchParams")

        return if (pageTag != null && json != null) {
            JSONObject(json)
        } else null

    }

    protected fun getBranchPageTag(savedInstanceState: Bundle?, arguments: Bundle?): String? {
        var pageTag = savedInstanceState?.getString("pageTag")
        if (pageTag != null)
            return pageTag

        return arguments?.getString("pageTag")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity

        if (activity != null) {
            val root = activity.findViewById<View>(R.id.list)
            root?.setOnTouchListener(KeyboardHidingTouchListener(activity))
        }

        isViewAvailable = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isViewAvailable = false
    }

    private class KeyboardHidingTouchListener(private val activity: FragmentActivity) : View.OnTouchListener {

        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            KeyboardUtils.hideKeyboard(activity.currentFocus)

            // Returning false leaves the touch unconsumed, so the view still scrolls and handles
            // clicks.
            return false
        }
    }
}
