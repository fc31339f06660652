/*
 * Runs the phone number step of sign-up: the user picks a country, types a number and accepts the
 * terms before asking for a verification code. A click on the next button checks the checkbox and
 * the number, then either sends a new code request or, if this same number already got a code,
 * goes straight to the listener. A successful request records the number and country code that
 * were sent. The host drives a resend countdown through onTimerTick and onTimerFinish, which
 * disable and then re-enable the button.
 */
package com.dordario.clickdishes.ui.signup.phoneverification

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.constants.Timeouts
import app.events.BusProvider
import app.events.ToastMessageEvent
import app.ui.filter.DigitDashInputFilter
import app.util.KeyboardUtils
import app.util.LinkClickMovementMethod
import app.util.SmartBrandedToast
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.request.VerificationRequest
import com.dordario.clickdishes.network.response.VerificationResponse
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.dordario.clickdishes.ui.shared.PrivacyTermsActivity
import com.dordario.clickdishes.ui.signup.SignUpActivity
import com.dordario.clickdishes.ui.signup.`interface`.PhoneInputAndVerificationListener
import com.clickdishescn.clickdishes.R
import com.hbb20.CountryCodePicker
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_phone_number.*

// The listener comes in through the constructor, or is the hosting activity when the framework
// recreates the page.
class PhoneNumberFragment(mListener: PhoneInputAndVerificationListener? = null) : BaseFragment() {
    // Resolved on first use, so a listener passed to the constructor wins; otherwise the hosting
    // activity is cast, which fails if it does not implement the interface.
    private val mListener by lazy { mListener ?: activity as PhoneInputAndVerificationListener }

    // Filled from the form on each valid click and read by sendVerificationCode when it builds the
    // request.
    private var phoneNumber = ""
    private var countryCode = ""

    // Set only after a successful send, so a failed request leaves the old pair and a retry sends
    // again; a valid number always has at least 11 digits, so the initial empty value never
    // matches.
    private var mMostRecentPhoneNumber = ""
    private var mMostRecentCountryCode = ""

    // The isAdded guard skips view and resource access when the countdown ends after the fragment
    // has been detached.
    fun onTimerFinish() {
        if (!isAdded) {
            return
        }
        next_text.text = resources.getString(R.string.verify_phone)
        next.isEnabled = true
    }


    // The request gives up after 10 units of Timeouts.timeUnit, runs on the io scheduler and
    // delivers its result on the main thread. On success the listener gets onCodeSent first and
    // then requestCode.
    private fun sendVerificationCode(verificationType: String) {
        KeyboardUtils.hideKeyboard(next)
        val service = UserService.Factory.create()
        service.sendVerification(VerificationRequest(phoneNumber, countryCode, verificationType))
            .timeout(10L, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                object :
                    NetworkObserver<VerificationResponse>(true, activity as SignUpActivity) {

                    override fun onSuccess(response: VerificationResponse) {
                        mMostRecentPhoneNumber = phoneNumber
                        mMostRecentCountryCode = countryCode
                        mListener.onCodeSent()
                        mListener.requestCode(phoneNumber, countryCode)
                    }
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_phone_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Links the picker to the number field, so the picker library can read the number against
        // the selected country.
        country_code.registerCarrierNumberEditText(carrier_number)

        carrier_number.setFilters(arrayOf(DigitDashInputFilter(11, 2)))

        next.setOnClickListener {
            if (!login_terms_and_privacy_disclaimer.isChecked) {
                SmartBrandedToast.showBrandedToast((context as Activity),
                    getString(R.string.accept_terms_and_privacy_to_continue)
                )
                return@setOnClickListener
            }

            // Every non-digit is removed, so "138-1234-5678" becomes "13812345678", whose 11
            // digits pass the length check below.
            phoneNumber = carrier_number.text.toString().replace("[^0-9]".toRegex(), "")
            countryCode = country_code.selectedCountryCodeWithPlus

            if (phoneNumber.isBlank()) {
                BusProvider.bus.post(ToastMessageEvent(getString(R.string.mobile_number_required)))
                return@setOnClickListener
            }

            // Only a lower bound is checked here; fewer than 11 digits is rejected.
            if (phoneNumber.length < 11) {
                BusProvider.bus.post(ToastMessageEvent(getString(R.string.mobile_number_too_short)))
                return@setOnClickListener
            }

            // A code was already sent to this number: go on without sending a new one
            if (mMostRecentPhoneNumber == phoneNumber && mMostRecentCountryCode == countryCode) {
                mListener.requestCode(phoneNumber, countryCode)
                return@setOnClickListener
            }

            sendVerificationCode("")
        }


        login_terms_and_privacy_disclaimer.text = getText(R.string.login_terms_and_privacy_disclaimer)

        login_terms_and_privacy_disclaimer.movementMethod = LinkClickMovementMethod(object :
            LinkClickMovementMethod.OnLinkClickedListener {

            // Only these two URLs open a page and return true; any other link returns false.
            override fun onLinkClicked(url: String): Boolean = when (url) {
                "http://www.app.example/privacy" -> {
                    PrivacyTermsActivity.openPrivacy(requireActivity())
                    true
                }
                "http://www.app.example/terms" -> {
                    PrivacyTermsActivity.openTerms(requireActivity())
                    true
                }
                else -> false
            }

        })
        // Unchecked each time the view is created, so the terms must be accepted again.
        login_terms_and_privacy_disclaimer.isChecked = false

    }


    // Integer division shows whole seconds, so 59999 ms displays 59; the button stays disabled
    // until onTimerFinish.
    fun onTimerTick(millisUntilFinished: Long) {
        if (!isAdded) {
            return
        }
        next_text.text = resources.getString(R.string.resend_verification_code_with_countdown_timer, millisUntilFinished / 1000)
        next.isEnabled = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Passes the listener to the constructor, where the lazy lookup above prefers it over the
         * activity.
         */
        fun create(listener: PhoneInputAndVerificationListener): PhoneNumberFragment = PhoneNumberFragment(listener)
    }

}
