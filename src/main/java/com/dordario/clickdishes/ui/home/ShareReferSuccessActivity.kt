/*
 * Confirmation screen that shows the current reward points from AppSession in a formatted success
 * message. The points are read once in onCreate, and the button only closes the screen.
 */
package com.dordario.clickdishes.ui.home

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import app.data.AppSession
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.shared.BaseActivity

class ShareReferSuccessActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_refer_success)

        val referralPoints = AppSession.Instance.rewards.points

        findViewById<TextView>(R.id.text).run{
            text = getString(R.string.success_share_refer_points, referralPoints)
        }

        findViewById<Button>(R.id.btnShareReferSuccess).run{
            setOnClickListener{
                finish()
            }
        }
    }

}
