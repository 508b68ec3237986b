/*
 * Defines signParams, which reads the key set of a ContentValues.
 */
package com.cytenix.android

import android.content.ContentValues

object WebTool {
    fun signParams(values: ContentValues) {
        values.keySet()
    }
}
