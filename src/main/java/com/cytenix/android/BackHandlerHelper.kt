/*
 * Routes a back press through fragments: each visible fragment implementing FragmentBackHandler is
 * asked, last-added first, and the back stack is popped when none consumes it.
 */
package com.cytenix.android

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

/**
 * 返回键处理工具
 */
object BackHandlerHelper {

    /**
     * 让Fragment实现返回键的按下功能
     */
    fun isFragmentBackHandled(fragment: Fragment): Boolean {
        // Short-circuits, so onBackPressed runs only for a visible, user-visible fragment that
        // implements the interface.
        return fragment.isVisible //可视
                && fragment.userVisibleHint //用户可见
                && fragment is FragmentBackHandler && fragment.onBackPressed()
    }

    /**
     * 从后往前询问各fragment是否处理返回键，都不处理时弹出回退栈
     */
    fun handleBackPress(fragmentManager: FragmentManager): Boolean {
        val fragmentList = fragmentManager.fragments
        var fragment: Fragment?
        var i = fragmentList.size - 1
        // Example: with fragments [A, B], B is asked first; if it returns true, A is never asked.
        while (i >= 0) {
            fragment = fragmentList[i]
            if (isFragmentBackHandled(fragment)) {
                return true
            }
            i--
        }
        // Popping counts as handling the press, so the caller's default back action is skipped.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            return true
        }
        return false
    }

    fun handleBackPress(fragment: Fragment): Boolean {
        return handleBackPress(fragment.childFragmentManager)
    }

    fun handleBackPress(fragmentActivity: FragmentActivity): Boolean {
        return handleBackPress(fragmentActivity.supportFragmentManager)
    }

}
