package com.brirato.lazyflow.ui

/** Represents one item ready to render */
internal data class ItemSlot(
    val key: Any,
)
