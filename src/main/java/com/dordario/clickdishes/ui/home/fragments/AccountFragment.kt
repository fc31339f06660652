package com.dordario.clickdishes.ui.home.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.data.AppSession
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.accounts.NotificationPreferencesActivity
import com.dordario.clickdishes.ui.friends.EditFriendsActivity
import com.dordario.clickdishes.ui.home.EditProfileActivity
import com.dordario.clickdishes.ui.login.LoginActivity
import com.dordario.clickdishes.ui.orders.SelectCardActivity
import com.dordario.clickdishes.ui.shared.BaseFragment
import kotlinx.android.synthetic.main.fragment_account.*

/**
 * The account tab: the customer's profile, friends, payment methods, notification preferences and
 * log out. The FriendsPage and PaymentMethodsPage links open their screen over it.
 */
class AccountFragment : BaseFragment() {
    override val mIsLoginRequired = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        profile.setOnClickListener { open(EditProfileActivity::class.java) }
        friends.setOnClickListener { open(EditFriendsActivity::class.java) }
        payment_methods.setOnClickListener { open(SelectCardActivity::class.java) }
        notification_preferences.setOnClickListener { open(NotificationPreferencesActivity::class.java) }
        log_out.setOnClickListener {
            AppSession.Instance.clear()
            LoginActivity.start(requireContext())
            requireActivity().finish()
        }

        if (savedInstanceState == null) {
            val target = when (getBranchPageTag(null, arguments)) {
                "FriendsPage" -> EditFriendsActivity::class.java
                "PaymentMethodsPage" -> SelectCardActivity::class.java
                else -> null
            }
            if (target != null) {
                startActivity(Intent(context, target)
                        .putExtra("pageTag", getBranchPageTag(null, arguments))
                        .putExtra("branchParams", getBranchParams(null, arguments)?.toString()))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Shown again on each return, so a profile edit appears here.
        AppSession.Instance.customer.let {
            name.text = it.name
            phone.text = it.fullPhoneNumber ?: ""
            if (!TextUtils.isEmpty(it.imageUrl)) {
                Glide.with(this).load(it.imageUrl).apply(RequestOptions().placeholder(R.drawable.ic_user).circleCrop()).into(image)
            }
        }
    }

    private fun open(activity: Class<*>) = startActivity(Intent(context, activity))

    companion object {
        fun newInstance(): BaseFragment = AccountFragment()
    }
}
