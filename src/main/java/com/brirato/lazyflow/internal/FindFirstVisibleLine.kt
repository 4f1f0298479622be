package com.brirato.lazyflow.internal

/**
 * Indice della prima riga visibile.
 * Una riga è visibile quando il suo [FlowLine.endOnScrollAxis] >= [scrollAxisMin].
 * Restituisce [lines].size se la lista è vuota o nessuna riga è visibile.
 * Preconditione: [lines] ordinata per startOnScrollAxis crescente.
 */
internal fun findFirstVisibleLine(lines: List<FlowLine>, scrollAxisMin: Int): Int {
    // 0 equals lines.size for an empty list.
    if (lines.isEmpty()) return 0
    var lo = 0
    var hi = lines.lastIndex
    var result = lines.size
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        // Lower bound: the first match is recorded, then the search continues left for an earlier
        // one.
        if (lines[mid].endOnScrollAxis >= scrollAxisMin) {
            result = mid
            hi = mid - 1
        } else {
            lo = mid + 1
        }
    }
    return result
}

/**
 * Indice dell'ultima riga visibile.
 * Una riga è visibile quando il suo [FlowLine.startOnScrollAxis] <= [scrollAxisMax].
 * Restituisce -1 se la lista è vuota o nessuna riga è visibile.
 * Preconditione: [lines] ordinata per startOnScrollAxis crescente.
 */
internal fun findLastVisibleLine(lines: List<FlowLine>, scrollAxisMax: Int): Int {
    if (lines.isEmpty()) return -1
    var lo = 0
    var hi = lines.lastIndex
    var result = -1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        // Upper bound: the last line starting at or before scrollAxisMax. The search continues
        // right.
        if (lines[mid].startOnScrollAxis <= scrollAxisMax) {
            result = mid
            lo = mid + 1
        } else {
            hi = mid - 1
        }
    }
    return result
}
