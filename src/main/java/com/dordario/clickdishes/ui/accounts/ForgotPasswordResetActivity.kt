/*
 * Lets a user set a new password from a reset link that opens this screen. onCreate pulls the
 * reset code out of the link's data URI and wires the reset button. A click compares the two
 * password fields and posts a toast if they differ. Otherwise resetPassword checks that a code was
 * found and sends it with the new password through UserService. Success opens the login screen and
 * closes this one.
 */
package com.dordario.clickdishes.ui.accounts

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import app.constants.Timeouts
import app.events.BusProvider
import app.events.ToastMessageEvent
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.ResetPasswordRequest
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.login.LoginActivity
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.clickdishescn.clickdishes.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ForgotPasswordResetActivity : BaseActivity() {
    /**
     * Stays empty when the activity starts without link data; resetPassword then stops before any
     * request.
     */
    private var code = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        setHomeActionBar(homeUpIndicator = R.drawable.ic_close_white)
        clearLightStatusBar()
        val appLinkData = intent.data
        if (appLinkData != null) {
            // The reset code is the last path segment of the link
            val segments = appLinkData.pathSegments
            // For path segments ["reset", "abc"], the size is 2, so index 1 gives the code "abc".
            code = segments[segments.size - 1]
        }

        findViewById<CardView>(R.id.reset).setOnClickListener {
            val enteredPassword = findViewById<AppCompatEditText>(R.id.password).text
                    .toString()
            val retypedPassword = findViewById<AppCompatEditText>(R.id.password_confirm).text.
                    toString()
            // A mismatch ends the click here with a toast. Matching input, including two empty
            // fields, goes on to resetPassword.
            if (enteredPassword != retypedPassword) {
                BusProvider.bus.post(ToastMessageEvent(R.string.passwords_dont_match))
                return@setOnClickListener
            }

            resetPassword(enteredPassword)
        }
    }
    
    private fun resetPassword(password: String) {
        if (TextUtils.isEmpty(code)) {
            BusProvider.bus.post(ToastMessageEvent(R.string.password_code_missing))
            return
        }

        val request = ResetPasswordRequest(password)
        // Runs on the IO scheduler and delivers the result on the main thread so onSuccess can
        // start an activity. It errors if no reply comes within 10 units of Timeouts.timeUnit.
        UserService.Factory.create()
                .resetPassword(code, request)
                .timeout(10L, Timeouts.timeUnit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        object : NetworkObserver<Unit>(true, this@ForgotPasswordResetActivity) {
                            override fun onSuccess(response: Unit) {
                                openLogin()
                            }
                        }
                )
    }

    private fun openLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes the reset screen so back navigation from login does not return to it.
        finish()
    }
}
