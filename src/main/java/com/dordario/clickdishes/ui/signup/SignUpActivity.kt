/*
 * Runs a two-page phone sign-up flow in a lockable ViewPager and returns the login result to the
 * caller. start packs the login type, an optional pre-filled RegisterCustomer and branch data into
 * the intent. onCreate restores these, builds the adapter around the same user reference and
 * creates a resend countdown. The pages call back through PhoneInputAndVerificationListener:
 * entering a number moves to page 1, and submitting a code either verifies the phone and then
 * registers (alipay or wechat) or logs in directly. Each success path ends with RESULT_OK and an
 * intent carrying the login type and the LoginResponse.
 */
package com.dordario.clickdishes.ui.signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.bitmaps.ResourceIds
import app.constants.Timeouts
import app.util.DeviceInfoHelper
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.app.App
import com.dordario.clickdishes.network.NetworkObserver
import com.dordario.clickdishes.network.RegisterCustomer
import com.dordario.clickdishes.network.request.PhoneLoginRequest
import com.dordario.clickdishes.network.request.SocialRegisterRequest
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.response.VerifyPhoneResponse
import com.dordario.clickdishes.network.service.UserService
import com.dordario.clickdishes.ui.shared.BaseActivity
import com.dordario.clickdishes.ui.signup.adapters.SignUpAdapter
import com.dordario.clickdishes.ui.signup.`interface`.PhoneInputAndVerificationListener
import com.dordario.clickdishes.view.LockableViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class SignUpActivity : BaseActivity(), PhoneInputAndVerificationListener {



    companion object {

        fun start(
                activity: Activity,
                loginType: String,
                user: RegisterCustomer?,
                pageTag: String?,
                branchParams: JSONObject?
        ) {
            val signUpIntent = Intent(activity, SignUpActivity::class.java)
            signUpIntent.putExtra("EXTRA_LOGIN_TYPE", loginType)
            if (user != null) {
                signUpIntent.putExtra("EXTRA_USER", user)
            }
            if (pageTag != null) {
                signUpIntent.putExtra("pageTag", pageTag)
            }
            if (branchParams != null) {
                signUpIntent.putExtra("branchParams", branchParams.toString())
            }
            // 8230 is the request code the caller gets back with the result intent built on
            // success.
            activity.startActivityForResult(signUpIntent,
                    8230
            )
        }
    }


    /**
     * The adapter gets this same reference, and onVerificationCodeSubmit fills it in before
     * registration; it is saved across recreation in onSaveInstanceState.
     */
    private lateinit var user: RegisterCustomer
    private lateinit var mLoginType: String
    private lateinit var adapter: SignUpAdapter
    private lateinit var mResendTimer: CountDownTimer


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        setSupportActionBar(findViewById<Toolbar>(ResourceIds.toolbar))
        clearLightStatusBar()
        // Saved state is checked first, but onSaveInstanceState never writes this key, so after
        // recreation it falls through to the intent extra. When neither holds it, the type is an
        // empty string, which takes the phone-login branch.
        mLoginType = savedInstanceState?.getString("EXTRA_LOGIN_TYPE", null) ?: intent.extras?.getString("EXTRA_LOGIN_TYPE", null) ?: ""
        // A saved user wins over the intent, so fields set during the flow survive recreation;
        // with no saved state and no extra, a blank RegisterCustomer is used.
        user = (if (savedInstanceState != null) {
            savedInstanceState.getSerializable("EXTRA_USER")
        } else {
            if (!intent.hasExtra("EXTRA_USER")){
                RegisterCustomer()
            }else{
                intent.extras?.get("EXTRA_USER")
            }
        }) as RegisterCustomer
        super.getBranchPageTag(savedInstanceState, intent)
        super.getBranchParams(savedInstanceState, intent)
        // When swiping is locked, page changes come only from the setCurrentItem calls in the
        // listener callback and in back press.
        if (!App.AppState.isSwipeEnabled()) {
            findViewById<LockableViewPager>(ResourceIds.pager).setSwipeLocked(true)
        }
        setHomeActionBar(homeUpIndicator = R.drawable.ic_back_white)
        adapter = SignUpAdapter(this,supportFragmentManager,user)
        findViewById<LockableViewPager>(ResourceIds.pager).adapter = adapter
        findViewById<LockableViewPager>(ResourceIds.pager).setPageTransformer(false,DepthPageTransformer())
        findViewById<LockableViewPager>(ResourceIds.pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Every page change clears the title and reapplies the white back arrow.
                setHomeActionBar("",R.drawable.ic_back_white)
            }
        })

        // The countdown lasts 15 seconds with a tick about every second, so the adapter sees
        // values starting near 15000 and dropping by about 1000 each tick, then onFinish. It is
        // only created here and is started by startResendTimer.
        mResendTimer = object: CountDownTimer(15000,1000){
            override fun onFinish() {
                adapter.onResendTimerFinished()
            }

            override fun onTick(millisUntilFinished: Long) {
                adapter.onResendTimerTick(millisUntilFinished)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops ticks from reaching the adapter once the activity is gone.
        mResendTimer.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the user is saved here.
        outState.putSerializable("EXTRA_USER", user)
        super.onSaveInstanceState(outState)
    }

    /**
     * This is reached only after verifyPhone succeeds, when user already holds the token, phone
     * number and country code that SocialRegisterRequest sends.
     */
    private fun registerUser() {
        val userService = UserService.Factory.create()
        userService.register(
                SocialRegisterRequest(
                        user
                )
        ).timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : NetworkObserver<LoginResponse>(true, this@SignUpActivity) {
            override fun onSuccess(response: LoginResponse) {
                val result = Intent()
                result.putExtra("EXTRA_LOGIN_TYPE", mLoginType)
                result.putExtra("EXTRA_LOGIN_RESPONSE", response)
                this@SignUpActivity.setResult(Activity.RESULT_OK, result)
                this@SignUpActivity.finish()
            }
        })

    }

    override fun onPhoneNumberEnteredAndVerificationCodeSent(phoneNumber: String, countryCode: String) {
        adapter.updatePhoneNumber(countryCode, phoneNumber)
        // Moves the pager to page 1 once the adapter has the number.
        findViewById<LockableViewPager>(ResourceIds.pager).setCurrentItem(1)
    }

    override fun onVerificationCodeSubmit(phoneNumber: String, countryCode: String, verificationCode: String) {
        // Social sign-ups verify the phone number first and then register the user
        if (mLoginType == "alipay" || mLoginType == "wechat") {
            UserService.Factory.create()
                    .verifyPhone(phoneNumber, countryCode, verificationCode).timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : NetworkObserver<VerifyPhoneResponse>(true, this@SignUpActivity) {
                        override fun onSuccess(response: VerifyPhoneResponse) {
                            // The token and the verified number are stored on user before
                            // registerUser builds its request from it.
                            user.token = response.token
                            user.phoneNumber = phoneNumber
                            user.countryCode = countryCode
                            registerUser()
                        }
                    })
        } else {
            // Any other login type, including an empty one, logs in with the phone number, the
            // code and this device's id.
            val phoneLogin = PhoneLoginRequest(
                    phoneNumber,
                    countryCode,
                    verificationCode,
                    DeviceInfoHelper.deviceId()
            )
            UserService.Factory.create()
                    .login(phoneLogin).timeout(10L, Timeouts.timeUnit).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                            object :
                                    NetworkObserver<LoginResponse>(true, this@SignUpActivity) {
                                override fun onSuccess(response: LoginResponse) {
                                    val result = Intent()
                                    result.putExtra("EXTRA_LOGIN_TYPE", mLoginType)
                                    result.putExtra("EXTRA_LOGIN_RESPONSE", response)
                                    this@SignUpActivity.setResult(Activity.RESULT_OK, result)
                                    this@SignUpActivity.finish()
                                }
                            })
        }
    }



    /**
     * The pages call this through the listener; each call starts the single 15-second timer made
     * in onCreate.
     */
    override fun startResendTimer() {
        mResendTimer.start()
    }


    /**
     * On the first page, back cancels the whole flow; on later pages it steps back one page, for
     * example from page 1 to page 0.
     */
    override fun onBackPressed() {
        if (findViewById<LockableViewPager>(ResourceIds.pager).currentItem==0){
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        findViewById<LockableViewPager>(ResourceIds.pager).setCurrentItem(findViewById<LockableViewPager>(ResourceIds.pager).currentItem - 1)
    }
}
