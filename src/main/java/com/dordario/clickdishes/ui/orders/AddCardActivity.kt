package com.dordario.clickdishes.ui.orders

import android.os.Bundle
import android.widget.TextView
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.shared.BaseActivity

/**
 * Stand-in for the card entry screen: cards are entered with the payment provider's SDK, which
 * can't be had here, so this screen only says so and returns without a new card.
 */
class AddCardActivity : BaseActivity() {
    override val mIsLoginRequired: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.add_card_unavailable) })
        setResult(RESULT_CANCELED)
    }
}
