package com.cytenix.skip

/**
 * Actions raised by the agreement dialog. The name is the last path segment of the clicked link.
 */
interface AgreeDialogCallback{
    fun onReject()
    fun onAgree()
    fun onShowAgreement(name:String)
}
