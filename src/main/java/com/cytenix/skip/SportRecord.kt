/*
 * Immutable result of one session, passed to SportFinishHelper.onSportFinish.
 */
package com.cytenix.skip

data class SportRecord(val type: SportType, val mode: SportMode, val durationMillis: Long,
                       val achievement: Long, val timestampMillis: Long, val note: String
)
