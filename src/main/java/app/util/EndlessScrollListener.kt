package app.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener(private val visibleThreshold : Int) : RecyclerView.OnScrollListener() {

    private var previousTotal = 0 // The total number of items in the dataset after the last load
    /**
     * Because this starts true, no load fires until finishLoading or reset is called.
     */
    private var loading = true // True if we are still waiting for the last set of data to load.

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = recyclerView.childCount
        val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

        // we're already loading or completed the load, so we don't need to trigger the load again
        if (loading || previousTotal - visibleItemCount > firstVisibleItem + visibleThreshold)
            return

        loading = true

        onLoadMore()
    }

    abstract fun onLoadMore()

    fun reset() {
        previousTotal = 0
        loading = false
    }

    /**
     * Pass the item count after the load. This re-arms the next trigger.
     */
    fun finishLoading(previousTotal: Int) {
        this.previousTotal = previousTotal
        loading = false
    }
}
