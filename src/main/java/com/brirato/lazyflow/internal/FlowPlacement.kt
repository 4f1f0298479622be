package com.brirato.lazyflow.internal

/** Position and size of one item in content coordinates, and the line that holds it. */
internal class FlowPlacement(
    val index: Int,
    val key: Any,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val lineIndex: Int,
)
