package com.cytenix.skip

/**
 * value is what the database stores as the sport id.
 */
enum class SportType(val value: Int) {
    JumpRope(1)
}
