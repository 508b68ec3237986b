/*
 * Callback that receives the SportRecord of a finished session.
 */
package com.cytenix.skip

interface SportFinishHelper {
    fun onSportFinish(record: SportRecord)
}
