package com.brirato.lazyflow.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Creates a [LazyFlowState] that is remembered across recompositions.
 *
 * An optional externally-created [ScrollState] may be passed in if you need to coordinate
 * scrolling with other composables sharing the same state (e.g., a [FlowRow] in the same column).
 *
 * Example:
 * ```kotlin
 * val lazyFlowState = rememberLazyFlowState()
 * val coroutineScope = rememberCoroutineScope()
 *
 * LazyFlow(
 *     modifier = Modifier.fillMaxWidth().height(400.dp),
 *     state = lazyFlowState,
 * ) { ... }
 *
 * Button(onClick = { coroutineScope.launch { lazyFlowState.scrollToItem(42) } }) {
 *     Text("Jump to 42")
 * }
 * ```
 */
@Composable
public fun rememberLazyFlowState(
    scrollState: ScrollState = rememberScrollState(),
): LazyFlowState = remember(scrollState) { LazyFlowState(scrollState) }
