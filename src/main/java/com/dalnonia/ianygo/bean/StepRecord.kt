package com.dalnonia.ianygo.bean

/**
 * Equality and hashCode cover both count and time, so identical records compare equal.
 */
data class StepRecord(val count: Long, val time: Long)
