/*
 * Forwards the back press to this fragment's child fragments, so nested handlers are asked
 * depth-first.
 */
package com.cytenix.android

import androidx.fragment.app.Fragment

/**
 * 支持[FragmentBackHandler]接口的fragment基类
 */
open class BackHandledFragment : Fragment(), FragmentBackHandler {

    override fun onBackPressed(): Boolean {
        return BackHandlerHelper.handleBackPress(this)
    }

}
