package com.dordario.clickdishes.ui.signup.adapters

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dordario.clickdishes.network.RegisterCustomer
import com.dordario.clickdishes.ui.signup.SignUpActivity
import com.dordario.clickdishes.ui.signup.phoneverification.PhoneNumberFragment
import com.dordario.clickdishes.ui.signup.phoneverification.PhoneVerificationFragment

/**
 * The two sign-up pages: 0 enters the phone number, 1 the code sent to it. The resend countdown
 * reaches both.
 */
class SignUpAdapter(activity: SignUpActivity, fm: FragmentManager, user: RegisterCustomer) : FragmentPagerAdapter(fm) {
    private var phoneNumberFragment = PhoneNumberFragment.create(activity)
    private var verificationFragment = PhoneVerificationFragment.newInstance(activity)

    override fun getItem(position: Int): Fragment = if (position == 0) phoneNumberFragment else verificationFragment

    // A recreated screen shows the pages the framework restored, so these are the ones told.
    override fun instantiateItem(container: ViewGroup, position: Int): Any = super.instantiateItem(container, position).also {
        if (it is PhoneNumberFragment) phoneNumberFragment = it else if (it is PhoneVerificationFragment) verificationFragment = it
    }

    override fun getCount(): Int = 2

    fun updatePhoneNumber(countryCode: String, phoneNumber: String) {
        verificationFragment.setCountryCode(countryCode)
        verificationFragment.setPhoneNumber(phoneNumber)
    }

    fun onResendTimerTick(millisUntilFinished: Long) {
        phoneNumberFragment.onTimerTick(millisUntilFinished)
        verificationFragment.onTimerTick(millisUntilFinished)
    }

    fun onResendTimerFinished() {
        phoneNumberFragment.onTimerFinish()
        verificationFragment.onTimerFinish()
    }
}
