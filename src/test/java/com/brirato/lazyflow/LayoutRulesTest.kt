/*
 * Checks the pure layout helpers without any composition. It covers how the item scope maps global
 * indices to intervals and keys, how the two searches bound the visible lines, where
 * buildFlowPlacements breaks lines, and when LayoutCache rebuilds. Inputs are small and hand-made,
 * so every expected number can be worked out by hand.
 */
package com.brirato.lazyflow

import com.brirato.lazyflow.core.model.FlowCrossAxisAlignment
import com.brirato.lazyflow.core.model.FlowMainAxisArrangement
import com.brirato.lazyflow.internal.FlowLayoutResult
import com.brirato.lazyflow.internal.FlowLine
import com.brirato.lazyflow.internal.buildFlowPlacements
import com.brirato.lazyflow.internal.findFirstVisibleLine
import com.brirato.lazyflow.internal.findLastVisibleLine
import com.brirato.lazyflow.internal.packSize
import com.brirato.lazyflow.ui.LayoutCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that the layout jobs rest on. */
class LayoutRulesTest {
    @Test
    fun scopeFindsIntervalsAndKeysAcrossSeveralBlocks() {
        val localIndices = mutableListOf<Int>()
        val scope = LazyFlowScopeImpl().apply {
            item(key = "head") {}
            // The key lambda records each local index it is asked for, so the test can see which
            // keys were resolved and with what index.
            items(3, key = { localIndices += it; "k$it" }) {}
            item {}
            items(2) {}
        }
        assertEquals(7, scope.totalCount)
        assertEquals(4, scope.intervalForIndex(4).startIndex)
        assertEquals(5, scope.intervalForIndex(6).startIndex)
        // Index 3 lies in the block that starts at 1, so its lambda gets local index 2 and yields
        // "k2". Items without a key lambda fall back to PositionalKey of their global index.
        assertEquals(listOf("head", "k0", "k2", PositionalKey(4), PositionalKey(6)), listOf(0, 1, 3, 4, 6).map(scope::keyOf))
        // Only indices 1 and 3 asked for a key, so the lambda ran just for local 0 and 2.
        assertEquals(listOf(0, 2), localIndices)
        // Index 7 equals totalCount, one past the last item, and is refused just like a negative
        // index.
        assertThrows(IllegalArgumentException::class.java) { scope.intervalForIndex(7) }
        assertThrows(IllegalArgumentException::class.java) { scope.keyOf(-1) }
    }

    @Test
    fun visibleLineSearchAtItsEdges() {
        // The three lines span 0..50, 60..110 and 120..170 on the scroll axis.
        val lines = listOf(FlowLine(0, 0, 50, 0, 0), FlowLine(1, 60, 110, 1, 1), FlowLine(2, 120, 170, 2, 2))
        assertEquals(0, findFirstVisibleLine(emptyList(), 0))
        assertEquals(-1, findLastVisibleLine(emptyList(), 0))
        // A line ending exactly at the window start, or starting exactly at its end, is visible.
        assertEquals(1, findFirstVisibleLine(lines, 110))
        assertEquals(2, findFirstVisibleLine(lines, 111))
        // Past every line, the first search returns lines.size (3), which again leaves first above
        // last.
        assertEquals(3, findFirstVisibleLine(lines, 171))
        assertEquals(1, findLastVisibleLine(lines, 60))
        assertEquals(0, findLastVisibleLine(lines, 59))
        assertEquals(-1, findLastVisibleLine(lines, -1))
    }

    private fun build(widths: List<Int>, arrangement: FlowMainAxisArrangement = FlowMainAxisArrangement.Start) =
        buildFlowPlacements(
            widths.size, 100, 0, 0, false, arrangement, FlowCrossAxisAlignment.Start, 0,
            keyOf = { it }, resolveSizePx = { packSize(widths[it], 10) },
        )

    @Test
    fun lineBreaksAllowOnePixelOfOverrunAndGiveAnOversizedItemItsOwnLine() {
        // Lines are 100 px long here. 50 + 51 = 101 stays on one line, while 50 + 52 = 102 wraps.
        assertEquals(listOf(0, 0), build(listOf(50, 51)).placements.map { it.lineIndex })
        assertEquals(listOf(0, 1), build(listOf(50, 52)).placements.map { it.lineIndex })
        val oversized = build(listOf(30, 150, 30), FlowMainAxisArrangement.End)
        assertEquals(listOf(0, 1, 2), oversized.placements.map { it.lineIndex })
        // With End, each 30 px item shifts to 100 - 30 = 70. The 150 px item overflows its own
        // line and stays at 0.
        assertEquals(listOf(70, 0, 70), oversized.placements.map { it.x })
        assertEquals(30, oversized.contentSizeOnScrollAxis)
    }

    @Test
    fun layoutCacheReusesItsResultUntilAnInputChanges() {
        val cache = LayoutCache()
        val scope = LazyFlowScopeImpl()
        var builds = 0
        fun get(gap: Int, cells: FlowCells) = cache.getOrBuild(
            scope, 0, 100, gap, 0, false, FlowMainAxisArrangement.Start, FlowCrossAxisAlignment.Start, 0,
            cells, 1, 100, build = { builds++; FlowLayoutResult(emptyList(), emptyList(), 0) },
        )
        val first = get(0, FlowCells.Fixed(2))
        // A fresh but equal Fixed(2) still hits the cache, so cells are compared by value.
        assertSame(first, get(0, FlowCells.Fixed(2)))
        assertEquals(1, builds)
        get(1, FlowCells.Fixed(2))
        get(1, FlowCells.Fixed(3))
        // Changing the gap, and then only the cells, forces one rebuild each.
        assertEquals(3, builds)
    }
}
