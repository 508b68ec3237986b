/*
 * Fetches a URL with GET through one shared OkHttpClient and reports the outcome to a
 * DataCallBack. getAsync enqueues the call, and OkHttp's callback thread reads the response.
 * onMain then posts either callback to the main looper, so the caller's methods run on the main
 * thread and never on the network thread.
 */
package com.cytenix.android

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object OkHttpManager {
    /**
     * One client serves every request, so its connection pool and dispatcher threads are shared by
     * all calls.
     */
    private val client = OkHttpClient()

    interface DataCallBack {
        fun requestSuccess(result: String?)
        fun requestFailure(call: Call?, e: IOException)
    }

    /**
     * Both callbacks run on the main thread; a status other than 2xx is a failure.
     */
    fun getAsync(url: String, callBack: DataCallBack) {
        val request = Request.Builder().get().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMain { callBack.requestFailure(call, e) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        // The body is read into a string here, on the callback thread and before
                        // use{} closes the response. Only that string crosses to the main thread.
                        val body = it.body?.string()
                        onMain { callBack.requestSuccess(body) }
                    } else {
                        // A status outside 2xx becomes an IOException that carries the code. For
                        // example, a 404 reaches requestFailure as "HTTP 404".
                        val e = IOException("HTTP " + it.code)
                        onMain { callBack.requestFailure(call, e) }
                    }
                }
            }
        })
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
