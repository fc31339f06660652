/*
 * Runs the code-entry step of phone sign-up. The user types into a CodeEditText, and the code goes
 * to the listener once it has at least five characters. The resend link asks the server for a new
 * SMS code. The host drives a countdown through onTimerTick and onTimerFinish, which disable and
 * then re-enable that link. The bus is registered only between onResume and onPause, and the phone
 * number and country code survive recreation through the saved state.
 */
package com.dordario.clickdishes.ui.signup.phoneverification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.bitmaps.ResourceIds
import app.constants.Timeouts
import app.events.BusProvider
import app.events.ToastMessageEvent
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.request.VerificationRequest
import com.dordario.clickdishes.network.response.VerificationResponse
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import com.dordario.clickdishes.ui.signup.listener.PhoneVerificationListener
import com.dordario.clickdishes.view.CodeEditText
import com.clickdishescn.clickdishes.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The listener comes in through the constructor, or is the hosting activity when the framework
 * recreates the page. phoneNumber and countryCode stay empty until their setters run, so a request
 * sent earlier carries empty strings; a recreated page gets them back from its saved state.
 */
class PhoneVerificationFragment(listener: PhoneVerificationListener? = null) : BaseFragment() {
    /**
     * Lazy, so the activity is read on first use after attach rather than at construction; when no
     * listener was passed, the host activity must implement PhoneVerificationListener or the cast
     * throws.
     */
    private val listener by lazy { listener ?: activity as PhoneVerificationListener }
    private var phoneNumber = ""
    private var countryCode = ""

    private fun resend(type: String) {
        // The listener is told right after the request is started, without waiting for the
        // server's answer.
        sendVerificationCode(type)
        listener.onCodeSent()
    }

    private fun sendVerificationCode(verificationType: String) {
        val service = UserService.Factory.create()

        // The request times out after 10 units of Timeouts.timeUnit and runs on the io scheduler,
        // with results delivered on the main thread so onSuccess can read resources; the host
        // activity must be a BaseActivity for the cast to succeed.
        service.sendVerification(VerificationRequest(phoneNumber, countryCode, verificationType))
            .timeout(10, Timeouts.timeUnit)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : NetworkObserver<VerificationResponse>(true, activity as BaseActivity) {
                override fun onSuccess(response: VerificationResponse) {
                    // Whitelisted numbers get no "code resent" toast, nor does a page that was left.
                    if (!response.isWhiteListed && isAdded) {
                        BusProvider.bus.post(ToastMessageEvent(getString(R.string.verification_code_resent)))
                    }
                }
            })
    }

    private fun verifyCode(verificationCode: String) {
        // The length is counted on the joined boxes, so "1234" posts the toast and stops, while
        // "12345" is submitted even though the input has six boxes.
        if (verificationCode.length < 5) {
            BusProvider.bus.post(ToastMessageEvent(getString(R.string.please_enter_valid_code)))
            return
        }

        listener.submitCode(phoneNumber, countryCode, verificationCode)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the register in onResume, so the fragment receives bus events only while it
        // is resumed.
        BusProvider.bus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        BusProvider.bus.register(this)
    }

    fun setCountryCode(countryCode: String) {
        this.countryCode = countryCode
    }

    fun setPhoneNumber(phoneNumber: String) {
        this.phoneNumber = phoneNumber

        // Before the view exists this is null, and only the field is stored; the description is
        // set again when onViewCreated restores the saved number.
        view?.findViewById<TextView>(ResourceIds.verification_code_description)
            ?.text = getString(R.string.enter_the_verification_code, phoneNumber)
    }

    fun onTimerFinish() {

        // The countdown may keep firing after the fragment is detached, and then getString and
        // requireView must not run.
        if (!isAdded) {
            return
        }

        requireView().findViewById<TextView>(ResourceIds.resend).apply {
            text = this@PhoneVerificationFragment.resources.getString(
                    R.string.resend_verification_code
            )
            isEnabled = true
        }
    }

    fun onTimerTick(millisUntilFinished: Long) {

        if (!isAdded) {
            return
        }

        requireView().findViewById<TextView>(ResourceIds.resend).apply {
            text = this@PhoneVerificationFragment.resources.getString(
                    R.string.resend_verification_code_with_countdown_timer,
                    millisUntilFinished / 1000
            )
            isEnabled = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phone_verification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(ResourceIds.resend).setOnClickListener { resend("sms") }
        view.findViewById<CardView>(ResourceIds.submit).setOnClickListener { verifyCode(view.findViewById<CodeEditText>(ResourceIds.code).text) }
        // Completing the last box clicks submit, so typed and clicked codes go through the same
        // length check in verifyCode.
        view.findViewById<CodeEditText>(ResourceIds.code).setOnCodeCompletedListener {
            view.findViewById<CardView>(ResourceIds.submit).callOnClick()
        }
        savedInstanceState?.let {
            // A missing key falls back to an empty string; the phone setter also refreshes the
            // description text now that the view exists.
            setCountryCode(it.getString("countryCode", ""))
            setPhoneNumber(it.getString("phoneNumber", ""))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("countryCode", countryCode)
        outState.putString("phoneNumber", phoneNumber)
    }

    companion object {

        /**
         * Passes the listener directly, so the host need not implement the interface in this case.
         */
        fun newInstance(listener: PhoneVerificationListener): PhoneVerificationFragment {
            return PhoneVerificationFragment(listener)
        }

    }

}
