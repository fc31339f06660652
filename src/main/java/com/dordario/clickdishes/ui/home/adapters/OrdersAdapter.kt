package com.dordario.clickdishes.ui.home.adapters

import android.os.CountDownTimer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.dordario.clickdishes.models.EmptyList
import com.dordario.clickdishes.models.order.BaseOrder
import com.pedrogomez.renderers.RendererAdapter
import java.util.Locale

class OrdersAdapter(locale: Locale) :
    RendererAdapter<Any>(OrderRendererBuilderFactory(locale).getRendererBuilder()) {
    /**
     * Clear the list and show an EmptyList to indicate there are no orders
     */
    private fun showEmptyList() {
        // All orders are replaced by a single EmptyList item.
        clear()
        add(EmptyList())
    }

    /**
     * The old list is Any because it may hold an EmptyList. A non-order old item never matches, so
     * it is treated as removed.
     */
    class OrderDiffCallback(
        private var oldList: List<Any>,
        private var newList: List<BaseOrder>
    ) : DiffUtil.Callback() {
        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return when (val oldItem = oldList[oldItemPosition]) {
                is BaseOrder -> oldItem.id == newList[newItemPosition].id
                else -> false
            }
        }

        /**
         * Only the status is compared, so other changes to an order do not count as a content
         * change.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]

            return when (oldItem) {
                is BaseOrder -> oldItem.status == newList[newItemPosition].status
                else -> false
            }
        }
    }

    /**
     * A Countdown Timer which only exists to perform a smooth scroll back to the top of a
     * RecyclerView after a delay.
     */
    class ScrollTimer(
        private val recyclerView: RecyclerView,
        millisInFuture: Long, countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // Nothing to do here
        }

        override fun onFinish() {
            // Nothing scrolls if the RecyclerView has no layout manager.
            recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, RecyclerView.State(), 0)
        }
    }

    /**
     * Submit an order, which will trigger the Renderer to re-bind the objects
     * @param list - The RecyclerView on which the order items are placed
     * @param elements - The order items to set to the adapter
     */
    fun submitList(list: RecyclerView, elements: List<BaseOrder>?) {
        if (elements.isNullOrEmpty()) {
            showEmptyList()
            return
        }

        // Calculate the difference between the old and the new list
        val diffResult =
            DiffUtil.calculateDiff(OrderDiffCallback(ArrayList(collection), elements))


        // The last element is treated as the most recent order.
        val nextOrder = elements.lastOrNull()
        /*
         * Conditions for which we will perform scroll-to-top function
         *
         * When:
         * 1. If the most recent order's status has changed or
         * 2. If there is a new order received, which will change the most recent order as well
         */
        val shouldScroll = when (val lastItem = collection.lastOrNull() as? BaseOrder) {
            // This also covers an empty old list or one holding only the EmptyList, so the first
            // real list always scrolls.
            null -> {
                true
            }
            else -> {
                nextOrder?.id != lastItem.id || nextOrder?.status != lastItem.status
            }
        }

        // The diff was computed from a copy of the old items, because clear empties the live
        // collection.
        clear()
        addAll(elements)
        diffResult.dispatchUpdatesTo(this)

        // Move to the very top and slightly after it has been initialized
        if (shouldScroll) {
            list.layoutManager?.smoothScrollToPosition(list, RecyclerView.State(), 0)
            // A second scroll runs after 100 ms, one tick equal to the whole duration, in case the
            // first one ran before layout had the new items.
            val scrollTimer = ScrollTimer(
                list,
                100,
                100
            )
            scrollTimer.start()
        }
    }
}
