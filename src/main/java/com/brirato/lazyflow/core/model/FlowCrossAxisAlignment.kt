package com.brirato.lazyflow.core.model

/** Where an item sits on the cross axis of its line, when shorter than the line. */
public enum class FlowCrossAxisAlignment { Start, Center, End }
