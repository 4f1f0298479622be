package com.brirato.lazyflow

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.round

/** Sets [content] with a density of 1, so dp and px are the same in every assertion. */
fun ComposeContentTestRule.setPxContent(content: @Composable () -> Unit) =
    setContent { CompositionLocalProvider(LocalDensity provides Density(1f), content = content) }

/** The node's bounds in root pixels. */
fun SemanticsNodeInteraction.rect(): IntRect = fetchSemanticsNode().let {
    IntRect(it.positionInRoot.round(), it.size)
}
