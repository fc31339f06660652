package com.dordario.clickdishes.ui.shared

import android.content.Intent
import android.os.Bundle
import app.data.AppSession
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.login.LoginActivity

/**
 * The launcher. After BaseActivity's start-up it opens home for a signed-in customer and the login
 * screen for anyone else, unless the installed version is locked out.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldShowVersionLock()) {
            startVersionLockActivity()
            return
        }
        val next = if (AppSession.Instance.isLoggedIn) HomeActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
