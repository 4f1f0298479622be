/*
 * Opens a desktop window with a clickable label above a 400 dp tall LazyFlow, both sharing one
 * LazyFlowState. Clicking the label launches scrollToItem(42) in the composition's coroutine
 * scope. Items cycle through widths of 60, 90, 120 and 150 dp at 48 dp tall, so lines wrap
 * unevenly.
 */
package com.brirato.lazyflow.example

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.singleWindowApplication
import com.brirato.lazyflow.FlowItemSize
import com.brirato.lazyflow.ui.LazyFlow
import com.brirato.lazyflow.ui.rememberLazyFlowState
import kotlinx.coroutines.launch

/** A window with a LazyFlow of 200 numbered items and a control that jumps to item 42. */
fun main() = singleWindowApplication(title = "LazyFlow example") {
    val lazyFlowState = rememberLazyFlowState()
    val coroutineScope = rememberCoroutineScope()
    Column {
        // The padding before the background leaves an 8 dp margin outside the colored area. The
        // later padding sits inside both the background and the click area.
        BasicText(
            "Jump to 42",
            Modifier.padding(8.dp).background(Color(0xFF1565C0))
                .clickable { coroutineScope.launch { lazyFlowState.scrollToItem(42) } }.padding(8.dp),
            style = TextStyle(color = Color.White),
        )
        LazyFlow(
            modifier = Modifier.fillMaxWidth().height(400.dp),
            state = lazyFlowState,
            horizontalGap = 8.dp,
            verticalGap = 8.dp,
        ) {
            // it % 4 * 30 adds 0, 30, 60 or 90, so item 42 is 60 + 2 * 30 = 120 dp wide.
            items(200, size = { FlowItemSize.Exact(DpSize((60 + it % 4 * 30).dp, 48.dp)) }) { index ->
                BasicText("$index", Modifier.background(Color(0xFFE0E0E0)).padding(8.dp))
            }
        }
    }
}
