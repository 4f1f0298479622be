/*
 * Drives a LazyFlow under a clock that advances only when the test steps it. It checks that a
 * keyed reorder slides items with slideSpec, that an item for which animate returns false jumps,
 * and that an added item fades in with enterFadeSpec. Both specs are 100 ms and linear, so
 * midpoints and end states are easy to predict.
 */
package com.brirato.lazyflow

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.brirato.lazyflow.ui.LazyFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/** Keyed items slide to their new places and new items fade in. Items are 20 x 20 px, five a line. */
class LazyFlowAnimationTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun reorderedItemsSlideAndNewItemsFadeIn() {
        var keys by mutableStateOf(listOf("a", "b", "c"))
        rule.setPxContent {
            LazyFlow(
                Modifier.size(100.dp),
                enterFadeSpec = tween(100, easing = LinearEasing),
                slideSpec = tween(100, easing = LinearEasing),
            ) {
                items(
                    keys.size, key = { keys[it] }, size = { FlowItemSize.Exact(DpSize(20.dp, 20.dp)) },
                    animate = { keys[it] != "c" },
                ) { Box(Modifier.testTag(keys[it]).background(Color.Red)) }
            }
        }
        // From here, frames run only when the test advances the clock, so positions can be sampled
        // mid-animation.
        rule.mainClock.autoAdvance = false
        fun x(tag: String) = rule.onNodeWithTag(tag).rect().left

        // Reversing the keys moves a from x 0 to 40 and c from 40 to 0.
        keys = listOf("c", "b", "a")
        rule.mainClock.advanceTimeBy(50)
        assertTrue("a slides, at ${x("a")}", x("a") in 1..39)
        // animate returns false for c, so it lands at 0 at once instead of sliding.
        assertEquals(0, x("c"))
        rule.mainClock.advanceTimeBy(200)
        assertEquals(40, x("a"))

        keys = listOf("c", "b", "a", "d")
        rule.mainClock.advanceTimeByFrame()
        // d is fourth on the line and spans x 60..80, so pixel (70, 10) falls inside it and its
        // alpha shows the fade.
        fun alphaOfD() = rule.onRoot().captureToImage().toPixelMap()[70, 10].alpha
        assertTrue("d starts transparent, alpha ${alphaOfD()}", alphaOfD() < 0.5f)
        rule.mainClock.advanceTimeBy(200)
        assertEquals(1f, alphaOfD())
    }
}
