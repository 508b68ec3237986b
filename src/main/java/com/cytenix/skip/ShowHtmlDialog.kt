/*
 * Shows an HTML string in a dialog that fills the screen and closes only through its back button.
 * onCreate inflates the layout, loads the markup into the WebView and widens the window. onStart
 * then attaches the dismiss handler to the back button.
 */
package com.cytenix.skip

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button

class ShowHtmlDialog(private val html: String, context: Context): AlertDialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tap outside the dialog does not close it, so the back button is the way out.
        setCanceledOnTouchOutside(false)
        setContentView(R.layout.dialog_show_html)
        val webView = findViewById<WebView>(R.id.webViewShowHtml)
        // With a null base URL the page loads as about:blank, so relative links and resources in
        // the markup have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        setInverseBackgroundForced(true)
        val win = window
        if(win != null) {
            val dm = DisplayMetrics()
            val wm = win.windowManager
            wm.defaultDisplay.getMetrics(dm)
            win.setBackgroundDrawableResource(R.drawable.show_html_dialog_bk)
            val lp = win.attributes
            if(lp != null) {
                // The window is widened to MATCH_PARENT in both directions. Reassigning the
                // attributes is what makes the window apply the change.
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.MATCH_PARENT
                win.attributes = lp
            }
        }
    }

    override fun onStart() {
        findViewById<Button>(R.id.button_back).setOnClickListener {
            dismiss()
        }
    }
}
