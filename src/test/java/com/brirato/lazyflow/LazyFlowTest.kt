/*
 * Exercises LazyFlow end to end with exact pixel sizes at density 1 and reads the resulting node
 * bounds. The tests cover wrapping with gaps and padding, the Column orientation, every main-axis
 * arrangement, the cross-axis alignments and the per-line cap. They also check how each
 * FlowItemSize variant resolves against the container and cells, and that zero fixed cells are
 * refused. Several tests change snapshot state and wait for idle before reading the new layout.
 */
package com.brirato.lazyflow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import com.brirato.lazyflow.core.model.FlowCrossAxisAlignment
import com.brirato.lazyflow.core.model.FlowMainAxisArrangement
import com.brirato.lazyflow.ui.LazyFlow
import com.brirato.lazyflow.ui.LazyFlowState
import com.brirato.lazyflow.ui.rememberLazyFlowState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** Layout jobs, through [LazyFlow] as a user calls it. */
class LazyFlowTest {
    @get:Rule
    val rule = createComposeRule()

    private fun box(tag: String) = Modifier.testTag(tag)

    private fun at(tag: String) = rule.onNodeWithTag(tag).rect()

    @Test
    fun rowWrapsItemsIntoLinesWithGapsAndPadding() {
        lateinit var state: LazyFlowState
        rule.setPxContent {
            state = rememberLazyFlowState()
            LazyFlow(
                Modifier.size(100.dp), contentPadding = PaddingValues(5.dp), horizontalGap = 10.dp, verticalGap = 4.dp,
                state = state, enterFadeSpec = null, slideSpec = null,
            ) {
                item(size = FlowItemSize.Exact(DpSize(40.dp, 20.dp))) { Box(box("a")) }
                // An empty block adds no items, which the placement count of 3 confirms.
                items(0) { Box(box("none")) }
                items(2, size = { FlowItemSize.Exact(DpSize(40.dp, 20.dp)) }) { Box(box("b$it")) }
            }
        }
        // Padding 5 puts a at (5, 5). b0 follows the 10 px gap at 5 + 40 + 10 = 55 and ends at 95,
        // exactly at the padded edge.
        assertEquals(IntRect(5, 5, 45, 25), at("a"))
        assertEquals(IntRect(55, 5, 95, 25), at("b0"))
        // A third 40 px item on that line would end at 145, past 95, so b1 wraps to y = 5 + 20 + 4
        // = 29.
        assertEquals(IntRect(5, 29, 45, 49), at("b1"))
        rule.runOnIdle { assertEquals(3, state.layoutResult!!.placements.size) }
    }

    @Test
    fun columnStacksLinesSideways() {
        rule.setPxContent {
            LazyFlow(
                Modifier.size(100.dp), orientation = FlowOrientation.Column, horizontalGap = 10.dp, verticalGap = 4.dp,
                enterFadeSpec = null, slideSpec = null,
            ) {
                items(3, size = { FlowItemSize.Exact(DpSize(20.dp, 40.dp)) }) { Box(box("$it")) }
            }
        }
        // Lines run downward: item 1 starts at 40 + 4 = 44. Item 2 would end at 128, beyond 100,
        // so it starts a new column at x = 20 + 10 = 30.
        assertEquals(IntRect(0, 44, 20, 84), at("1"))
        assertEquals(IntRect(30, 0, 50, 40), at("2"))
    }

    @Test
    fun arrangementAlignmentAndMaxItemsPerLine() {
        var arrangement by mutableStateOf(FlowMainAxisArrangement.Start)
        var alignment by mutableStateOf(FlowCrossAxisAlignment.Start)
        var maxPerLine by mutableStateOf(Int.MAX_VALUE)
        rule.setPxContent {
            LazyFlow(
                Modifier.size(100.dp), mainAxisArrangement = arrangement, crossAxisAlignment = alignment,
                maxItemsPerLine = maxPerLine, enterFadeSpec = null, slideSpec = null,
            ) {
                item(size = FlowItemSize.Exact(DpSize(20.dp, 20.dp))) { Box(box("a")) }
                item(size = FlowItemSize.Exact(DpSize(20.dp, 10.dp))) { Box(box("b")) }
            }
        }
        // Two 20 px items leave 60 px. Center splits it 30 and 30. SpaceAround gives each item 30
        // with half at each edge: 15, then 15 + 20 + 30 = 65. SpaceEvenly makes three gaps of 20.
        val expected = mapOf(
            FlowMainAxisArrangement.Start to (0 to 20), FlowMainAxisArrangement.Center to (30 to 50),
            FlowMainAxisArrangement.End to (60 to 80), FlowMainAxisArrangement.SpaceBetween to (0 to 80),
            FlowMainAxisArrangement.SpaceAround to (15 to 65), FlowMainAxisArrangement.SpaceEvenly to (20 to 60),
        )
        for ((value, xs) in expected) {
            arrangement = value
            rule.waitForIdle()
            assertEquals(value.name, xs, at("a").left to at("b").left)
        }
        arrangement = FlowMainAxisArrangement.Start
        // The line is 20 px tall because of a, so the 10 px b sits at 5 when centered and at 10 at
        // the end.
        for ((value, y) in listOf(FlowCrossAxisAlignment.Center to 5, FlowCrossAxisAlignment.End to 10)) {
            alignment = value
            rule.waitForIdle()
            assertEquals(value.name, y, at("b").top)
        }
        maxPerLine = 1
        rule.waitForIdle()
        // With one item per line, b starts the second line right below a at y 20, since no
        // vertical gap is set.
        assertEquals(IntRect(0, 20, 20, 30), at("b"))
    }

    @Test
    fun itemSizesResolveAgainstTheContainerAndCells() {
        var cells: FlowCells by mutableStateOf(FlowCells.Fixed(4))
        var width by mutableStateOf(100.dp)
        rule.setPxContent {
            LazyFlow(Modifier.size(width, 100.dp), cells = cells, enterFadeSpec = null, slideSpec = null) {
                item(size = FlowItemSize.Exact(DpSize(30.dp, 10.dp))) { Box(box("exact")) }
                item(size = FlowItemSize.FillCrossAxis(12.dp)) { Box(box("fill")) }
                item(size = FlowItemSize.Fraction(0.5f, 8.dp)) { Box(box("fraction")) }
                item(size = FlowItemSize.GridCell(span = 1, maxSpan = 4, crossAxis = 6.dp)) { Box(box("grid")) }
                item(size = FlowItemSize.FromCells(span = 2)) { Box(box("cells")) }
                item(size = FlowItemSize.FromCells(span = FlowItemSize.FromCells.FULL_LINE)) { Box(box("line")) }
                item { Box(box("auto").size(33.dp, 7.dp)) }
                item { Box(box("wide").fillMaxWidth().height(7.dp)) }
            }
        }
        val sizes = listOf("exact", "fill", "fraction", "grid", "cells", "line", "auto")
        fun measured() = sizes.map { at(it).let { r -> r.width to r.height } }
        // The container is 100 with four fixed cells of 25. Fraction 0.5 gives 50, GridCell span 1
        // of 4 gives 25, FromCells span 2 gives a 50 px square, the full-line span gives a 100 px
        // square, and the unsized item takes its content's 33 x 7.
        assertEquals(
            listOf(30 to 10, 100 to 12, 50 to 8, 25 to 6, 50 to 50, 100 to 100, 33 to 7),
            measured(),
        )
        // Adaptive(30) in 100 px gives three cells of 33 px.
        cells = FlowCells.Adaptive(30.dp)
        rule.waitForIdle()
        // Span 2 of the 33 px cells gives a 66 px square.
        assertEquals(66 to 66, measured()[4])
        // An Auto item is bounded by the line's length, and measured again when that changes.
        assertEquals(100, at("wide").width)
        width = 60.dp
        rule.waitForIdle()
        assertEquals(60, at("wide").width)
    }

    @Test(expected = IllegalArgumentException::class)
    fun fixedCellsRefuseZero() {
        // Zero cells is rejected as soon as Fixed is constructed.
        FlowCells.Fixed(0)
    }
}
