/*
 * Drives the account screens under Robolectric against StandIn and its shared state. The flows
 * covered are phone sign-up with a verification code, sign-up started from a WeChat answer,
 * referral codes, password reset from a link, guest browsing, profile edits, the version lock and
 * logout after a 401. Most tests build an activity, act on it through the Screens helpers (type,
 * click, typeCode), then poll with waitUntil for a toast, a finishing screen or a change in
 * state.sentCodes, state.customers or AppSession. phonePage carries the common path from login to
 * the code page. shown and tap lay out RecyclerViews so their rows can be found and clicked.
 */
package com.dordario.clickdishes.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.data.AppSession
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.clickdishescn.clickdishes.R
import com.clickdishescn.clickdishes.wxapi.WXEntryActivity
import com.dordario.clickdishes.network.StandIn
import com.dordario.clickdishes.ui.Screens.click
import com.dordario.clickdishes.ui.Screens.next
import com.dordario.clickdishes.ui.Screens.state
import com.dordario.clickdishes.ui.Screens.toast
import com.dordario.clickdishes.ui.Screens.type
import com.dordario.clickdishes.ui.Screens.typeCode
import com.dordario.clickdishes.ui.Screens.waitUntil
import com.dordario.clickdishes.ui.Screens.weChatAnswer
import com.dordario.clickdishes.ui.accounts.ForgotPasswordResetActivity
import com.dordario.clickdishes.ui.home.EditProfileActivity
import com.dordario.clickdishes.ui.home.Discovery
import com.dordario.clickdishes.ui.home.Discovery.views
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.login.LoginActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import com.dordario.clickdishes.ui.restaurants.dish.DishDetailsActivity
import com.dordario.clickdishes.ui.shared.PrivacyTermsActivity
import com.dordario.clickdishes.ui.shared.SplashActivity
import com.dordario.clickdishes.ui.shared.TutorialActivity
import com.dordario.clickdishes.ui.shared.VersionLockActivity
import com.dordario.clickdishes.ui.signup.ReferralActivity
import com.dordario.clickdishes.ui.signup.SignUpActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * The application gives string resources, assets and the shadow that records activity starts
     * made outside a single screen.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        // Only the access to StandIn.port matters before each test; the value read is thrown away.
        StandIn.port
    }

    /** From the login screen's phone button (or another way to the sign-up) to the verification page with the code sent. */
    private fun phonePage(phone: String, open: (LoginActivity) -> Unit = { click(it, R.id.phone_login) }): Pair<LoginActivity, SignUpActivity> {
        // setup() takes the login screen through create, start and resume, so its buttons are
        // live.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The default taps the phone button; a caller may reach sign-up another way instead, as
        // the WeChat test does, as long as login ends up starting it for a result.
        open(login)
        // The sign-up screen is built from the intent that login started for a result, so it
        // carries whatever extras login put there.
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent).setup().get()
        // The terms box must be ticked first, or Next only gives the accept-terms toast, as
        // phoneAndCodeMistakesAreToldAndNothingIsSent shows.
        signUp.findViewById<CheckBox>(R.id.login_terms_and_privacy_disclaimer).isChecked = true
        // The number is typed without a country code; the server keys its sent codes with a +86
        // prefix, e.g. 13911112222 becomes +8613911112222.
        type(signUp, R.id.carrier_number, phone)
        click(signUp, R.id.next)
        // Pager index 1 is the code page, reached after Next; callers then read the code from
        // state.sentCodes.
        waitUntil { signUp.findViewById<ViewPager>(R.id.pager).currentItem == 1 }
        // Login is returned too, so a caller can feed the sign-up result back into it.
        return login to signUp
    }

    @Test
    fun tutorialIsShownOnTheFirstHomeVisitOnly() {
        // The first home built starts the tutorial; the second, a new instance, must not, so the
        // seen flag outlives the activity.
        assertEquals(TutorialActivity::class.java.name, next(Robolectric.buildActivity(HomeActivity::class.java).setup().get()))
        assertNotEquals(TutorialActivity::class.java.name, next(Robolectric.buildActivity(HomeActivity::class.java).setup().get()))

        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        // Three taps on Next reach the last page, where the button reads done and Skip is hidden;
        // a fourth tap finishes the tutorial.
        repeat(3) { click(tutorial, R.id.next) }
        assertEquals(app.getString(R.string.done), tutorial.findViewById<TextView>(R.id.next).text)
        assertEquals(View.INVISIBLE, tutorial.findViewById<View>(R.id.skip).visibility)
        click(tutorial, R.id.next)
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun signUpWithThePrintedCodeAfterAWrongOneIsRefused() {
        val (_, signUp) = phonePage("13911112222")
        // getValue throws when no code was sent to this number, so the test fails here if the send
        // never reached the server.
        val code = state.sentCodes.getValue("+8613911112222")
        // Picks a code sure to differ from the real one: 111111 if the sent code is 000000,
        // otherwise 000000.
        typeCode(signUp, if (code == "000000") "111111" else "000000")
        waitUntil { toast() == "The verification code is not correct" }
        assertTrue(AppSession.isLoggedOut)

        // After the refusal the right code typed on the same page still signs up, so a wrong try
        // does not spoil the sent code.
        typeCode(signUp, code)
        waitUntil { signUp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)
        assertEquals("+8613911112222", AppSession.customer.fullPhoneNumber)
    }

    @Test
    fun signUpGoesOnWhenTheScreenIsRecreatedOnEachPage() {
        // IO work runs on the calling thread, so network answers arrive inside the clicks and
        // recreations that cause them.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val failures = mutableListOf<Throwable>()
        // The error handler gets the errors RxJava cannot deliver, such as those for an observer
        // gone with a recreated screen; the test expects none.
        RxJavaPlugins.setErrorHandler { failures += it }
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            click(login, R.id.phone_login)
            val screen = Robolectric.buildActivity(SignUpActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent).setup()
            // Recreating before any input checks that the first page also survives; from here on
            // screen.get() is called anew, since the controller then holds a new activity
            // instance.
            screen.recreate()
            screen.get().findViewById<CheckBox>(R.id.login_terms_and_privacy_disclaimer).isChecked = true
            type(screen.get(), R.id.carrier_number, "13911116666")
            click(screen.get(), R.id.next)
            waitUntil { screen.get().findViewById<ViewPager>(R.id.pager).currentItem == 1 }
            // The code is sent again once the countdown ends, and the screen is recreated before the answer.
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
            click(screen.get(), R.id.resend)
            screen.recreate()
            // The code read now is the latest one sent to this number, after the resend.
            typeCode(screen.get(), state.sentCodes.getValue("+8613911116666"))
            waitUntil { screen.get().isFinishing }
            assertEquals("+8613911116666", AppSession.customer.fullPhoneNumber)
            assertEquals(emptyList<Throwable>(), failures)
        } finally {
            // Both handlers are reset even on failure, since RxJavaPlugins is global and would
            // carry over into later tests.
            RxJavaPlugins.setIoSchedulerHandler(null)
            RxJavaPlugins.setErrorHandler(null)
        }
    }

    @Test
    fun weChatsAnswerSignsUpWithItsCode() {
        // The login screen is never tapped here: a cancelled WeChat answer must start nothing, and
        // an OK answer with a code must start the sign-up that phonePage then reads.
        val (_, signUp) = phonePage("13911115555") { login ->
            Robolectric.buildActivity(WXEntryActivity::class.java, weChatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup()
            // peek does not take the start off the queue, so the start read by phonePage is the
            // one that follows the OK answer.
            assertNull(shadowOf(login).peekNextStartedActivityForResult())
            Robolectric.buildActivity(WXEntryActivity::class.java, weChatAnswer(BaseResp.ErrCode.ERR_OK, "wx-code-5555")).setup()
        }
        typeCode(signUp, state.sentCodes.getValue("+8613911115555"))
        waitUntil { signUp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).resultCode)
        // The WeChat code travels through sign-up into the customer record on the server.
        assertEquals("wx-code-5555", state.customers.getValue(AppSession.customer.id).weixinCode)
        assertEquals("+8613911115555", AppSession.customer.fullPhoneNumber)
    }

    @Test
    fun phoneAndCodeMistakesAreToldAndNothingIsSent() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, R.id.phone_login)
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent).setup().get()
        type(signUp, R.id.carrier_number, "13911113333")
        // A full number takes no more digits, also where a typed text replaces a selected one.
        signUp.findViewById<EditText>(R.id.carrier_number).text.replace(0, 1, "99")
        // Only digits are compared, so any formatting characters in the field do not matter.
        assertEquals("13911113333", signUp.findViewById<EditText>(R.id.carrier_number).text.filter { it.isDigit() }.toString())
        // The terms box is still unticked here, so this Next is refused for the terms, not the
        // number.
        click(signUp, R.id.next)
        waitUntil { toast() == app.getString(R.string.accept_terms_and_privacy_to_continue) }
        signUp.findViewById<CheckBox>(R.id.login_terms_and_privacy_disclaimer).isChecked = true
        type(signUp, R.id.carrier_number, "")
        click(signUp, R.id.next)
        waitUntil { toast() == app.getString(R.string.mobile_number_required) }
        type(signUp, R.id.carrier_number, "1391111")
        click(signUp, R.id.next)
        waitUntil { toast() == app.getString(R.string.mobile_number_too_short) }
        // None of the refused numbers reached the server: no sent code starts with the seven-digit
        // prefix.
        assertTrue(state.sentCodes.keys.none { it.startsWith("+861391111") })

        val (_, page) = phonePage("13911114444")
        // Four digits is short of a valid code, and Submit is tapped to ask for the check, which
        // refuses it.
        typeCode(page, "1234")
        click(page, R.id.submit)
        waitUntil { toast() == app.getString(R.string.please_enter_valid_code) }
        assertTrue(AppSession.isLoggedOut)
    }

    @Test
    fun logInGoesOnThroughTheReferralCodeToHome() {
        // The customer is made on the server first, then the session is cleared, so the sign-up
        // below logs in an existing account; the equal ids prove it.
        val known = StandIn.logIn("13922223333")!!.customer!!
        AppSession.clear()
        val (login, signUp) = phonePage("13922223333")
        typeCode(signUp, state.sentCodes.getValue("+8613922223333"))
        waitUntil { signUp.isFinishing }
        assertEquals(known.id, AppSession.customer.id)

        // Login gets the sign-up result as the framework would deliver it, and that result decides
        // login's next start.
        shadowOf(login).receiveResult(Intent(login, SignUpActivity::class.java), Activity.RESULT_OK, shadowOf(signUp).resultIntent)
        val referral = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(ReferralActivity::class.java.name, referral.component?.className)
        // Finishing the referral step with OK makes login go on to home.
        shadowOf(login).receiveResult(referral, Activity.RESULT_OK, null)
        assertEquals(HomeActivity::class.java.name, next(login))
    }

    @Test
    fun referralCodeIsAppliedOnceOrSkipped() {
        // The referrer's record from the server state gives the code to enter; the later login
        // leaves the session with the customer being referred.
        val referrer = state.customers.getValue(StandIn.logIn("13933334444")!!.customer!!.id)
        val me = StandIn.logIn("13933335555")!!.customer!!.id

        val skip = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        // Submit with no code typed skips the step: the screen finishes with RESULT_OK.
        click(skip, R.id.submit)
        assertTrue(skip.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(skip).resultCode)

        val wrong = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        type(wrong, R.id.code, "NOSUCHCODE")
        click(wrong, R.id.submit)
        waitUntil { toast() == "Unknown referral code" }
        // An unknown code keeps the screen open so another can be typed.
        assertTrue(!wrong.isFinishing)

        val apply = Robolectric.buildActivity(ReferralActivity::class.java).setup().get()
        type(apply, R.id.code, referrer.referralCode)
        click(apply, R.id.submit)
        waitUntil { apply.isFinishing }
        // The success toast is still the latest one after the screen has finished.
        assertEquals(app.getString(R.string.referral_message_success), toast())
        assertEquals(referrer.id, state.customers.getValue(me).referredBy)
    }

    @Test
    fun passwordIsResetFromTheEmailedLinkOnce() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://food-ordering.example/reset-password/c0ffee42"))
        val reset = Robolectric.buildActivity(ForgotPasswordResetActivity::class.java, link).setup().get()
        // Two different passwords are refused before anything is sent.
        type(reset, R.id.password, "secret1")
        type(reset, R.id.password_confirm, "secret2")
        click(reset, R.id.reset)
        waitUntil { toast() == app.getString(R.string.passwords_dont_match) }
        type(reset, R.id.password_confirm, "secret1")
        click(reset, R.id.reset)
        waitUntil { reset.isFinishing }
        assertEquals(LoginActivity::class.java.name, next(reset))
        // The link's code belongs to the +8613800000000 account in the server state, whose
        // password now holds the new text.
        assertEquals("secret1", state.passwords["+8613800000000"])

        // The same link again is refused, since a reset code works once.
        val again = Robolectric.buildActivity(ForgotPasswordResetActivity::class.java, link).setup().get()
        click(again, R.id.reset)
        waitUntil { toast() == "Unknown or used reset code" }
        // Without intent data there is no code, and tapping reset reports it missing.
        click(Robolectric.buildActivity(ForgotPasswordResetActivity::class.java).setup().get(), R.id.reset)
        waitUntil { toast() == app.getString(R.string.password_code_missing) }
    }

    /** Lays out the screen's lists, so that their rows are there to read and tap. */
    private fun shown(activity: AppCompatActivity): List<View> {
        // An exact 10000-pixel size lets every row fit, so each is bound and present as a child
        // view.
        val size = View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY)
        // Each RecyclerView under the activity is measured and laid out before all views are
        // collected.
        activity.views<RecyclerView>().forEach { it.measure(size, size); it.layout(0, 0, 10000, 10000) }
        return activity.views()
    }

    /** Taps the row whose name reads [name], once it is shown. */
    private fun tap(activity: AppCompatActivity, name: String): Boolean {
        // Returns false while the row is not laid out yet, so a waitUntil around tap keeps trying.
        val label = shown(activity).firstOrNull { it.id == R.id.name && (it as TextView).text.toString() == name } ?: return false
        // The row is found by walking up from the name label to the first ancestor with a click
        // listener.
        return generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /**
     * Null unless the latest dialog is showing and titled as the login prompt; the latest dialog
     * is cast to the appcompat AlertDialog.
     */
    private fun loginDialog() = (ShadowDialog.getLatestDialog() as AlertDialog).takeIf {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() == app.getString(R.string.login_dialog_title)
    }

    @Test
    fun aGuestBrowsesAMenuAndADishAndIsAskedToLogInToAddOrSeeOrders() {
        Discovery.setUp()
        // openAllDay returns an undo, which the finally runs so later tests see the usual hours.
        val closeAgain = Screens.openAllDay()
        // With the tutorial marked seen, home does not start it.
        AppSession.prefs.setTutorialSeen(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        try {
            waitUntil { tap(home, "Lanzhou Noodle House") }
            val menu = Robolectric.buildActivity(RestaurantActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).setup().get()
            waitUntil { tap(menu, "Beef Noodle Soup") }
            val dish = Robolectric.buildActivity(DishDetailsActivity::class.java, shadowOf(menu).nextStartedActivityForResult.intent).setup().get()
            waitUntil { dish.findViewById<View>(R.id.add).isEnabled }
            // A guest has no reward points, so the dish shows the not-enough-points text.
            assertEquals(app.getString(R.string.not_enough_points), (shown(dish).single { it.id == R.id.rewards_description } as TextView).text.toString())
            // A guest tapping add only gets the login dialog: neither screen finishes and neither
            // login nor splash is started.
            click(dish, R.id.add)
            assertTrue(loginDialog() != null)
            assertFalse(menu.isFinishing || dish.isFinishing)
            // generateSequence drains every start recorded on the application until it returns
            // null.
            val started = generateSequence { shadowOf(app).nextStartedActivity?.component?.className }.toList()
            assertTrue(started.none { it == LoginActivity::class.java.name || it == SplashActivity::class.java.name })
        } finally {
            closeAgain()
        }

        // Tab index 2 is the orders tab, which also asks a guest to log in; the positive button
        // then starts login.
        home.findViewById<AHBottomNavigation>(R.id.bottom_navigation).setCurrentItem(2)
        loginDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(LoginActivity::class.java.name, next(home))
    }

    @Test
    fun profileNameIsChangedAndTheLanguageSent() {
        val token = StandIn.logIn("13944445555")!!.token
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // The first tap opens editing and the second saves.
        click(profile, R.id.action_button)
        // Spaces around the typed name are trimmed before saving, so the session and the server
        // both hold the bare name.
        type(profile, R.id.name, "  Mei ")
        click(profile, R.id.action_button)
        waitUntil { AppSession.customer.name == "Mei" }
        assertEquals("Mei", state.customer(token).name)
        // After saving, the button reads edit again.
        assertEquals(app.getString(R.string.edit), profile.findViewById<TextView>(R.id.action_button).text)
        // The language is sent separately from the name, so it is waited for on its own.
        waitUntil { state.customer(token).language != null }
    }

    @Test
    fun privacyPolicyShowsItsText() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // The intent openPrivacy starts from sign-up is used to build the privacy screen.
        PrivacyTermsActivity.openPrivacy(signUp)
        val privacy = Robolectric.buildActivity(PrivacyTermsActivity::class.java, shadowOf(signUp).nextStartedActivity).setup().get()
        // The screen shows the privacy.txt asset word for word.
        val text = app.assets.open("privacy.txt").bufferedReader().use { it.readText() }
        assertEquals(text, privacy.findViewById<TextView>(R.id.text_content).text.toString())
    }

    @Test
    fun aVersionBelowTheRequiredOneIsLockedOut() {
        // The seed's version record is shared state, so it is changed here and set back in the
        // finally.
        val record = state.seed.getAsJsonObject("Versions").getAsJsonObject("customer_android")
        // A required version of 2.0 is set, which the test expects to be above the running app's,
        // so login finishes into the lock screen.
        record.addProperty("RequiredVersion", "2.0")
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            waitUntil { login.isFinishing }
            assertEquals(VersionLockActivity::class.java.name, next(login))
        } finally {
            record.addProperty("RequiredVersion", "1.0")
        }
    }

    @Test
    fun a401LogsTheUserOutToSplash() {
        val login = StandIn.logIn("13955556666")!!
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // The screen's resume sends the new customer's language; its answer, had it come after the logout, would sign them in again.
        waitUntil { AppSession.Instance.user.language != null }
        // Ending the customer's sessions on the server makes the next call with the old token fail
        // with 401.
        state.endSessions(login.customer!!.id)
        click(profile, R.id.action_button)
        // The first tap opens editing and the second saves, which makes the call that fails.
        click(profile, R.id.action_button)
        waitUntil { AppSession.isLoggedOut }
        // The 401 clears the session and starts the splash screen from the application.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == SplashActivity::class.java.name }
    }
}
