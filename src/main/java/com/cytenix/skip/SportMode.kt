package com.cytenix.skip

/**
 * value is not the ordinal: Free is 3, and no mode uses 2.
 */
enum class SportMode(val value: Int) {
    Timing(0),
    FixedCount(1),
    Free(3)
}
