package com.dordario.clickdishes.ui.orders.adapters

import androidx.recyclerview.widget.DiffUtil
import com.dordario.clickdishes.models.order.DeliveryLocation
import com.pedrogomez.renderers.RendererAdapter

/**
 * Adapter for displaying [DeliveryLocation]s
 */
class DeliveryAdapter(listener: OnLocationSelectedListener) : RendererAdapter<DeliveryLocation>(DeliveryRendererBuilder(listener).getRendererBuilder()) {
    /**
     * Sets a new list of [DeliveryLocation]s to display
     */
    fun submitList(elements: List<DeliveryLocation>?) {
        // A null list clears the current items and redraws the list without computing any diff.
        if (elements == null) {
            collection.clear()
            notifyDataSetChanged()
            return
        }

        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            // Items are matched by id only.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return collection[oldItemPosition].id ==
                        elements[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Contents always count as unchanged, so a location whose name changes but keeps
                // its id is not re-rendered.
                return true
            }

            override fun getNewListSize(): Int {
                return elements.size
            }

            override fun getOldListSize(): Int {
                return collection.size
            }

        })

        result.dispatchUpdatesTo(this@DeliveryAdapter)

        // Insert all the locations from the list
        with(collection) {
            // Items are replaced only after the diff has been computed, because the callback reads
            // the current items as the old list.
            clear()
            addAll(elements)
        }
    }

    /**
     * Returns True if there are not items being displayed
     */
    fun isEmpty() = collection.isEmpty()

    /**
     * Interface to pass selected [DeliveryLocation]s back to the listener
     */
    interface OnLocationSelectedListener {
        fun onLocationSelected(location: DeliveryLocation)
    }
}
