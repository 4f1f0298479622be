package com.brirato.lazyflow.internal

/** Risultato del walker: placements in ordine di indice + linee distinte. */
internal class FlowLayoutResult(
    val placements: List<FlowPlacement>,
    val lines: List<FlowLine>,
    val contentSizeOnScrollAxis: Int,
)
