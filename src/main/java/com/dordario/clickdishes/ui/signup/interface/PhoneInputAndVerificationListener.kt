package com.dordario.clickdishes.ui.signup.`interface`

import com.dordario.clickdishes.ui.signup.listener.PhoneVerificationListener

/**
 * The sign-up screen as both pages see it: the phone page asks for a code and reports it sent, the
 * verification page submits the code and asks for it again.
 */
interface PhoneInputAndVerificationListener : PhoneVerificationListener {
    fun onPhoneNumberEnteredAndVerificationCodeSent(phoneNumber: String, countryCode: String)
    fun onVerificationCodeSubmit(phoneNumber: String, countryCode: String, verificationCode: String)
    fun startResendTimer()

    override fun requestCode(phoneNumber: String, countryCode: String) =
        onPhoneNumberEnteredAndVerificationCodeSent(phoneNumber, countryCode)

    override fun submitCode(phoneNumber: String, countryCode: String, verificationCode: String) =
        onVerificationCodeSubmit(phoneNumber, countryCode, verificationCode)

    override fun onCodeSent() = startResendTimer()
}
