/*
 * Lays out a scrollable flow of keyed items and composes only those whose lines fall inside the
 * scrolled viewport plus an overscan margin. Each measure pass works out padding, gaps and cell
 * sizes for each axis, resolves every item's size through resolveSizePx, and gets line placements
 * from LayoutCache, which builds them with buildFlowPlacements. The visible slice of those
 * placements is then subcomposed, measured and placed. A per-key ItemAnimState drives enter fades
 * and slides between positions. The maps for animation state and Auto sizes survive recomposition
 * through remember and are pruned inside the measure pass.
 */
package com.brirato.lazyflow.ui

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.brirato.lazyflow.FlowCells
import com.brirato.lazyflow.FlowItemSize
import com.brirato.lazyflow.FlowOrientation
import com.brirato.lazyflow.LazyFlowScope
import com.brirato.lazyflow.LazyFlowScopeImpl
import com.brirato.lazyflow.core.model.FlowCrossAxisAlignment
import com.brirato.lazyflow.core.model.FlowMainAxisArrangement
import com.brirato.lazyflow.internal.ItemAnimState
import com.brirato.lazyflow.internal.FlowPlacement
import com.brirato.lazyflow.internal.buildFlowPlacements
import com.brirato.lazyflow.internal.findFirstVisibleLine
import com.brirato.lazyflow.internal.findLastVisibleLine
import com.brirato.lazyflow.internal.packSize
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.HashSet

/**
 * "Primary" or arrangement axis below means width for Row and height for Column, and the scroll
 * axis is the other one. The content block runs on every composition into a fresh
 * LazyFlowScopeImpl. Because the measure lambda is keyed on that scope, it is rebuilt whenever
 * LazyFlow recomposes.
 */
@Composable
fun LazyFlow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    cells: FlowCells = FlowCells.None,
    orientation: FlowOrientation = FlowOrientation.Row,
    mainAxisArrangement: FlowMainAxisArrangement = FlowMainAxisArrangement.Start,
    crossAxisAlignment: FlowCrossAxisAlignment = FlowCrossAxisAlignment.Start,
    maxItemsPerLine: Int = Int.MAX_VALUE,
    horizontalGap: Dp = 0.dp,
    verticalGap: Dp = 0.dp,
    state: LazyFlowState = rememberLazyFlowState(),
    overscanPx: Int = 200,
    enterFadeSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
    slideSpec: FiniteAnimationSpec<Offset>? = spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = Offset(0.5f, 0.5f)),
    content: LazyFlowScope.() -> Unit,
) {
    // ── 스크롤 축 여부 ──────────────────────────────────────────
    val isColumn = orientation == FlowOrientation.Column

    val density = LocalDensity.current
    // Fade and slide animations are launched in this scope rather than in the measure pass, so
    // they keep running across passes and are cancelled when LazyFlow leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // 아이템 애니메이션 상태 유지 맵
    val itemStates = remember { HashMap<Any, ItemAnimState>() }
    // key 단위 사전 계측(Auto 사이즈)의 크기 캐시.
    val measuredSizeCache = remember { HashMap<Any, Long>() }
    // The orientation and arrangement-axis size that the cached Auto sizes were measured under.
    val measuredSizeLimit = remember { arrayOfNulls<Any>(1) }
    // 측정 파라미터별 레이아웃 결과 캐시
    val layoutCache = remember { LayoutCache() }
    // 매 컴포지션마다 스코프 블록을 실행해 아이템 구간을 수집한다.
    val scope = LazyFlowScopeImpl().also { it.content() }

    // An unbounded parent dimension becomes 0 here. After padding is subtracted,
    // containerPrimarySize can then be zero or negative, and viewportSize falls back to 0, so the
    // window covers only the overscan margin.
    BoxWithConstraints(modifier) {
        // 부모가 유한 제약을 제공할 때만 정렬용 컨테이너 크기를 사용한다.
        val availableWidthPx = if (constraints.hasBoundedWidth) constraints.maxWidth else 0
        val availableHeightPx = if (constraints.hasBoundedHeight) constraints.maxHeight else 0

        // Column 배치는 가로, Row 배치는 세로로 스크롤한다.
        val scrollModifier =
            if (isColumn) Modifier.horizontalScroll(state.scrollState) else Modifier.verticalScroll(state.scrollState)

        val layoutDirection = LocalLayoutDirection.current

        // This lambda is the SubcomposeLayout measure policy and is recreated when any listed key
        // changes. Every value it reads from the enclosing composition is therefore listed as a
        // key, so a stale value is never captured.
        val measure = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(
            contentPadding, layoutDirection, isColumn, horizontalGap, verticalGap,
            availableHeightPx, availableWidthPx, cells, density, scope, itemStates, measuredSizeCache,
            layoutCache, mainAxisArrangement, crossAxisAlignment, maxItemsPerLine, state, overscanPx,
            enterFadeSpec, coroutineScope, slideSpec
        ) {
            { outerConstraints: Constraints ->
                val startPad = contentPadding.calculateStartPadding(layoutDirection).roundToPx()
                val topPad = contentPadding.calculateTopPadding().roundToPx()
                val endPad = contentPadding.calculateEndPadding(layoutDirection).roundToPx()
                val bottomPad = contentPadding.calculateBottomPadding().roundToPx()

                // 스크롤 축 / 교차 축 패딩 구분
                val primaryPad = if (isColumn) topPad + bottomPad else startPad + endPad
                // Example: Row with start/end padding of 16 and top/bottom padding of 8 gives
                // primaryPad 32 (horizontal) and scrollPad 16 (vertical). Column swaps these.
                val scrollPad = if (isColumn) startPad + endPad else topPad + bottomPad

                val hGapPx = horizontalGap.roundToPx()
                val vGapPx = verticalGap.roundToPx()

                // 스크롤 축 갭 / 교차 축 갭
                val primaryGap = if (isColumn) vGapPx else hGapPx
                // primaryGap separates items within a line, and scrollAxisGap separates lines
                // along the scroll axis.
                val scrollAxisGap = if (isColumn) hGapPx else vGapPx

                // This is the arrangement-axis space left for items. Example: a width of 1000 with
                // padding 32 leaves 968. It is negative when the axis is unbounded but padded.
                val containerPrimarySize = (if (isColumn) availableHeightPx else availableWidthPx) - primaryPad

                val cellCount: Int
                val cellMainPx: Int
                // cellCount and cellMainPx only feed FromCells sizing. With None, the whole
                // container counts as a single cell.
                when (cells) {
                    FlowCells.None -> {
                        cellCount = 1
                        cellMainPx = containerPrimarySize.coerceAtLeast(0)
                    }

                    is FlowCells.Fixed -> {
                        cellCount = cells.count
                        val totalGapsPx = (cellCount - 1) * primaryGap
                        // Example: count 3, container 1000, gap 10 leaves (1000 - 20) / 3 = 326 px
                        // per cell, with integer division dropping the remainder.
                        cellMainPx = ((containerPrimarySize - totalGapsPx).coerceAtLeast(0)) / cellCount
                    }

                    is FlowCells.Adaptive -> {
                        val minPx = density.run { cells.minSize.roundToPx() }.coerceAtLeast(1)
                        // Example: container 1000, gap 8, minSize 100 gives 1008 / 108 = 9 cells.
                        // Subtracting 64 px of gaps gives 936 / 9 = 104 px each. Cells grow past
                        // minSize to use up the space, and there is at least one cell.
                        cellCount =
                            if (minPx + primaryGap > 0) ((containerPrimarySize + primaryGap) / (minPx + primaryGap)).coerceAtLeast(1) else 1
                        val totalGapsPx = (cellCount - 1) * primaryGap
                        cellMainPx = ((containerPrimarySize - totalGapsPx).coerceAtLeast(0)) / cellCount
                    }
                }

                // Auto sizes measured under another orientation or arrangement-axis size are stale.
                val autoLimit = isColumn to containerPrimarySize
                // The pair is compared by value. Any change in orientation or available size drops
                // every cached Auto size, because those items were measured against the old
                // maximum.
                if (measuredSizeLimit[0] != autoLimit) {
                    measuredSizeCache.clear()
                    measuredSizeLimit[0] = autoLimit
                }

                val totalCount = scope.totalCount
                // key→애니메이션 상태 GC: 아이템이 없으면 모두 비우고,
                // 상태 수가 totalCount * 2 + 32를 넘으면 현재 유효한 key만 남긴다.
                if (totalCount == 0) {
                    if (itemStates.isNotEmpty() || measuredSizeCache.isNotEmpty()) {
                        itemStates.clear()
                        measuredSizeCache.clear()
                    }
                } else if (itemStates.size > totalCount * 2 + 32) {
                    val validKeys = HashSet<Any>(totalCount)
                    for (i in 0 until totalCount) validKeys.add(scope.keyOf(i))
                    itemStates.keys.retainAll(validKeys)
                    measuredSizeCache.keys.retainAll(validKeys)
                }

                // Placeable 캐시: 크기 계산 중 사전 계측한 Placeable을 배치 단계에서 재사용
                var premeasuredPlaceables: HashMap<Any, Placeable>? = null

                // Returns an item's packSize result in px for its index. Exact ignores cells and
                // the container. The other kinds derive the arrangement-axis size from the
                // container and take the cross size from the item's own values.
                val resolveSizePx: (Int) -> Long = { index ->
                    when (val size = scope.sizeOf(index)) {
                        is FlowItemSize.Exact -> {
                            val w = density.run { size.size.width.roundToPx() }
                            val h = density.run { size.size.height.roundToPx() }
                            packSize(w, h)
                        }

                        is FlowItemSize.FromCells -> {
                            // Clamping makes a span of 0 count as one cell and makes an oversized
                            // span fill the whole line.
                            val effSpan = size.span.coerceIn(1, cellCount)

                            // 스크롤 축: 셀 경계 기준 (span칸의 너비 + 사이 갭)
                            var mainAxisPx =
                                if (effSpan >= cellCount) containerPrimarySize
                                else effSpan * cellMainPx + (effSpan - 1) * primaryGap

                            // minMainAxisSize: cell 계산 결과가 최소 크기보다 작으면 보정
                            if (size.minMainAxis.isSpecified) {
                                val minPx = density.run { size.minMainAxis.roundToPx() }
                                if (mainAxisPx < minPx) mainAxisPx = minPx
                            }

                            // 교차 축: NaN이면 비율 기반, 아니면 명시값 사용
                            val crossPx = if (size.crossAxis.isSpecified) {
                                density.run { size.crossAxis.roundToPx() }
                            } else {
                                (mainAxisPx * size.aspectRatio).toInt().coerceAtLeast(1)
                            }

                            if (isColumn) packSize(crossPx, mainAxisPx)
                            else packSize(mainAxisPx, crossPx)
                        }

                        is FlowItemSize.GridCell -> {
                            // 교차 축: 명시 고정
                            val crossPx = density.run { size.crossAxis.roundToPx() }
                            // 스크롤 축: 필드 기반 계산
                            val totalGapsPx = (size.maxSpan - 1) * primaryGap
                            val availableMainPx =
                                (containerPrimarySize - totalGapsPx).coerceAtLeast(0)
                            // Example: container 1000, gap 10, maxSpan 4 leaves 970 px, and span 2
                            // gives 970 * 2 / 4 = 485. Unlike FromCells, the gaps inside the span
                            // are not added back.
                            var mainAxisPx = availableMainPx * size.span / size.maxSpan

                            if (size.minMainAxis.isSpecified) {
                                val minPx = density.run { size.minMainAxis.roundToPx() }
                                if (mainAxisPx < minPx) mainAxisPx = minPx
                            }
                            if (isColumn) packSize(crossPx, mainAxisPx)
                            else packSize(mainAxisPx, crossPx)
                        }

                        is FlowItemSize.Fraction -> {
                            val crossPx = density.run { size.crossAxis.roundToPx() }
                            // Example: a fraction of 0.5 of 968 gives 484. toInt truncates, so a
                            // fraction of 1 can round down only by float error.
                            var mainAxisPx = (containerPrimarySize * size.mainAxisFraction).toInt()
                            // minMainAxisSize 적용 (NaN이 아닐 때)
                            if (size.minMainAxis.isSpecified) {
                                val minPx = density.run { size.minMainAxis.roundToPx() }
                                if (mainAxisPx < minPx) mainAxisPx = minPx
                            }
                            if (isColumn) packSize(crossPx, mainAxisPx)
                            else packSize(mainAxisPx, crossPx)
                        }

                        is FlowItemSize.FillCrossAxis ->
                            if (isColumn) packSize(
                                density.run { size.crossAxis.roundToPx() }, containerPrimarySize
                            )
                            else packSize(
                                containerPrimarySize, density.run { size.crossAxis.roundToPx() })

                        FlowItemSize.Auto -> {
                            // 동적 아이템은 스크롤 축 크기를 알 수 없으므로 사전 계측 후 캐시한다.
                            // key 기준으로 캐시하여 정렬이 바뀌어도 불필요한 재계측을 방지한다.
                            // 스크롤 축 제약은 무한대, 교차 축 제약은 컨테이너 크기로 제한한다.
                            val key = scope.keyOf(index)
                            // An Auto item is measured once per key. Its size stays cached until
                            // the key is pruned below, the list becomes empty or the orientation or
                            // container size changes, so later changes to its content do not change
                            // its slot size.
                            measuredSizeCache.getOrPut(key) {
                                // With no bounded container size, the item is measured with an
                                // unbounded main-axis limit as well.
                                val mainAxisMax = if (containerPrimarySize > 0) {
                                    containerPrimarySize
                                } else {
                                    Constraints.Infinity
                                }
                                val itemConstraints = if (isColumn) {
                                    Constraints(minWidth = 0, maxWidth = Constraints.Infinity, minHeight = 0, maxHeight = mainAxisMax)
                                } else {
                                    Constraints(minWidth = 0, maxWidth = mainAxisMax, minHeight = 0, maxHeight = Constraints.Infinity)
                                }
                                val interval = scope.intervalForIndex(index)
                                val localIndex = index - interval.startIndex
                                // ItemSlot(key) is the slot id, so an item keeps its composition
                                // when its index changes. first() throws if the item content emits
                                // no layout.
                                val measurable = subcompose(ItemSlot(key)) {
                                    interval.itemContent(localIndex)
                                }.first()
                                val placeable = measurable.measure(itemConstraints)
                                // The placement loop reuses this Placeable, so the item is not
                                // composed and measured a second time in this pass. It keeps its
                                // natural measured size instead of a fixed slot size.
                                if (premeasuredPlaceables == null) premeasuredPlaceables = HashMap()
                                premeasuredPlaceables!![key] = placeable
                                packSize(placeable.width, placeable.height)
                            }
                        }
                    }
                }

                // 레이아웃 캐시: 측정 파라미터와 스코프가 변하지 않으면 런 빌드 + O(n) 재배치를 건너뜀.
                // Results are reused only while the same scope instance is in use. A new scope is
                // built on every composition, so only re-measures within one composition, such as
                // scroll, hit this cache. resolveSizePx is not part of the key, so Auto sizes are
                // read once per rebuild.
                val layoutResult = layoutCache.getOrBuild(
                    scope,
                    totalCount,
                    containerPrimarySize,
                    primaryGap,
                    scrollAxisGap,
                    isColumn,
                    mainAxisArrangement,
                    crossAxisAlignment,
                    maxItemsPerLine,
                    cells,
                    cellCount,
                    cellMainPx,
                    build = {
                        buildFlowPlacements(
                            totalCount,
                            containerPrimarySize,
                            primaryGap,
                            scrollAxisGap,
                            isColumn,
                            mainAxisArrangement,
                            crossAxisAlignment,
                            maxItemsPerLine,
                            scope::keyOf,
                            resolveSizePx,
                        )
                    },
                )

                // ── visible window → 조립 범위 + 정렬 오프셋 상태 갱신 ──────────
                state.layoutResult = layoutResult
                // These fields are written on every measure, so code that reads state sees the
                // placements and padding from the latest pass.
                state.isColumn = isColumn
                state.startPadPx = startPad
                state.topPadPx = topPad

                // visible window 계산: scrollState.value ± overscan 범위
                val scrollOffset = state.scrollState.value
                val viewportSize =
                    if (isColumn) availableWidthPx.coerceAtLeast(0) else availableHeightPx.coerceAtLeast(0)
                // Example: a scroll of 1000, a viewport of 800 and an overscan of 200 give a
                // window from 800 to 2000 px on the scroll axis.
                val windowStart = scrollOffset - overscanPx
                val windowEnd = scrollOffset + viewportSize + overscanPx

                val firstVisibleLine = findFirstVisibleLine(layoutResult.lines, windowStart)
                val lastVisibleLine = findLastVisibleLine(layoutResult.lines, windowEnd)

                // When there are no lines, or the window misses every line, the range is empty and
                // nothing is composed. Otherwise it runs from the first item of the first visible
                // line to one past the last item of the last visible line.
                val (firstItemIndex, endIndex) = if (firstVisibleLine < layoutResult.lines.size && lastVisibleLine >= firstVisibleLine) {
                    val first = layoutResult.lines[firstVisibleLine].firstItemIndex
                    val end = layoutResult.lines[lastVisibleLine].lastItemIndex + 1 // exclusive
                    first to end
                } else {
                    0 to 0
                }

                // visible window 아이템 Placement + 콘텐츠 계측
                val visibleCount = endIndex - firstItemIndex
                // These parallel arrays are indexed by slot, which is the position within the
                // visible range, and are filled in the same loop.
                val visiblePlacements = arrayOfNulls<FlowPlacement>(visibleCount)
                val visiblePlaceables = arrayOfNulls<Placeable>(visibleCount)
                val visibleStates = arrayOfNulls<ItemAnimState>(visibleCount)
                val shouldAnimateSlots = BooleanArray(visibleCount)

                var slot = 0
                for (i in firstItemIndex until endIndex) {
                    val placement = layoutResult.placements[i]

                    // key 기반 애니메이션 상태 조회/생성
                    val shouldAnimate = scope.animateOf(placement.index)
                    shouldAnimateSlots[slot] = shouldAnimate

                    // A new state starts at its final padded position, so a new item appears in
                    // place instead of sliding from the origin. Its alpha starts at 0 only when it
                    // will fade in.
                    val itemState = itemStates[placement.key] ?: run {
                        val initAlpha = if (enterFadeSpec != null && shouldAnimate) 0f else 1f

                        // contentPadding 오프셋을 더한 애니메이션 절대 좌표로 초기화
                        val placementX = (placement.x + startPad).toFloat()
                        val placementY = (placement.y + topPad).toFloat()

                        val newState = ItemAnimState(placementX, placementY, initAlpha)

                        // 새로 생성된 아이템이고 fade 스펙이 있으면 즉시 1로 애니메이션
                        if (enterFadeSpec != null && shouldAnimate) {
                            coroutineScope.launch {
                                newState.alpha.animateTo(1f, enterFadeSpec)
                            }
                        }

                        itemStates[placement.key] = newState
                        newState
                    }

                    // Items that were not premeasured in this pass are composed and measured at
                    // exactly their placement size, so their content is forced to the slot
                    // dimensions.
                    val placeable = premeasuredPlaceables?.get(placement.key) ?: run {
                        val interval = scope.intervalForIndex(placement.index)
                        val localIdx = placement.index - interval.startIndex
                        subcompose(ItemSlot(placement.key)) {
                            interval.itemContent(localIdx)
                        }.first().measure(Constraints.fixed(placement.width, placement.height))
                    }

                    visiblePlacements[slot] = placement
                    visiblePlaceables[slot] = placeable
                    visibleStates[slot] = itemState
                    slot++
                }

                // 레이아웃 크기: 교차 축은 컨테이너로 제약, 스크롤 축은 콘텐츠 크기 + 패딩.
                val layoutWidth =
                    if (isColumn) layoutResult.contentSizeOnScrollAxis + scrollPad else constrainW(
                        outerConstraints,
                        availableWidthPx
                    )
                val layoutHeight =
                    if (isColumn) constrainH(
                        outerConstraints,
                        availableHeightPx
                    ) else layoutResult.contentSizeOnScrollAxis + scrollPad

                layout(
                    width = layoutWidth.coerceAtLeast(0),
                    height = layoutHeight.coerceAtLeast(0),
                ) {
                    // Placement reads only the arrays filled above. Items outside the window are
                    // not placed this pass.
                    for (i in 0 until visibleCount) {
                        val placement = visiblePlacements[i]!!
                        val placeable = visiblePlaceables[i]!!
                        val itemState = visibleStates[i]!!
                        // animate=false인 아이템은 슬라이드 없이 즉시 이동
                        val shouldSlide = shouldAnimateSlots[i]
                        // contentPadding.start/top 오프셋을 더해 레이아웃 원점 복원
                        val finalX = (placement.x + startPad).toFloat()
                        val finalY = (placement.y + topPad).toFloat()

                        // A new animateTo or snapTo is started only when the target position
                        // changes, not on every placement pass such as each scroll frame. This
                        // keeps a running slide from being restarted.
                        if (itemState.lastRequestedX != finalX || itemState.lastRequestedY != finalY) {
                            itemState.lastRequestedX = finalX
                            itemState.lastRequestedY = finalY
                            val target = Offset(finalX, finalY)
                            coroutineScope.launch {
                                // Items marked as not animated, or any item when slideSpec is
                                // null, jump straight to the new position.
                                if (slideSpec != null && shouldSlide) {
                                    itemState.offset.animateTo(target, slideSpec)
                                } else {
                                    itemState.offset.snapTo(target)
                                }
                            }
                        }

                        // placeWithLayer의 layerBlock에서 alpha를 읽어 fade 애니메이션을 반영
                        val renderedOffset = itemState.offset.value
                        placeable.placeWithLayer(
                            renderedOffset.x.toInt(),
                            renderedOffset.y.toInt(),
                        ) {
                            alpha = itemState.alpha.value
                        }
                    }
                }
            }
        }

        // The scroll modifier measures its child with an unbounded scroll axis, so the scroll
        // range equals the layout size on that axis computed above.
        SubcomposeLayout(modifier = scrollModifier, measurePolicy = measure)
    }
}

/**
 * Returns the parent's maximum width when it is bounded, and otherwise the width
 * BoxWithConstraints reported, which is 0 when that was unbounded too.
 */
private fun constrainW(constraints: Constraints, availableWidthPx: Int): Int =
    if (constraints.hasBoundedWidth) constraints.maxWidth
    else availableWidthPx

/**
 * Returns the parent's maximum height when it is bounded, and otherwise the height
 * BoxWithConstraints reported, which is 0 when that was unbounded as well.
 */
private fun constrainH(constraints: Constraints, availableHeightPx: Int): Int =
    if (constraints.hasBoundedHeight) constraints.maxHeight
    else availableHeightPx
