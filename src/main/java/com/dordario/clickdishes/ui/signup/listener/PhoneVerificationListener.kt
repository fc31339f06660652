/*
 * Callbacks a phone-verification page uses to request a code, submit one, and report that a code
 * was resent.
 */
package com.dordario.clickdishes.ui.signup.listener

interface PhoneVerificationListener {
    fun requestCode(phoneNumber: String, countryCode: String)
    fun submitCode(phoneNumber: String, countryCode: String, verificationCode: String)
    fun onCodeSent()
}
