package com.brirato.lazyflow.internal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.ui.geometry.Offset

/** Item animation state */
internal class ItemAnimState(x: Float, y: Float, initialAlpha: Float) {
    /**
     * Both axes animate together as one Offset, starting at the layout position passed in.
     */
    val offset = Animatable(Offset(x, y), Offset.VectorConverter)
    val alpha  = Animatable(initialAlpha)
    /** x/y of the layout the animation was last asked to move to. */
    var lastRequestedX: Float = x
    var lastRequestedY: Float = y
}
