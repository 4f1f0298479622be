package com.brirato.lazyflow

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/**
 * Declarative size description for a flow item.
 */
@Immutable
sealed interface FlowItemSize {

    /** Natural size of the composable. */
    data object Auto : FlowItemSize

    /** Fixed size in both axes. */
    @Immutable
    data class Exact(val size: DpSize) : FlowItemSize

    /** Fills the cross axis, using [crossAxis] as the cross-axis size hint. */
    @Immutable
    data class FillCrossAxis(val crossAxis: Dp) : FlowItemSize

    /** Allocate a fraction of the main-axis size. */
    @Immutable
    data class Fraction(
        val mainAxisFraction: Float,
        val crossAxis: Dp,
        val minMainAxis: Dp = Dp.Unspecified,
    ) : FlowItemSize

    /**
     * Grid-style cell spanning [span] of [maxSpan] cells.
     */
    @Immutable
    data class GridCell(
        val span: Int = 1,
        val maxSpan: Int,
        val crossAxis: Dp,
        val minMainAxis: Dp = Dp.Unspecified,
    ) : FlowItemSize

    /**
     * Slot size resolved against the container's [FlowCells]; [FULL_LINE] spans the whole line.
     */
    @Immutable
    data class FromCells(
        val span: Int = 1,
        val aspectRatio: Float = 1f,
        val crossAxis: Dp = Dp.Unspecified,
        val minMainAxis: Dp = Dp.Unspecified,
    ) : FlowItemSize {
        companion object {
            /**
             * Marker value for span, written as FromCells(span = FULL_LINE). It equals
             * Int.MAX_VALUE, so adding any positive number to it overflows Int. Code that sums or
             * offsets spans should compare against this constant before doing arithmetic with it.
             */
            const val FULL_LINE = Int.MAX_VALUE
        }
    }
}
