package com.cytenix.skip

/**
 * value is what the database stores and is not the ordinal: Free is 3, and no mode uses 2, so a
 * stored mode is looked up by its value.
 */
enum class SportMode(val value: Int) {
    Timing(0),
    FixedCount(1),
    Free(3)
}
