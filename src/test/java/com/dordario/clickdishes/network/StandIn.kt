package com.dordario.clickdishes.network

import com.dordario.clickdishes.network.request.PhoneLoginRequest
import com.dordario.clickdishes.network.request.VerificationRequest
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.response.VerificationResponse
import com.dordario.clickdishes.network.service.UserService
import stubs.server.StandInServer

/**
 * One stand-in backend for the test run; the app's base URL points at it before the first call.
 */
object StandIn {
    val server = StandInServer()
    val port = server.start(0)

    init {
        System.setProperty("clickdishes.api.url", "http://127.0.0.1:$port")
    }

    /** Records what each hook of the observer is handed, in order. */
    class Recorder<T> : NetworkObserver<T>(false) {
        val calls = mutableListOf<String>()
        override fun onSuccess(response: T) { calls += "success" }
        override fun showMessage(code: Int, message: String) { calls += "message $code $message" }
        override fun onFailure(code: Int) { calls += "failure $code" }
        override fun onNetworkFailure(message: String) { calls += "network" }
    }

    /** Logs the phone in through the app's own sign-in call, which stores the session. */
    fun logIn(phone: String): LoginResponse? {
        UserService.create().sendVerification(VerificationRequest(phone, "86", "sms")).subscribe(Recorder<VerificationResponse>())
        var login: LoginResponse? = null
        UserService.create().login(PhoneLoginRequest(phone, "86", server.state.sentCodes.getValue("+86$phone"), null))
            .subscribe(object : NetworkObserver<LoginResponse>(false) {
                override fun onSuccess(response: LoginResponse) { login = response }
            })
        return login
    }
}
