/*
 * Records each item or items call as a FlowInterval appended in declaration order, with startIndex
 * set to the running totalCount, so the intervals are contiguous and cover 0 until totalCount. The
 * lookup methods map a global index to its interval by binary search and call that interval's
 * lambda with the local offset. When the lambda is null, each lookup falls back to its own
 * default.
 */
package com.brirato.lazyflow

import androidx.compose.runtime.Composable

/**
 * Implementazione del DSL `LazyFlowScope`: raccoglie gli item dichiarati
 * come [FlowInterval]s.
 */
internal class LazyFlowScopeImpl : LazyFlowScope {

    /**
     * Append-only, so the list stays sorted by startIndex; intervalForIndex relies on that order.
     */
    private val _intervals = mutableListOf<FlowInterval>()
    public val intervals: List<FlowInterval> get() = _intervals

    /**
     * Sum of all interval counts, which is also the startIndex of the next interval appended.
     */
    public var totalCount: Int = 0
        private set

    override fun item(
        key: Any?,
        size: FlowItemSize,
        contentType: Any?,
        animate: Boolean,
        content: @Composable () -> Unit,
    ) {
        // Wraps one item as a one-item interval whose lambdas ignore the local index, which is
        // always 0 here. A null key or contentType stays null, so keyOf falls back to
        // PositionalKey and contentTypeOf returns null.
        _intervals.add(
            FlowInterval(
                startIndex = totalCount,
                count = 1,
                key = key?.let { k -> { _: Int -> k } },
                size = { _ -> size },
                animate = { _ -> animate },
                contentType = contentType?.let { t -> { _: Int -> t } },
                itemContent = { _ -> content() },
            ),
        )
        totalCount++
    }

    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        size: ((index: Int) -> FlowItemSize)?,
        contentType: ((index: Int) -> Any?)?,
        animate: ((index: Int) -> Boolean)?,
        itemContent: @Composable (index: Int) -> Unit,
    ) {
        // Zero or negative counts add nothing, so totalCount can never decrease.
        if (count <= 0) return
        _intervals.add(
            FlowInterval(
                startIndex = totalCount,
                count = count,
                key = key,
                size = size,
                animate = animate,
                contentType = contentType,
                itemContent = itemContent,
            ),
        )
        totalCount += count
    }

    /**
     * Trova l'intervallo che contiene [globalIndex] tramite binary search.
     * Gli intervalli sono disgiunti, contigui e ordinati per
     * [FlowInterval.startIndex] crescente (costruzione append-only).
     */
    public fun intervalForIndex(globalIndex: Int): FlowInterval {
        // Fails with IllegalArgumentException for any index outside the declared range, including
        // every index when nothing has been declared.
        require(globalIndex in 0 until totalCount) {
            "Index $globalIndex out of range [0, $totalCount)"
        }
        var lo = 0
        var hi = _intervals.lastIndex
        while (lo <= hi) {
            // Unsigned shift keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val iv = _intervals[mid]
            when {
                globalIndex < iv.startIndex -> hi = mid - 1
                // endIndex is treated as exclusive. Example: intervals covering 0 until 1 and 1
                // until 6, index 3: mid 0 gives 3 >= 1, so lo becomes 1; mid 1 contains 3 and is
                // returned.
                globalIndex >= iv.endIndex -> lo = mid + 1
                else -> return iv
            }
        }
        error("No interval contains index $globalIndex")
    }

    /**
     * Chiave dell'item globale [globalIndex]. Se l'intervallo non ha chiave
     * personalizzata, o questa restituisce null, viene restituita una
     * [PositionalKey] basata sull'indice globale: riordinare o inserire
     * elementi cambia gli indici e quindi le chiavi.
     */
    public fun keyOf(globalIndex: Int): Any {
        val iv = intervalForIndex(globalIndex)
        // The lambda gets the local index. For global index 4 in an interval starting at 1, the
        // lambda is called with 3.
        return iv.key?.invoke(globalIndex - iv.startIndex) ?: PositionalKey(globalIndex)
    }

    public fun sizeOf(globalIndex: Int): FlowItemSize {
        val iv = intervalForIndex(globalIndex)
        // Intervals without a size lambda yield Auto.
        return iv.size?.invoke(globalIndex - iv.startIndex) ?: FlowItemSize.Auto
    }

    public fun contentTypeOf(globalIndex: Int): Any? {
        val iv = intervalForIndex(globalIndex)
        // Null when the interval has no contentType lambda.
        return iv.contentType?.invoke(globalIndex - iv.startIndex)
    }

    public fun animateOf(globalIndex: Int): Boolean {
        val iv = intervalForIndex(globalIndex)
        // Items animate unless a lambda says otherwise.
        return iv.animate?.invoke(globalIndex - iv.startIndex) ?: true
    }
}
