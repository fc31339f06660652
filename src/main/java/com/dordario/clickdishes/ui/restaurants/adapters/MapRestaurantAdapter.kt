/*
 * Shows restaurants as map cards in a RecyclerView and enlarges the card at the snapped position.
 * setSelectedPosition and onBindViewHolder share snappedPosition and prevSnappedPosition. The
 * setter records both positions and requests a rebind of each, and binding then grows the new card
 * and shrinks the old one. setElements swaps in a new list after diffing it against the current
 * one. A click on a card reports its restaurant and whether that card is the snapped one.
 */
package com.dordario.clickdishes.ui.restaurants.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.bitmaps.ResourceIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.models.restaurant.Restaurant

internal class MapRestaurantAdapter(private val onRestaurantClickListener: OnRestaurantClickListener) : RecyclerView.Adapter<MapRestaurantAdapter.ViewHolder>() {
    private var elements: List<Restaurant> = emptyList()
    /**
     * -1 means no card has snapped yet; prevSnappedPosition uses the same sentinel.
     */
    private var snappedPosition = -1
    private var prevSnappedPosition = -1

    // interface to listen to clicks
    interface OnRestaurantClickListener {
        fun onRestaurantClick(restaurant: Restaurant, selected: Boolean)
    }


    companion object {
        /**
         * Walking minutes above this are shown as the cap itself.
         */
        const val MAX_WALKING_TIME = 30.0f
    }

    internal class ViewHolder(val rowView: View) : RecyclerView.ViewHolder(rowView)

    /**
     * Falls back to the first card before any snap, so a fresh adapter reports 0 rather than -1.
     */
    val selectedPosition get() = if (snappedPosition == -1) 0 else snappedPosition

    fun getItem(position: Int) = if (elements.isEmpty()) null else elements[position]

    /**
     * True only when the snapped position changes; both the old and new positions then go through
     * notifyItemChanged.
     */
    fun setSelectedPosition(position: Int): Boolean {
        if (position != snappedPosition) {
            prevSnappedPosition = snappedPosition
            snappedPosition = position
            // The previous position is saved before being overwritten, so the rebind it triggers
            // can recognise that row and shrink it.
            notifyItemChanged(prevSnappedPosition)
            notifyItemChanged(snappedPosition)
            return true
        }
        return false
    }

    override fun getItemCount(): Int {
        return elements.size
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val restaurant = elements[position]
        val view = holder.rowView
        view.findViewById<TextView>(ResourceIds.name).text = (restaurant.name ?: "")
        view.findViewById<TextView>(ResourceIds.address).text = restaurant.address.formatLocation(restaurant)

        // Example: 45.0 shows the max text with 30, 0.4 shows the min text with 1, and 12.7 is
        // truncated by toInt to 12.
        val timeMinutes = restaurant.address.walking
        view.findViewById<TextView>(ResourceIds.walk_time).apply {
            text = (
                    // if time greater than 30 - show max
                    when {
                        timeMinutes > MAX_WALKING_TIME -> context?.getString(R.string.walking_time_max, MAX_WALKING_TIME.toInt())
                        // if time less than 1 - show min
                        timeMinutes < 1.0f -> context?.getString(R.string.walking_time_min, 1)
                        // else show calculated time
                        else -> context?.getString(R.string.walking_time, timeMinutes.toInt())
                    })
        }

        // make in center bigger
        when (position) {
            // The snapped branch is tested first, so a row matching both positions grows.
            snappedPosition -> scaleView(view, 1.0f, 1.1f)
            prevSnappedPosition -> {
                // Cleared right away so that later rebinds of this row do not replay the shrink.
                prevSnappedPosition = -1
                scaleView(view, 1.1f, 1.0f)
            }
            // A recycled row drops the scale it kept from its last position.
            else -> view.clearAnimation()
        }

        // Loads the restaurant image centre-cropped with a cross-fade; Glide is tied to the row's
        // context.
        view.findViewById<ImageView>(ResourceIds.image).let {
            Glide.with(view.context).apply {
                val targetUrl = restaurant.getImageUrl(view.context)
                load(targetUrl).apply {
                    apply(RequestOptions().centerCrop())
                    transition(DrawableTransitionOptions.withCrossFade()).into(it)
                }
            }
        }

        // Closed restaurants show the next opening time when one is known, and otherwise the
        // generic closed text; open ones hide the label.
        if (!restaurant.isOpen)
            view.findViewById<TextView>(ResourceIds.closed).also { closedView ->
                closedView.visibility = View.VISIBLE
                restaurant.nextOpenTime?.let {
                    // show the next time the restaurant is open
                    closedView.text = it.getNextOpenTimeStamp(view.context)
                } ?: kotlin.run {
                    closedView.text = view.context.getString(R.string.closed)
                }
            } else
            view.findViewById<TextView>(ResourceIds.closed).visibility = View.GONE


        view.setOnClickListener {
            // Reads the holder's position at click time rather than the bound one, so a row that
            // moved since binding is compared against the current snap.
            val selected = holder.adapterPosition == snappedPosition
            onRestaurantClickListener.onRestaurantClick(restaurant, selected)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_restaurant_map, parent, false)
        return ViewHolder(view)
    }

    /**
     * Pivots at half the width and 80% of the height; fillBefore and fillAfter hold the end scale
     * after the 250 ms run.
     */
    private fun scaleView(view: View, startScale: Float, endScale: Float) {
        val anim = ScaleAnimation(
                startScale, endScale, startScale, endScale,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.8f)
        anim.fillBefore = true
        anim.fillAfter = true
        anim.duration = 250L
        view.startAnimation(anim)
    }

    /**
     * Matches by id and returns -1 for a null restaurant or no match.
     */
    fun indexOf(restaurant: Restaurant?) = elements.indexOfFirst { restaurant != null && it.id == restaurant.id }


    fun setElements(list: List<Restaurant>) {
        // Runs while elements still holds the old list, since the callbacks read it as the old
        // side of the diff.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getNewListSize(): Int {
                return list.size
            }

            override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                return elements[oldPosition].id == list[newPosition].id
            }


            override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                // Rows with the same id count as unchanged unless isOpen differs.
                return elements[oldPosition].isOpen == list[newPosition].isOpen
            }

            override fun getOldListSize(): Int {
                return elements.size
            }
        }).dispatchUpdatesTo(this)
        this.elements = list
        // Rebinds every row, so fields other than isOpen also refresh.
        notifyDataSetChanged()
    }

}
