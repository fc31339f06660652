/*
 * Renders a BannerList row on the home screen from one inflated layout that holds both a
 * SliderView and a static ImageView. With two or more banners it fills an auto-cycling slider
 * through a BannerSliderAdapter built on the HomeActivity. With exactly one banner it loads that
 * banner's image with Glide and wires a click that opens either BranchNavigationActivity or
 * WebActivity. Each branch shows its own view and hides the other, because the renderer may be
 * given a recycled view.
 */
package com.dordario.clickdishes.ui.home.renderers

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.home.adapters.BannerSliderAdapter
import com.dordario.clickdishes.ui.home.models.BannerList
import com.dordario.clickdishes.ui.rewards.WebActivity
import com.dordario.clickdishes.ui.shared.BranchNavigationActivity
import com.pedrogomez.renderers.Renderer
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView

class BannerListRenderer(private val homeActivity: HomeActivity) : Renderer<BannerList>(){

    /**
     * Created again on every multi-banner render and used only in that branch, so it stays
     * uninitialized until a list with two or more banners is shown.
     */
    private lateinit var bannerAdapter: BannerSliderAdapter

    override fun inflate(inflater: LayoutInflater, parent: ViewGroup?): View {
        return inflater.inflate(R.layout.list_item_banner_slider, parent, false)
    }

    override fun render(payload: MutableList<Any>?) {
        // An empty list matches neither branch, so the row keeps whatever visibility and content
        // the inflated or recycled view already had.
        val bannerCount = content.list.size
        if (bannerCount > 1) {
            bannerAdapter = BannerSliderAdapter(homeActivity)
            // The adapter gets its own mutable copy, so later changes to content.list do not reach
            // the slider.
            bannerAdapter.setItems(content.list.toMutableList())
            rootView.findViewById<SliderView>(R.id.banner_slider).setSliderAdapter(bannerAdapter)
            rootView.findViewById<SliderView>(R.id.banner_slider).startAutoCycle();
            rootView.findViewById<SliderView>(R.id.banner_slider).setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
            rootView.findViewById<SliderView>(R.id.banner_slider).setAutoCycleDirection(0)
            rootView.findViewById<SliderView>(R.id.banner_slider).setIndicatorSelectedColor(Color.WHITE)
            rootView.findViewById<SliderView>(R.id.banner_slider).setIndicatorUnselectedColor(Color.GRAY)
            rootView.findViewById<SliderView>(R.id.banner_slider).setScrollTimeInSec(3)
            // Show the slider and hide the static image; the single-banner branch does the
            // reverse, so a recycled view switches cleanly between the two modes.
            rootView.findViewById<SliderView>(R.id.banner_slider).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.banner_static_image).visibility = View.GONE
        } else if (content.list.size == 1) {
            val banner = content.list.first()
            // The gradient placeholder shows until the image loads, then the image cross-fades in;
            // the image loads even when the banner has no usable action URL.
            Glide.with(context)
                .load(banner.imageUrl)
                .apply( RequestOptions().placeholder(R.drawable.card_background_gradient).optionalCenterCrop() )
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(rootView.findViewById<ImageView>(R.id.banner_static_image))
            // Only http and https action URLs get a click handler; any other value clears the one a
            // reused view may hold.
            if (banner.actionUrl != null &&
                    (banner.actionUrl.startsWith("https://") || banner.actionUrl.startsWith("http://"))) {
                rootView.findViewById<ImageView>(R.id.banner_static_image).setOnClickListener {view ->
                    // Branch deep links open through BranchNavigationActivity, anything else in the web view
                    if (banner.actionUrl == null || (!banner.actionUrl.startsWith("https://deeplinks.example/") &&
                                    !banner.actionUrl.startsWith("https://deeplinks-test.example/"))) {
                        // Any http or https URL outside the two deep-link prefixes, such as an
                        // ordinary web page, opens in WebActivity.
                        WebActivity.start(view.context, banner.actionUrl!!)
                    } else {
                        val activity = view.context as Activity
                        // The intent is built on the view's Activity but started through
                        // homeActivity. It carries the URL in the "branch" extra and sets the
                        // force-new-session flag, for BranchNavigationActivity to read.
                        val branchIntent = Intent(activity, BranchNavigationActivity::class.java)
                        branchIntent.putExtra("branch", banner.actionUrl)
                        branchIntent.putExtra("branch_force_new_session", true)
                        homeActivity.startActivity(branchIntent)
                    }
                }
            } else rootView.findViewById<ImageView>(R.id.banner_static_image).setOnClickListener(null)
            rootView.findViewById<ImageView>(R.id.banner_static_image).visibility = View.VISIBLE
            rootView.findViewById<SliderView>(R.id.banner_slider).visibility = View.GONE
        }
    }

}
