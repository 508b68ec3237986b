package com.cytenix.skip

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

/**
 * Open so that subclasses can replace onAgree and onReject. The base versions only dismiss the
 * dialog.
 */
open class  AgreeDialog(context: Context) : AlertDialog(context), AgreeDialogCallback{
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
        val dialogView= LayoutInflater.from(getContext()).inflate(R.layout.dialog_agree, null)
        // Both buttons stay hidden until the agreement HTML has finished loading, so the user
        // cannot answer before seeing the text.
        dialogView.findViewById<Button>(R.id.button_agree).visibility=View.GONE
        dialogView.findViewById<Button>(R.id.button_reject).visibility=View.GONE
        val webView=dialogView.findViewById<WebView>(R.id.webViewAgree)
        webView.loadDataWithBaseURL(null, context.getString(R.string.agreeTip), "text/html" , "UTF-8", null)
        webView?.webViewClient=object :WebViewClient(){
            // Every link click is consumed and never navigated. Only the last path segment is
            // passed on, so ".../user_agreement" gives "user_agreement".
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    onShowAgreement(url.split("/").last())
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                dialogView.findViewById<Button>(R.id.button_agree).visibility=View.VISIBLE
                dialogView.findViewById<Button>(R.id.button_reject).visibility=View.VISIBLE
            }
        }
        setContentView(dialogView)
        setInverseBackgroundForced(true)

        val window = window
        if (window != null) {
            val dm =  DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(dm)
            window.setBackgroundDrawableResource(R.drawable.agree_dialog_bk)
            val lp = window.attributes
            if (lp != null) {
                // For example, a 1080 px wide screen gives 864 px.
                lp.width = (dm.widthPixels * 0.8).toInt() //宽度为屏幕的80%
                window.attributes = lp
            }
        }
        // These lookups go through the dialog, so they only find the buttons after setContentView
        // has run.
        findViewById<Button>(R.id.button_agree)?.setOnClickListener(View.OnClickListener { onAgree() })
        findViewById<Button>(R.id.button_reject)?.setOnClickListener(View.OnClickListener { onReject() })
        // 屏蔽返回键
        setOnKeyListener(DialogInterface.OnKeyListener { _, _, event ->
            return@OnKeyListener event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
        })

    }
    override fun onReject() {
        dismiss()
    }

    override fun onAgree() {
        dismiss()
    }

    override fun onShowAgreement(name: String) {
        // Any name other than "user_agreement" opens the privacy policy.
        ShowHtmlDialog(
            (if (name == "user_agreement") context.getString(R.string.htmlUserAgreement) else context.getString(
                R.string.htmlPrivacyPolicy
            )), context
        ).show()
    }
}
