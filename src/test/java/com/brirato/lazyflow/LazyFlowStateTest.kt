/*
 * Runs a LazyFlow whose 100 px items fill the 100 px viewport width, so each item is its own 50 px
 * line. The item index then gives its offset directly. Tests check composition bounds by which
 * tags exist in the semantics tree, and drive scrolling through LazyFlowState.
 */
package com.brirato.lazyflow

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.brirato.lazyflow.ui.LazyFlow
import com.brirato.lazyflow.ui.LazyFlowState
import com.brirato.lazyflow.ui.rememberLazyFlowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** Scrolling jobs: laziness and [LazyFlowState]. One line of 100 x 50 px per item. */
class LazyFlowStateTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Held in snapshot state, so setting it later recomposes the flow with the new item count.
     */
    private var count by mutableStateOf(100)
    private lateinit var state: LazyFlowState
    private lateinit var scope: CoroutineScope

    private fun setFlow(topPadding: Int = 0) = rule.setPxContent {
        state = rememberLazyFlowState()
        scope = rememberCoroutineScope()
        LazyFlow(
            Modifier.size(100.dp), contentPadding = PaddingValues(top = topPadding.dp), state = state,
            enterFadeSpec = null, slideSpec = null,
        ) {
            items(count, size = { FlowItemSize.Exact(DpSize(100.dp, 50.dp)) }) { Box(Modifier.testTag("$it")) }
        }
    }

    /**
     * Runs the suspending scroll once idle and then waits for the new layout to settle before any
     * assertion.
     */
    private fun scroll(block: suspend LazyFlowState.() -> Unit) {
        rule.runOnIdle { runBlocking { state.block() } }
        rule.waitForIdle()
    }

    @Test
    fun composesOnlyTheViewportPlusOverscan() {
        setFlow()
        // Viewport 100 plus overscan 200: lines starting at or before 300 are composed.
        rule.onNodeWithTag("6").assertExists()
        rule.onNodeWithTag("7").assertDoesNotExist()
        rule.onNodeWithTag("50").assertDoesNotExist()
        scroll { scrollState.scrollTo(2500) }
        // Item 50 starts exactly at the new offset 2500, and item 0 now lies far above the
        // composed range.
        rule.onNodeWithTag("50").assertExists()
        rule.onNodeWithTag("0").assertDoesNotExist()
    }

    @Test
    fun scrollsToItemsAndReportsTheFirstVisible() {
        setFlow(topPadding = 10)
        scroll { scrollToItem(10, scrollOffset = 5) }
        rule.runOnIdle {
            // Top padding 10 plus 10 lines of 50 plus offset 5 gives 515. Item 10 spans 510..560,
            // so it is the first visible.
            assertEquals(515, state.scrollState.value)
            assertEquals(10, state.getFirstVisibleItemIndex())
        }
        scroll { scrollToItem(100) }
        // Index 100 is one past the last item, and the position stays at 515.
        rule.runOnIdle { assertEquals(515, state.scrollState.value) }
        scroll { scrollToItem(0, scrollOffset = -50) }
        // 10 + 0 - 50 would be -40, and the scroll value ends up at 0.
        rule.runOnIdle { assertEquals(0, state.scrollState.value) }

        // Launched in the composition's scope rather than through the scroll helper. The target is
        // 10 + 20 * 50 = 1010.
        rule.runOnIdle { scope.launch { state.animateScrollToItem(20) } }
        rule.waitForIdle()
        rule.runOnIdle { assertEquals(1010, state.scrollState.value) }

        count = 0
        rule.runOnIdle { assertEquals(-1, state.getFirstVisibleItemIndex()) }
    }
}
