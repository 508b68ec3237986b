/*
 * Formats whole seconds as clock text: hours, minutes and seconds, or minutes and seconds.
 */
package com.cytenix.skip

object TimeTool {
    /**
     * 3725 gives "01:02:05".
     */
    fun seconds2Standard(seconds: Int): String {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * 90 gives "1:30".
     */
    fun seconds2String(seconds: Int): String {
        // Minutes are not capped at 60, so 3725 gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }
}
