/*
 * Keeps a single flow layout result, keyed on the scope instance and every layout input passed to
 * getOrBuild. Each call compares its arguments with the stored copies and returns the stored
 * result without calling build when all of them match. On any difference, build runs and its
 * result, together with the new inputs, replaces the stored entry, so only the most recent layout
 * is ever held.
 */
package com.brirato.lazyflow.ui

import com.brirato.lazyflow.FlowCells
import com.brirato.lazyflow.LazyFlowScopeImpl
import com.brirato.lazyflow.core.model.FlowCrossAxisAlignment
import com.brirato.lazyflow.core.model.FlowMainAxisArrangement
import com.brirato.lazyflow.internal.FlowLayoutResult

/**
 * Caches the last flow layout result and skips recomputation when all of the
 * layout-relevant inputs are unchanged. The scope is compared by identity.
 */
internal class LayoutCache {
    /**
     * These -1, false and null starting values cannot produce a false hit on the first call,
     * because a hit also needs cachedResult to be non-null.
     */
    private var cachedTotalCount: Int = -1
    private var cachedContainerPrimary: Int = -1
    private var cachedPrimaryGap: Int = -1
    private var cachedScrollAxisGap: Int = -1
    private var cachedIsColumn: Boolean = false
    private var cachedMainAxisArrangement: FlowMainAxisArrangement? = null
    private var cachedCrossAxisAlignment: FlowCrossAxisAlignment? = null
    private var cachedMaxItemsPerLine: Int = -1
    private var cachedCells: FlowCells? = null
    private var cachedCellCount: Int = -1
    private var cachedCellMainPx: Int = -1
    private var cachedScope: LazyFlowScopeImpl? = null
    private var cachedResult: FlowLayoutResult? = null

    fun getOrBuild(
        scope: LazyFlowScopeImpl,
        totalCount: Int,
        containerPrimarySize: Int,
        primaryGap: Int,
        scrollAxisGap: Int,
        isColumn: Boolean,
        mainAxisArrangement: FlowMainAxisArrangement,
        crossAxisAlignment: FlowCrossAxisAlignment,
        maxItemsPerLine: Int,
        cells: FlowCells,
        cellCount: Int,
        cellMainPx: Int,
        build: () -> FlowLayoutResult,
    ): FlowLayoutResult {
        val cached = cachedResult
        // A recreated scope misses even when every other input is equal: totalCount 10 with a new
        // scope instance still calls build.
        if (cached != null
            && cachedScope === scope
            && cachedTotalCount == totalCount
            && cachedContainerPrimary == containerPrimarySize
            && cachedPrimaryGap == primaryGap
            && cachedScrollAxisGap == scrollAxisGap
            && cachedIsColumn == isColumn
            && cachedMainAxisArrangement == mainAxisArrangement
            && cachedCrossAxisAlignment == crossAxisAlignment
            && cachedMaxItemsPerLine == maxItemsPerLine
            && cachedCells == cells
            && cachedCellCount == cellCount
            && cachedCellMainPx == cellMainPx
        ) return cached
        // build runs before any field is written, so if it throws, the previous inputs and result
        // stay together and consistent.
        val result = build()
        cachedScope = scope
        cachedTotalCount = totalCount
        cachedContainerPrimary = containerPrimarySize
        cachedPrimaryGap = primaryGap
        cachedScrollAxisGap = scrollAxisGap
        cachedIsColumn = isColumn
        cachedMainAxisArrangement = mainAxisArrangement
        cachedCrossAxisAlignment = crossAxisAlignment
        cachedMaxItemsPerLine = maxItemsPerLine
        cachedCells = cells
        cachedCellCount = cellCount
        cachedCellMainPx = cellMainPx
        cachedResult = result
        return result
    }
}
