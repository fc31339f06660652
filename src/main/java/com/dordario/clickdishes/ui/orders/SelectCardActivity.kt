/*
 * Hosts PaymentSettingsFragment for a service type passed in the intent, choosing the toolbar
 * title to match. Leaving by system back or the toolbar's home arrow always reports RESULT_OK to
 * the caller and plays the back transition.
 */
package com.dordario.clickdishes.ui.orders

import android.os.Bundle
import android.view.MenuItem
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.home.fragments.PaymentSettingsFragment
import com.dordario.clickdishes.ui.shared.BaseActivity
import kotlinx.android.synthetic.main.activity_select_card.*

class SelectCardActivity : BaseActivity() {
    override val mIsLoginRequired: Boolean = true

    override fun onBackPressed() {
        // The result is set before super.onBackPressed() so it is in place before the activity
        // finishes.
        setResult(RESULT_OK)
        super.onBackPressed()
        overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_card)
        val serviceType = intent.getIntExtra(EXTRA_SERVICE_TYPE, 0)
        // A missing extra defaults to 0 and shows the payment method title; any other value, such
        // as 1, shows the credit card title.
        val titleResId = when(serviceType) {
            0 -> R.string.payment_method
            else -> R.string.titile_select_credit_card
        }

        setHomeActionBar(homeUpIndicator = R.drawable.ic_back_black)
        toolbar_title.setText(titleResId)

        val fragment = PaymentSettingsFragment.newInstance(serviceType)
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameContainer, fragment)
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Routing the home arrow through onBackPressed gives it the same result and animation
            // as the system back button.
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        internal const val EXTRA_SERVICE_TYPE = "EXTRA_SERVICE_TYPE"
    }
}
