package app.quanonex.church.common.ui.recyclerview

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page once the list is scrolled to within [visibleThreshold] rows of its end.
 * It asks once per growth of the list; resetState() starts over (e.g. after a refresh).
 */
abstract class EndlessScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val visibleThreshold: Int = 5,
) : RecyclerView.OnScrollListener() {

    private var previousTotalItemCount = 0
    private var isLoading = true

    abstract fun onLoadMore()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        // The list shrank (e.g. it was cleared): start over.
        if (totalItemCount < previousTotalItemCount) {
            previousTotalItemCount = totalItemCount
            isLoading = totalItemCount == 0
        }

        // The list grew: the page asked for has arrived.
        if (isLoading && totalItemCount > previousTotalItemCount) {
            isLoading = false
            previousTotalItemCount = totalItemCount
        }

        if (!isLoading && lastVisibleItemPosition + visibleThreshold >= totalItemCount) {
            isLoading = true
            onLoadMore()
        }
    }

    fun resetState() {
        previousTotalItemCount = 0
        isLoading = true
    }
}
