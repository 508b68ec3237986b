/*
 * Mutable panel state: the chosen mode and indices into the duration and count arrays.
 */
package com.cytenix.skip

data class SportPanelSettings(
    var mode: SportMode,
    var durationIndex: Int,
    var countIndex: Int
)
