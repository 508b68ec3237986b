/*
 * Robolectric tests of the settings page and of what follows from its save-video switch. They
 * cover the html items, a recorded run shared along with its picture, recordings cut short, and a
 * SurfaceEncoder stopped before any input. Each test starts as an agreed user. The run tests grant
 * the camera and play the figure frames defined in SessionTest.
 */
package com.cytenix.skip

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager2.widget.ViewPager2
import com.cytenix.android.SurfaceEncoder
import com.cytenix.sdk.skip.SkipModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun agreedUser() {
        agreed()
    }

    @Test
    fun settingsItemsShowTheirTexts() {
        // settingsPage moves the pager to the settings page and idles so its views exist.
        val activity = startMain().get().settingsPage()
        for ((item, text) in listOf(R.id.itemUserAgreement to R.string.htmlUserAgreement, R.id.itemPrivacyPolicy to R.string.htmlPrivacyPolicy, R.id.itemHelp to R.string.htmlHelp)) {
            activity.click(item)
            // Each item opens a ShowHtmlDialog that loads its string. Dismissing it keeps the next
            // latest dialog the right one.
            val dialog = ShadowDialog.getLatestDialog() as ShowHtmlDialog
            assertEquals(activity.getString(text), shadowOf(dialog.findViewById<WebView>(R.id.webViewShowHtml)).lastLoadDataWithBaseURL.data)
            dialog.dismiss()
        }
        assertEquals(activity.getString(R.string.appICP), activity.findViewById<TextView>(R.id.itemAppICP).text)
    }

    @Test
    fun savedVideoOfARunIsSharedWithTheResultImage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        cameraFrames(figure(.15f), figure(.05f))
        for (type in listOf("image/*", "video/*")) {
            // Registers a share target for images and for videos, so the ACTION_SEND intents have
            // somewhere to resolve.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType(type),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "share.app"; name = "Share" } })
        }
        // as on a device, the public folders (DCIM) lie in the external storage directory
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // A leftover file is recorded under lastNotFinishVideoFile, as if a run had been cut
        // short. Starting a run must delete it.
        val leftover = File(app.getExternalFilesDir(null), "unfinished.mp4").apply { writeText("cut short") }
        settingsPref().edit().putString("lastNotFinishVideoFile", leftover.path).commit()

        val activity = startMain().get().settingsPage()
        val saveVideo = activity.findViewById<SwitchCompat>(R.id.switchSaveVideo)
        // saveVideo is off until the switch is clicked, and the click writes it at once.
        assertFalse(saveVideo.isChecked)
        saveVideo.performClick()
        assertTrue(settingsPref().getBoolean("saveVideo", false))
        // Back to the home page to start a fixed-count run with the flag on.
        activity.findViewById<ViewPager2>(R.id.mainPager).currentItem = FragmentPagerAdapter.PAGE_HOME
        idle()
        activity.click(R.id.sportPanelFixCount)
        activity.click(R.id.buttonStart)
        assertFalse(leftover.exists())

        // Videos go into DCIM, in the folder named by videoDir.
        val videoDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), activity.getString(R.string.videoDir))
        pumpUntil("the video to be finished", 60_000) {
            // The run is over once a record is stored and lastNotFinishVideoFile has been set to
            // an empty string.
            activity.todayRecordList.isNotEmpty() && settingsPref().getString("lastNotFinishVideoFile", null) == ""
        }
        val video = videoDir.listFiles()!!.single()
        // Exactly one file, whose name is seventeen digits and .mp4.
        assertTrue(video.name.matches(Regex("\\d{17}\\.mp4")))
        // The file can exist before data is written, so its length is awaited as well.
        pumpUntil("the video to be written") { video.length() > 0 }

        // Each share goes through a chooser that wraps an ACTION_SEND. Its stream is a content URI
        // from the app's FileProvider, ending in the shared file's name.
        for ((button, file) in listOf(R.id.shareImgButton to "result.jpg", R.id.shareVideoButton to video.name)) {
            activity.click(button)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", uri.scheme)
            assertEquals("com.cytenix.skip.fileprovider", uri.authority)
            assertEquals(file, uri.lastPathSegment)
        }
    }

    @Test
    fun recordingCutShortIsDeletedAndLeavingFreesTheModel() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        cameraFrames(figure(.15f))
        settingsPref().edit().putBoolean("saveVideo", true).commit()
        val activity = startMain().get()
        activity.click(R.id.buttonStart)
        val live = activity.live()
        // Files in the DCIM video folder. The list is empty once every recording is deleted.
        fun recording() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), activity.getString(R.string.videoDir)).listFiles().orEmpty().toList()
        fun countingDown() = activity.stage() == LiveSkipCase.Stage.COUNT_DOWN

        // A file already exists during the countdown.
        pumpUntil("a countdown") { countingDown() && recording().isNotEmpty() }
        val first = recording().single()
        // Restart during the countdown deletes the unfinished file, and the next countdown begins
        // a new one.
        activity.click(R.id.restartButton)
        pumpUntil("the first recording to be deleted") { !first.exists() }
        pumpUntil("the next countdown") { countingDown() && recording().isNotEmpty() }
        // Exit during the countdown returns to the pages at once, and its recording is deleted
        // too.
        activity.click(R.id.exitButton)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainContainer) is MainFragment)
        pumpUntil("the next recording to be deleted") { recording().isEmpty() }
        // Leaving closed the model, so using it afterwards throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { live.field<SkipModel>("skipModel").predictRealLabel(figure(.15f)) }
    }

    @Test
    fun encoderStoppedBeforeItTakesTheStopStillEnds() {
        // Threads alive before the encoder is made, so only newer ones are checked.
        val others = Thread.getAllStackTraces().keys
        // A thread counts as the encoder's when a SurfaceEncoder class is on its stack.
        fun encoding() = (Thread.getAllStackTraces().keys - others).any { thread -> thread.stackTrace.any { it.className.startsWith(SurfaceEncoder::class.java.name) } }
        val encoder = SurfaceEncoder(File(app.filesDir, "short.mp4").path, 180, 320, 30)
        // stop comes before any input, and the encoder's thread must still end on its own after
        // one frame arrives.
        encoder.stop()
        encoder.input(figure(.15f))
        pumpUntil("the encoder to end") { !encoding() }
    }
}
