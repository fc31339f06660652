/*
 * Checks the rewards pages of HomeActivity against customers and orders seeded through StandIn and
 * the shared state from Screens. A test logs a customer in by phone, writes points, orders or
 * cancellations into state, opens HomeActivity on one page through the pageTag extra, then waits
 * with waitUntil until AppSession or the screen shows the result. Lists are laid out by hand
 * before their rows are read, so textViews and texts can be called inside a wait again and again.
 */
package com.dordario.clickdishes.ui.rewards

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.data.AppSession
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.network.StandIn
import com.dordario.clickdishes.ui.Screens.click
import com.dordario.clickdishes.ui.Screens.next
import com.dordario.clickdishes.ui.Screens.sent
import com.dordario.clickdishes.ui.Screens.state
import com.dordario.clickdishes.ui.Screens.toast
import com.dordario.clickdishes.ui.Screens.waitUntil
import com.dordario.clickdishes.ui.home.Discovery
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.home.ShareReferSuccessActivity
import com.dordario.clickdishes.ui.restaurants.details.RestaurantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardsScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        // The value is discarded; the line only runs whatever reading StandIn.port sets up, before
        // any test logs in.
        StandIn.port
        // Kept in AppSession's prefs, so every screen opens as for a user who has already seen the
        // tutorial.
        AppSession.prefs.setTutorialSeen(true)
    }

    /** A logged-in customer of the stand-in, as the backend holds them. */
    private fun customer(phone: String) = state.customers.getValue(StandIn.logIn(phone)!!.customer!!.id)

    /** Home opened on a rewards page, as a deep link opens it. */
    private fun rewardsPage(tag: String): HomeActivity {
        // pageTag picks the rewards tab to open; branchParams is given an empty JSON object.
        val intent = Intent(app, HomeActivity::class.java).putExtra("pageTag", tag).putExtra("branchParams", "{}")
        return Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    }

    /** The text views on screen, with every list laid out now, as the next frame would lay it out. */
    private fun textViews(home: HomeActivity): List<TextView> {
        // Each RecyclerView is measured and laid out at exactly 1080 by 1920, so its adapter binds
        // rows now and their TextViews can be collected; this is redone on every call.
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        Discovery.allViews(home.window.decorView).filterIsInstance<RecyclerView>().forEach { it.measure(exactly(1080), exactly(1920)); it.layout(0, 0, 1080, 1920) }
        return Discovery.allViews(home.window.decorView).filterIsInstance<TextView>()
    }

    private fun texts(home: HomeActivity): List<String> = textViews(home).map { it.text.toString() }

    @Test
    fun pointsAndHistoryFollowASentOrderAndARedeemedDish() {
        val me = customer("13700000001")
        // A 120-yuan order and an 18-yuan one that redeems 100 points: 120 + 18 − 100 gives the 38
        // points awaited below, in three history entries.
        state.rewards.orderSent(me, 9001, 120.0, 0)
        state.rewards.orderSent(me, 9002, 18.0, 100)
        val home = rewardsPage("RewardsHistoryPage")
        waitUntil { home.findViewById<TextView>(R.id.card_title).text == app.getString(R.string.num_points, "38") }
        waitUntil { AppSession.rewards.rewardHistory?.size == 3 }
        assertEquals(app.getString(R.string.history_rewards_description), home.findViewById<TextView>(R.id.card_description).text)
        val points = textViews(home).filter { it.id == R.id.points }
        // Newest first: the +18 of the second order, its −100 redeemed, then the +120 of the
        // first.
        assertEquals(listOf("+18", "-100", "+120"), points.map { it.text.toString() })
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), points[1].currentTextColor)
    }

    @Test
    fun historyComesBackAfterTheScreenIsRecreated() {
        customer("13700000008").let { state.rewards.orderSent(it, 9003, 30.0, 0) }
        val intent = Intent(app, HomeActivity::class.java).putExtra("pageTag", "RewardsHistoryPage").putExtra("branchParams", "{}")
        // recreate destroys the set-up activity and builds a new one, so the history has to load
        // again in the new instance.
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().recreate().get()
        val pager = home.findViewById<ViewPager>(R.id.pager)
        waitUntil { pager.adapter != null }
        // Moves the recreated pager straight to its fourth page, where the +30 of the 30-yuan
        // order is expected.
        pager.currentItem = 3
        waitUntil { textViews(home).any { it.id == R.id.points && it.text.toString() == "+30" } }
    }

    @Test
    fun aCancelledAndARefusedOrderGiveTheirPointsBack() {
        val token = StandIn.logIn("13700000007")!!.token!!
        // From 250 points, the six entries awaited below add to zero (−20 + 250 + 20 − 250 − 16 +
        // 16), so the balance ends at 250 again.
        state.customer(token).rewardPoints = 250
        val cancelled = sent(token, """{"restaurantId":1,"customers":[{"dishes":[{"dishId":102}]}]}""")
        state.orders.cancel(token, state.customer(token).id, cancelled)
        // the seed's second restaurant is busy: it refuses the order of a redeemed dish and a paid one when it is next read
        System.setProperty("stub.orderStepMs", "100")
        val refused = sent(token, """{"restaurantId":2,"customers":[{"dishes":[{"dishId":201,"priceType":"partial","options":[2011]},{"dishId":202}]}]}""")
        // Sleeps past the 100 set in stub.orderStepMs, so the read below comes after that step.
        Thread.sleep(150)
        state.orders.get(token, state.customer(token).id, refused)
        // System properties hold for the whole JVM, so clearing this keeps it out of later tests.
        System.clearProperty("stub.orderStepMs")
        val home = rewardsPage("RewardsHistoryPage")
        waitUntil { home.findViewById<TextView>(R.id.card_title).text == app.getString(R.string.num_points, "250") && AppSession.rewards.rewardHistory?.size == 6 }
        assertEquals(listOf("-20", "+250", "+20", "-250", "-16", "+16"), textViews(home).filter { it.id == R.id.points }.map { it.text.toString() })
    }

    @Test
    fun referralTabShowsTheCodeAndCopiesIt() {
        val me = customer("13700000003")
        val home = rewardsPage("RewardsReferralPage")
        waitUntil { home.findViewById<TextView>(R.id.refer_code).text == me.referralCode }
        assertEquals(app.getString(R.string.refer_screen_text_points, 500), home.findViewById<TextView>(R.id.description).text.toString())
        click(home, R.id.copy_link)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(me.referralCode, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(app.getString(R.string.msg_code_copied), toast())

        click(home, R.id.share)
        // The first intent started after the click carries the share intent in EXTRA_INTENT, as a
        // chooser does; it is taken before next(home) is asked for the share-success screen.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ShareReferSuccessActivity::class.java.name, next(home))
        assertEquals(app.getString(R.string.share_social_media_points, me.referralCode, "500", me.referralCode), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun earnListsItsWays() {
        customer("13700000004")
        // This first HomeActivity is set up only so that AppSession loads the earn ways and the
        // 500 referral points; the earn page opens after both are there.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitUntil { AppSession.rewards.rewardsResponse?.earn != null && AppSession.referral.referralPoints == 500 }
        val home = rewardsPage("RewardsEarnPage")
        waitUntil { texts(home).contains("Every order you send earns a point for each yuan you pay.") }
        assertTrue(texts(home).containsAll(listOf(app.getString(R.string.rewards_referral_title_points, 500), app.getString(R.string.rewards_referral_description_points, 500))))
    }

    @Test
    fun redeemTabListsTheRewardsRestaurantsAndOpensOne() {
        Discovery.setUp()
        customer("13700000005")
        // This first redeem page opens before the cuisines list is in AppSession; only the one
        // opened after the wait is checked.
        rewardsPage("RewardsRedeemPage")
        waitUntil { AppSession.getCuisinesList() != null }
        val home = rewardsPage("RewardsRedeemPage")
        waitUntil { texts(home).contains("Jade Dumpling Bar") }
        assertTrue(!texts(home).contains("Lanzhou Noodle House"))
        val row = textViews(home).first { it.text == "Jade Dumpling Bar" }
        // Walks up from the row's TextView through its parents to the first view with a click
        // listener; the walk stops at a parent that is not a View, and first throws if no view has
        // one.
        generateSequence(row as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        assertEquals(RestaurantActivity::class.java.name, next(home))
    }

    @Test
    fun shareSuccessShowsThePointsAndCloses() {
        customer("13700000006")
        // The points are set in AppSession directly, not through state, and the success text must
        // show exactly 1250.
        AppSession.rewards.setPoints(1250)
        val success = Robolectric.buildActivity(ShareReferSuccessActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.success_share_refer_points, 1250), success.findViewById<TextView>(R.id.text).text.toString())
        click(success, R.id.btnShareReferSuccess)
        assertTrue(success.isFinishing)
    }
}
