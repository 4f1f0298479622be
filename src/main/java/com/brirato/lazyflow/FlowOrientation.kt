/*
 * Declares the two directions, Row and Column, a flow can take.
 */
package com.brirato.lazyflow

public enum class FlowOrientation { Row, Column }
