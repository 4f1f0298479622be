package com.brirato.lazyflow

import androidx.compose.runtime.Composable

/**
 * Stored description of one slice of items, covering indices from [startIndex]
 * (inclusive) to [endIndex] (exclusive).
 */
class FlowInterval(
    val startIndex: Int,
    val count: Int,
    val key: ((Int) -> Any)?,
    val size: ((Int) -> FlowItemSize)?,
    val animate: ((Int) -> Boolean)?,
    val contentType: ((Int) -> Any?)?,
    val itemContent: @Composable (Int) -> Unit,
) {
    /**
     * Exclusive end, recomputed on each read: startIndex 10 with count 5 gives 15, covering
     * indices 10 through 14.
     */
    val endIndex: Int get() = startIndex + count
}
