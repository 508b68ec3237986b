package com.cytenix.skip

/**
 * Totals of a set of sessions: how many, how many jumps, and how long in all.
 */
data class SportSummary(var times: Int, var achievement: Long, var durationMillis: Long)
