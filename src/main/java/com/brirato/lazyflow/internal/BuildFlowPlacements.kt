/*
 * Walks indices in order, resolving each packed size. An item joins the current line unless it
 * would overflow the container's main extent by more than the tolerance, or the line already holds
 * maxItemsPerLine items. Placements are first stored start-aligned. flushLine then rewrites the
 * finished line's placements for arrangement and alignment, appends a FlowLine, and advances the
 * scroll-axis cursor. isColumn swaps which of x/y and width/height is the main axis.
 */
package com.brirato.lazyflow.internal

import com.brirato.lazyflow.core.model.FlowCrossAxisAlignment
import com.brirato.lazyflow.core.model.FlowMainAxisArrangement

/**
 * Esegue il layout walker e costruisce i [FlowPlacement] e le [FlowLine]
 * con a capo greedy; le chiavi degli item sono ottenute tramite [keyOf].
 */
internal fun buildFlowPlacements(
    totalCount: Int,
    containerPrimarySize: Int,
    primaryGap: Int,
    scrollAxisGap: Int,
    isColumn: Boolean,
    mainAxisArrangement: FlowMainAxisArrangement,
    crossAxisAlignment: FlowCrossAxisAlignment,
    maxItemsPerLine: Int,
    keyOf: (Int) -> Any,
    resolveSizePx: (globalIndex: Int) -> Long,
): FlowLayoutResult {
    // With no items or no usable main extent, the result is empty with zero content size.
    if (totalCount == 0 || containerPrimarySize <= 0) {
        return FlowLayoutResult(emptyList(), emptyList(), 0)
    }

    val placements = ArrayList<FlowPlacement>(totalCount)
    val lines = ArrayList<FlowLine>()

    // crossCursor is the current line's scroll-axis offset, lineStartIdx its first placement
    // index, and lineMaxCross its largest cross size.
    var crossCursor = 0
    var mainUsed = 0
    var lineItemCount = 0
    var lineStartIdx = 0
    var lineMaxCross = 0

    fun flushLine() {
        if (lineItemCount == 0) return
        // A single oversized item or the tolerance can overrun the container. Clamping to 0
        // prevents arrangements from shifting items backwards.
        val mainLeftover = (containerPrimarySize - mainUsed).coerceAtLeast(0)

        var mainFixed = 0
        var mainExtra = 0f
        when (mainAxisArrangement) {
            FlowMainAxisArrangement.Start -> {}
            FlowMainAxisArrangement.Center -> mainFixed = mainLeftover / 2
            FlowMainAxisArrangement.End -> mainFixed = mainLeftover
            // With one item, SpaceBetween leaves it at the start.
            FlowMainAxisArrangement.SpaceBetween ->
                if (lineItemCount > 1) mainExtra = mainLeftover.toFloat() / (lineItemCount - 1)
            // Example: leftover 60 with 3 items gives extra 20 and fixed 10, so the offsets are
            // 10, 30 and 50.
            FlowMainAxisArrangement.SpaceAround -> {
                mainExtra = mainLeftover.toFloat() / lineItemCount
                mainFixed = (mainExtra / 2f).toInt()
            }
            // Example: leftover 60 with 3 items gives extra 15, so the offsets are 15, 30 and 45.
            FlowMainAxisArrangement.SpaceEvenly -> {
                mainExtra = mainLeftover.toFloat() / (lineItemCount + 1)
                mainFixed = mainExtra.toInt()
            }
        }

        var itemOnLine = 0
        for (i in lineStartIdx until lineStartIdx + lineItemCount) {
            val p = placements[i]

            val itemCrossSize = if (isColumn) p.width else p.height

            // Never negative, since lineMaxCross is the line's maximum cross size.
            val crossLeftover = lineMaxCross - itemCrossSize
            val crossOffset = when (crossAxisAlignment) {
                FlowCrossAxisAlignment.Start -> 0
                FlowCrossAxisAlignment.Center -> crossLeftover / 2
                FlowCrossAxisAlignment.End -> crossLeftover
            }

            // Multiplies the float before truncating, so rounding error does not accumulate item
            // by item.
            val finalMainOffset = mainFixed + (itemOnLine * mainExtra).toInt()
            val finalX = if (isColumn) p.x + crossOffset else p.x + finalMainOffset
            val finalY = if (isColumn) p.y + finalMainOffset else p.y + crossOffset
            placements[i] = FlowPlacement(p.index, p.key, finalX, finalY, p.width, p.height, p.lineIndex)

            itemOnLine++
        }

        lines.add(
            FlowLine(
                lineIndex = lines.size,
                startOnScrollAxis = crossCursor,
                endOnScrollAxis = crossCursor + lineMaxCross,
                firstItemIndex = lineStartIdx,
                lastItemIndex = lineStartIdx + lineItemCount - 1,
            ),
        )

        // The next line starts after this line's extent plus the gap.
        crossCursor += lineMaxCross + scrollAxisGap
        // placements.size equals the index of the next item to be placed.
        lineStartIdx = placements.size
        lineItemCount = 0
        mainUsed = 0
        lineMaxCross = 0
    }

    for (idx in 0 until totalCount) {
        val packed = resolveSizePx(idx)
        // Sizes are clamped to at least 1 px.
        val wPx = unpackWidth(packed).coerceAtLeast(1)
        val hPx = unpackHeight(packed).coerceAtLeast(1)

        val itemMainSize = if (isColumn) hPx else wPx
        val itemCrossSize = if (isColumn) wPx else hPx

        val needed = if (lineItemCount == 0) itemMainSize
        else mainUsed + primaryGap + itemMainSize

        // Breaks only on a non-empty line, so an oversized item still gets its own line. Example:
        // container 100, gap 8, mainUsed 92: a 1 px item needs 101 and stays, while a 2 px item
        // needs 102 and wraps.
        if (lineItemCount > 0 && (needed - containerPrimarySize > LINE_BREAK_TOLERANCE_PX ||
                (maxItemsPerLine > 0 && lineItemCount >= maxItemsPerLine))
        ) {
            flushLine()
        }

        // Computed after any flush, so an item starting a new line sits at 0.
        val mainOffset = if (lineItemCount == 0) 0 else mainUsed + primaryGap
        val xPx = if (isColumn) crossCursor else mainOffset
        val yPx = if (isColumn) mainOffset else crossCursor

        // The line is appended only at flush, so lines.size is the index of the line this item
        // joins.
        placements.add(FlowPlacement(idx, keyOf(idx), xPx, yPx, wPx, hPx, lines.size))

        mainUsed = mainOffset + itemMainSize
        if (itemCrossSize > lineMaxCross) lineMaxCross = itemCrossSize
        lineItemCount++
    }

    flushLine()

    // Uses the last line's end, so no trailing gap is counted.
    val contentPx = if (lines.isEmpty()) 0 else lines.last().endOnScrollAxis
    return FlowLayoutResult(placements, lines, contentPx)
}

/**
 * Tolleranza in pixel per decidere se un nuovo item "sfora" il bordo del
 * contenitore e deve andare a capo.
 */
private const val LINE_BREAK_TOLERANCE_PX = 1

/**
 * Width occupies the high 32 bits; masking keeps a negative height from setting them.
 */
internal fun packSize(width: Int, height: Int): Long =
    (width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL)

/**
 * ushr recovers the high bits, while toInt keeps the low 32 bits as the height.
 */
internal fun unpackWidth(packed: Long): Int = (packed ushr 32).toInt()
internal fun unpackHeight(packed: Long): Int = packed.toInt()
