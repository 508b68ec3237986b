/*
 * The labels in index order, so maxIndex of the model's scores picks one directly.
 */
package com.cytenix.sdk.skip

enum class SkipLabel {
    JUMP, TRIP, NOTHING
}
