/*
 * Hosts the search screen by putting a SearchFragment into the layout container, built with true
 * and the rewards flag. The flag is written into the intent by start and kept across recreation
 * through onSaveInstanceState.
 */
package com.dordario.clickdishes.ui.rewards

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.home.fragments.SearchFragment
import com.dordario.clickdishes.ui.shared.BaseActivity

class SearchActivity : BaseActivity() {

    private var isRewards = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // A saved bundle takes priority, and getBoolean on it returns a non-null value, so the
        // intent extra is read only when there is no bundle, that is on first creation.
        isRewards = savedInstanceState?.getBoolean("EXTRA_IS_REWARDS", false)?: intent.getBooleanExtra("EXTRA_IS_REWARDS", false)
        val fragment = SearchFragment.newInstance(true, isRewards)
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.container, fragment)
        ft.commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same key the intent uses, so onCreate reads both sources with one key.
        outState.putBoolean("EXTRA_IS_REWARDS", isRewards)
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun start(context: Context, isRewards: Boolean) {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("EXTRA_IS_REWARDS", isRewards)
            context.startActivity(intent)
        }
    }
}
