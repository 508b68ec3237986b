/*
 * Lets a fragment consume a back press; returning true stops further handling.
 */
package com.cytenix.android

interface FragmentBackHandler {
    /**
     * 让Fragment实现返回键的按下功能
     */
    fun onBackPressed(): Boolean
}
