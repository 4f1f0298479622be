package com.brirato.lazyflow

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * Describes how items are sized on the cross axis of a lazy flow.
 */
@Immutable
sealed interface FlowCells {

    /** No cell division on the cross axis. */
    @Immutable
    data object None : FlowCells

    /** Exactly [count] cells on the cross axis; [count] must be positive. */
    @Immutable
    data class Fixed(val count: Int) : FlowCells {
        /**
         * Enforced at construction, so every Fixed instance holds a positive count; zero or a
         * negative value throws IllegalArgumentException.
         */
        init {
            require(count > 0) { "FlowCells.Fixed count must be > 0, was $count" }
        }
    }

    /** Cells of at least [minSize] on the cross axis. */
    @Immutable
    data class Adaptive(val minSize: Dp) : FlowCells
}
