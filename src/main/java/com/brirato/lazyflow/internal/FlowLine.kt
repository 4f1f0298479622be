package com.brirato.lazyflow.internal

/**
 * Riga/layer sull'asse di scroll: estensione della riga su quell'asse e
 * range di item che contiene.
 */
internal class FlowLine(
    val lineIndex: Int,
    val startOnScrollAxis: Int,
    val endOnScrollAxis: Int,
    val firstItemIndex: Int,
    val lastItemIndex: Int,
)
