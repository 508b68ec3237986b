package com.cytenix.skip

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "new version".toByteArray()
    private var info = ""
    private val infoRequests = AtomicInteger()
    private var server: HttpServer? = null

    /** The update server, on the port of the app's own update URL. */
    private fun serve(versionCode: Int, force: Boolean = false, userIdEnd: Int = 1000) {
        val port = URI(app.getString(R.string.updateUrl)).port
        info = """{"versionCode":$versionCode,"versionName":"1.1","size":${apk.size},"message":"faster","apkUrl":"http://127.0.0.1:$port/skip.apk","force":$force,"userIdStart":0,"userIdEnd":$userIdEnd}"""
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/update.json") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(info.toByteArray()) }; infoRequests.incrementAndGet() }
            createContext("/skip.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
            start()
        }
    }

    @Before
    fun agreedUser() {
        agreed()
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private val updatePref get() = app.getSharedPreferences("update", 0)

    private fun updateDialog(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing }

    /** Waits until the server answered [requests] times and the answer was handled. */
    private fun answered(requests: Int) {
        pumpUntil("the update check") { infoRequests.get() >= requests }
        repeat(30) { idle(); Thread.sleep(10) }
    }

    @Test
    fun newerVersionAtStartIsDownloadedAndInstalled() {
        serve(versionCode = 2)
        val activity = startMain().get()
        pumpUntil("the update dialog") { updateDialog() != null }
        val dialog = updateDialog()!!
        assertTrue(shadowOf(dialog).title.contains("1.1"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        var install: Intent? = null
        pumpUntil("the install intent") { install = shadowOf(activity).nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content", install!!.data!!.scheme)
        assertEquals("com.cytenix.skip.fileprovider", install!!.data!!.authority)
        assertEquals(apk.toList(), app.contentResolver.openInputStream(install!!.data!!)!!.use { it.readBytes() }.toList())
        assertTrue(updatePref.getLong("lastUpdateTimeMillis", 0) > 0)
    }

    @Test
    fun refusalOrARecentCheckSilenceTheStartButAForcedUpdateAsksAlways() {
        serve(versionCode = 2)
        val first = startMain()
        pumpUntil("the update dialog") { updateDialog() != null }
        updateDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(updatePref.getLong("lastRefuseTimeMillis", 0) > 0)
        first.pause().stop().destroy()

        startMain()
        answered(2)
        assertEquals(null, updateDialog())

        updatePref.edit().putLong("lastRefuseTimeMillis", 0).putLong("lastUpdateTimeMillis", System.currentTimeMillis() - 86_400_000L).commit()
        val third = startMain()
        answered(3)
        assertEquals(null, updateDialog())
        third.pause().stop().destroy()

        server!!.stop(0)
        serve(versionCode = 2, force = true)
        val activity = startMain().get()
        pumpUntil("the forced update dialog") { updateDialog() != null }
        val forced = updateDialog()!!
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        forced.dismiss()
        // the timer's run asks again while the forced update is pending
        activity.updateManager.run()
        pumpUntil("the forced update dialog again") { updateDialog() != null }
    }

    @Test
    fun usersOutsideTheBatchAreNotAsked() {
        settingsPref().edit().putLong("userId", 1_500).commit()
        serve(versionCode = 2, userIdEnd = 500)
        startMain()
        answered(1)
        assertEquals(null, updateDialog())
    }

    @Test
    fun checkVersionOnTheCurrentVersionSaysSo() {
        serve(versionCode = 1)
        val activity = startMain().get()
        answered(1)
        activity.settingsPage()
        activity.click(R.id.itemCheckVersion)
        pumpUntil("the toast") { ShadowToast.getTextOfLatestToast() == "已经是最新版本，无需升级" }
        assertEquals(null, updateDialog())
    }

    @Test
    fun serverDownIsLoggedAndNothingBreaks() {
        val activity = startMain().get()
        pumpUntil("the failure to be logged") { ShadowLog.getLogsForTag("Error").isNotEmpty() }
        assertEquals(null, updateDialog())
        assertTrue(!activity.isFinishing)
    }
}
