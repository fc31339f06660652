/*
 * Feeds the image slider with at most 8 banners, each loaded into its view by Glide. setItems
 * swaps in a new list and asks for a redraw. On each bind, a click handler is chosen from the
 * banner's action URL.
 */
package com.dordario.clickdishes.ui.home.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.exception.ArraySizeException
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.rewards.WebActivity
import com.dordario.clickdishes.ui.shared.Banner
import com.dordario.clickdishes.ui.shared.BranchNavigationActivity
import com.smarteist.autoimageslider.SliderViewAdapter

class BannerSliderAdapter(private val homeActivity: HomeActivity) : SliderViewAdapter<BannerSliderAdapter.SliderAdapterVH>() {

    private var banners: MutableList<Banner> = ArrayList()
    private var clickListeners: MutableList<View.OnClickListener?> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup): SliderAdapterVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner_slider, null)
        return SliderAdapterVH(view)
    }

    @Throws(ArraySizeException::class)
    fun setItems(banners: MutableList<Banner>) {
        // The size check runs before any state changes, so a list that is too large leaves the old
        // banners in place.
        if (banners.size > 8) throw ArraySizeException("Slider only supports up to 8 items.")
        // The caller's list itself is kept, not a copy.
        this.banners = banners
        // Sized and filled with one null for each banner, so it matches banners index for index.
        clickListeners = ArrayList(banners.size)
        for (i in banners.indices) clickListeners.add(null)
        notifyDataSetChanged()
    }

    class SliderAdapterVH(itemView: View) : SliderViewAdapter.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.iv_auto_image_slider)
    }

    override fun onBindViewHolder(viewHolder: SliderAdapterVH, position: Int) {
        // position comes from the slider and is below getCount.
        val banner = banners[position]
        Glide.with(viewHolder.itemView)
                .load(banner.imageUrl)
                .into(viewHolder.imageView)
        // Only http and https action URLs get a click handler, and a reused view loses the one it
        // had. The two link hosts open BranchNavigationActivity with a forced new session; any
        // other URL opens WebActivity.
        if (banner.actionUrl != null && (banner.actionUrl!!.startsWith("https://") || banner.actionUrl!!.startsWith("http://"))) viewHolder.itemView.setOnClickListener { v -> if (banner.actionUrl != null && (banner.actionUrl!!.startsWith("https://links.example/") || banner.actionUrl!!.startsWith("https://links-test.example/"))) {
            // The activity comes from the clicked view's context and only builds the intent;
            // homeActivity starts it.
            val activity = v.context as Activity
            val intent = Intent(activity, BranchNavigationActivity::class.java)
            // The full action URL goes in the "branch" extra.
            intent.putExtra("branch", banner.actionUrl)
            intent.putExtra("branch_force_new_session", true)
            homeActivity.startActivity(intent)
        } else WebActivity.start(v.context, banner.actionUrl!!) } else viewHolder.itemView.setOnClickListener(null)
    }

    /**
     * Returns 0 until setItems has been called.
     */
    override fun getCount(): Int {
        return banners.size
    }

    companion object
}
