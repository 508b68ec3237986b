/*
 * Checks a remote JSON endpoint for a newer version code, offers the update in a dialog, downloads
 * the APK on a background thread with a progress dialog, then launches the system installer. Only
 * users whose userId % 1000 falls in the response's [userIdStart, userIdEnd) range are handled.
 * update() stores forceUpdate and both version codes from the response, and run() reads them, so
 * run() has no effect until a response has set them. Times of the last install launch and the last
 * refusal are kept in the "update" SharedPreferences and read back once when an instance is
 * created.
 */
package com.cytenix.android

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.TimerTask

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Runs as a TimerTask so a scheduler can repeat the check; each run repeats it only while the last
 * response marked the update as forced and newer.
 */
class UpdateManager(private val infoUrl: String, private val userId: Long, private val context: Context) : TimerTask() {
    /**
     * Both codes stay 0 until a matching response arrives, so 0 < 0 keeps isMustUpdate() false at
     * first.
     */
    private var nowVersionCode = 0
    private var newVersionCode = 0
    var apkUrl = ""
    private var infoJson: JSONObject? = null
    private var pref: SharedPreferences? = null
    /**
     * Read once in init; later writes to preferences do not change these fields on this instance.
     */
    private var lastUpdateTimeMillis: Long = 0
    private var lastRefuseTimeMillis: Long = 0
    private var forceUpdate = false

    init {
        pref = context.getSharedPreferences("update", Context.MODE_PRIVATE)
        pref?.let {
            lastUpdateTimeMillis = it.getLong("lastUpdateTimeMillis", 0)
            lastRefuseTimeMillis = it.getLong("lastRefuseTimeMillis", 0)
        }
    }

    /**
     * With needUpdate false, update() only shows the dialog if the new response is still forced,
     * and it never shows the up-to-date toast.
     */
    override fun run() {
        if (isMustUpdate()) {
            update(false, false)
        }
    }

    fun isMustUpdate(): Boolean {
        return forceUpdate && nowVersionCode < newVersionCode
    }

    //三天检查更新一次，拒绝后七天内不检查
    fun tryUpdate() {
        // Example: last check two days ago gives a difference below 259200000, so needUpdate is
        // false; a refusal within seven days also forces false. A forced update is still shown,
        // because update() also checks forceUpdate.
        val timeMillis = System.currentTimeMillis()
        //三天查一次
        var needUpdate = timeMillis - lastUpdateTimeMillis >= 259200000
        //拒绝后，七天内不查
        if (timeMillis - lastRefuseTimeMillis < 604800000) {
            needUpdate = false
        }
        update(false, needUpdate)
    }

    /**
     * Called with defaults for a manual check, which shows a toast when no newer version exists.
     */
    fun update(needNotUpdateTips: Boolean = true, needUpdate: Boolean = true) {
        //查询接口，返回最新版本apk下载地址、更新信息等
        OkHttpManager.getAsync(infoUrl, object : OkHttpManager.DataCallBack {
            //只对用户ID末三位在 [userIdStart, userIdEnd) 之间的用户生效，用于分批更新
            override fun requestSuccess(result: String?) {
                try {
                    if (null == result) {
                        Log.i("Error", "update info is empty")
                        return
                    }
                    val obj = JSONObject(result)
                    val userIdStart =
                        if (obj.has("userIdStart")) obj.getInt("userIdStart") else 0
                    val userIdEnd =
                        if (obj.has("userIdEnd")) obj.getInt("userIdEnd") else 1000
                    // Example: userId 123456 gives 456, which is inside the default range [0,
                    // 1000); userIdEnd itself is excluded.
                    if (userId % 1000 in userIdStart until userIdEnd) {
                        // A missing versionCode or force key throws JSONException, which is caught
                        // below, so no dialog appears.
                        newVersionCode = obj.getInt("versionCode")
                        forceUpdate = obj.getBoolean("force")
                        //如果强制更新，则必须每次启动都要检查
                        if (needUpdate || forceUpdate) {
                            nowVersionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                            if (nowVersionCode < newVersionCode) {
                                Log.i("msg", "版本需要更新!")
                                // The dialog reads size, message, versionName, apkUrl and force
                                // again from the same object.
                                showDiyDialog(obj)
                            } else {
                                if (needNotUpdateTips) {
                                    Toast.makeText(context, "已经是最新版本，无需升级", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }
            }

            override fun requestFailure(call: Call?, e: IOException) {
                Log.i("Error", e.toString())
            }
        })
    }

    /**
     * 下载安装APK文件
     */
    private fun downloadAndInstallApk(apkUrl: String) {
        //进度条
        val progressDialog = ProgressDialog(context)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)//设置进度条的形式为水平
        progressDialog.setCancelable(false)//设置是否可以通过点击Back键取消
        // Dismissing the dialog is how cancelling works: DownloadApk checks isShowing between
        // chunks.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        progressDialog.setTitle("升级App下载中")
        progressDialog.show()

        // installApk is passed as the callback and is called from the download thread.
        val thread = Thread(DownloadApk(apkUrl, progressDialog, context, this::installApk))
        thread.start()
    }

    internal fun installApk(apkFile: File?, isOk: Boolean) {
        if (isOk && apkFile != null) {
            // Must match a FileProvider declared with this authority, or getUriForFile throws.
            val authority = context.packageName + ".fileprovider"
            val apkUri = FileProvider.getUriForFile(context, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW)
            // 由于没有在Activity环境下启动Activity,设置下面的标签
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive")
            }
            context.startActivity(intent)
            // The three-day window counts from this moment, and the time is saved only when the
            // installer is launched.
            pref?.let {
                val editor: SharedPreferences.Editor = it.edit()
                editor.putLong("lastUpdateTimeMillis", System.currentTimeMillis())
                editor.apply()
            }
        }
    }

    private fun showDiyDialog(obj: JSONObject) {
        var updateMessage = ""
        var updateVersionName = ""
        var updateSizeBytes = 0
        // This local hides the field; it decides only whether the refuse button is added.
        var forceUpdate = false
        try {
            updateSizeBytes = obj.getInt("size")
            updateMessage = obj.getString("message")
            updateVersionName = obj.getString("versionName")
            apkUrl = obj.getString("apkUrl")
            forceUpdate = obj.getBoolean("force")
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        //数据拼装
        var message = ""
        // Example: 5242880 bytes gives "5.00M". The formatted text always ends in "M", so the size
        // line is always added.
        val updateApkSize = String.format("%.2f", (updateSizeBytes / 1024.0 / 1024.0)) + "M"
        if (!TextUtils.isEmpty(updateApkSize)) {
            message += "新版本大小：$updateApkSize\n\n"
        }
        if (!TextUtils.isEmpty(updateMessage)) {
            message += updateMessage
        }
        //前往升级
        val alert = AlertDialog.Builder(context).setTitle(String.format("是否升级到最新版本" +
                "$updateVersionName？")).setMessage(message).setPositiveButton("升级") { dialog, _ ->
            downloadAndInstallApk(apkUrl)
            dialog.dismiss()
        }
        //暂不升级，非强制更新时才显示
        if (!forceUpdate) {
            // Refusing saves the time that tryUpdate() uses for the seven-day pause.
            alert.setNegativeButton("暂不升级") { dialog, _ ->
                dialog.dismiss()
                pref?.let {
                    val editor: SharedPreferences.Editor = it.edit()
                    //记录拒绝时间，七天内不再检查
                    editor.putLong("lastRefuseTimeMillis", System.currentTimeMillis())
                    editor.apply()
                }
            }
        }
        val dialog = alert.create()
        // Touching outside does not close the dialog, so the user has to pick a button.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Reports through the callback: (file, true) at end of stream, (file, false) when the progress
     * dialog was closed, (null, false) on IOException. A non-success response produces no
     * callback.
     */
    private class DownloadApk(var apkUrl: String, private val dialog: ProgressDialog, val context: Context, val callback: (apkFile: File?, isOk: Boolean) -> Unit) : Runnable {
        var inputStream: InputStream? = null
        var fos: FileOutputStream? = null

        override fun run() {
            val client = OkHttpClient()
            // Takes the last path segment, for example ".../app.apk" gives "app.apk".
            val filename = apkUrl.substring(apkUrl.lastIndexOf("/") + 1)

            //创建请求
            val request: Request = Request.Builder().get().url(apkUrl).build()

            try {
                //执行请求
                val response: Response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val fileLen = response.body!!.contentLength()
                    // The progress max is the response length in bytes, and progress below is
                    // counted in the same unit.
                    dialog.max = fileLen.toInt()
                    // The file goes in the app-specific external downloads directory, and a file
                    // with the same name is overwritten.
                    val outputFilePath = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename)
                    fos = FileOutputStream(outputFilePath)
                    inputStream = response.body!!.byteStream()
                    val buff = ByteArray(1024 * 10)
                    var sum = 0
                    var p = -1
                    while (true) {
                        // Reads up to 10240 bytes at a time; -1 means the whole body has been
                        // read.
                        p = inputStream!!.read(buff);
                        if (p == -1) {
                            callback.invoke(outputFilePath, true)
                            break;
                        }
                        //进度框已关闭，视为取消下载
                        if (!dialog.isShowing) {
                            callback.invoke(outputFilePath, false)
                            break;
                        }
                        fos!!.write(buff, 0, p)
                        sum += p;
                        dialog.progress = sum;
                    }
                } else response.close()
            } catch (e: IOException) {
                callback.invoke(null, false)
                Log.i("Error", e.toString())
            } finally {
                // Both streams are closed and cleared whatever the outcome, and close errors are
                // only printed.
                if (inputStream != null) {
                    try {
                        inputStream!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    inputStream = null;
                }
                if (fos != null) {
                    try {
                        fos!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    fos = null;
                }
            }
            // Runs after success, cancel, failure or a non-success response alike.
            dialog.dismiss()
        }
    }
}
