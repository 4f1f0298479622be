package com.brirato.lazyflow.core.model

/** How the items of a line share the main axis's leftover space. */
public enum class FlowMainAxisArrangement { Start, Center, End, SpaceBetween, SpaceAround, SpaceEvenly }
