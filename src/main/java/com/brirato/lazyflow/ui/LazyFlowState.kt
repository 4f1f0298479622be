package com.brirato.lazyflow.ui

import androidx.compose.foundation.ScrollState
import com.brirato.lazyflow.internal.FlowLayoutResult

/**
 * State holder for [LazyFlow]. Wraps [ScrollState] and exposes scroll controls.
 *
 * Access via [rememberLazyFlowState].
 */
public class LazyFlowState internal constructor(
    /** The underlying [ScrollState] that drives scrolling for this [LazyFlow]. */
    public val scrollState: ScrollState,
) {
    /** Most recent layout result used for scroll calculations. */
    internal var layoutResult: FlowLayoutResult? = null
    internal var isColumn: Boolean = false
    internal var startPadPx: Int = 0
    internal var topPadPx: Int = 0

    /**
     * Scrolls to make the item with the given [index] visible.
     *
     * [scrollOffset] is an additional offset in pixels applied after the target item's start
     * position. Positive values scroll past the item start (i.e., content moves further left/up).
     *
     * No-op if the layout hasn't been computed yet or if [index] is out of range.
     */
    public suspend fun scrollToItem(index: Int, scrollOffset: Int = 0) {
        // A null layout or an out-of-range index both fall through to the early return.
        val placement = layoutResult?.placements?.let { placements ->
            if (index !in placements.indices) return@let null
            placements[index]
        } ?: return
        // The padding added is the one on the scroll axis: start padding when scrolling along x,
        // top padding along y.
        val pad = if (isColumn) startPadPx else topPadPx
        val scrollAxisPos = if (isColumn) placement.x else placement.y
        // Example: item at 300, pad 16, scrollOffset -20 gives 296. A result below 0 is clamped to
        // 0.
        scrollState.scrollTo((scrollAxisPos + pad + scrollOffset).coerceAtLeast(0))
    }

    /**
     * Scrolls (animated) to make the item with the given [index] visible.
     *
     * No-op if the layout hasn't been computed yet or if [index] is out of range.
     */
    public suspend fun animateScrollToItem(index: Int, scrollOffset: Int = 0) {
        val placement = layoutResult?.placements?.let { placements ->
            if (index !in placements.indices) return@let null
            placements[index]
        } ?: return
        val pad = if (isColumn) startPadPx else topPadPx
        val scrollAxisPos = if (isColumn) placement.x else placement.y
        scrollState.animateScrollTo((scrollAxisPos + pad + scrollOffset).coerceAtLeast(0))
    }

    /**
     * The index of the first item in the first line that is not fully scrolled past,
     * or `-1` if there are no items.
     */
    public fun getFirstVisibleItemIndex(): Int {
        val placements = layoutResult?.placements ?: return -1
        if (placements.isEmpty()) return -1
        val scroll = scrollState.value
        val lines = layoutResult?.lines ?: return -1
        for (line in lines) {
            // A line ending exactly at the scroll value counts as scrolled past. With lines ending
            // at 100 and 200 and scroll 100, the second line's first item is returned.
            if (line.endOnScrollAxis > scroll) return line.firstItemIndex
        }
        // Scrolled beyond every line's end, the last item index is reported.
        return placements.lastIndex
    }
}
