/*
 * Robolectric tests of whole sessions. Picture files in the app's external camera folder feed the
 * live screen, and the tests pump the main looper in real time until a record is stored or a stage
 * is reached. figure draws a dark rectangle whose top sits at STAND or UP. Played in turn, these
 * frames make the skip model report jumps. The tests cover how each mode ends, the two-press stop
 * of free runs, a refused and a granted camera permission, the trigger rule through reflection,
 * and the labels that SkipModel reports.
 */
package com.cytenix.skip

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.os.Environment
import android.view.SurfaceView
import android.widget.TextView
import com.cytenix.host.ShadowBitmapSurfaceView
import com.cytenix.sdk.skip.DeviceType
import com.cytenix.sdk.skip.SkipLabel
import com.cytenix.sdk.skip.SkipModel
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.tensorflow.lite.examples.poseestimation.data.BodyPart
import org.tensorflow.lite.examples.poseestimation.data.KeyPoint
import org.tensorflow.lite.examples.poseestimation.data.Person

/**
 * The figure's top as a fraction of the height: 0.15 standing and 0.05 raised.
 */
private const val STAND = .15f
private const val UP = .05f

/** An upright 180x320 picture: a dark figure, 70% of the height from [top], on a light ground. */
fun figure(top: Float, left: Float = .4f): Bitmap {
    // With top 0.15 and left 0.4, the rectangle spans x 72 to 108 and y 48 to 272 of the 180x320
    // bitmap.
    val bitmap = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    canvas.drawRect(left * 180, top * 320, (left + .2f) * 180, (top + .7f) * 320, Paint().apply { color = Color.BLACK })
    return bitmap
}

/** What the camera stand-in plays, in this order, looping. */
fun cameraFrames(vararg frames: Bitmap) {
    val dir = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "camera")
    // Older frames are removed first, so only these play.
    dir.deleteRecursively()
    dir.mkdirs()
    // Zero-padded indexes (000.png, 001.png) make name order match the given order, up to 1000
    // frames.
    frames.forEachIndexed { i, frame ->
        FileOutputStream(File(dir, "%03d.png".format(i))).use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun agreedUser() {
        // Each test starts as a user who agreed, so no agreement dialog appears.
        agreed()
    }

    private fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /** Agrees in the camera explanation dialog; returns the permission request it launches. */
    private fun agreeToExplanation(activity: MainActivity) = run {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The request comes back from the shadow activity, so a test can answer it through
        // onRequestPermissionsResult.
        shadowOf(activity).lastRequestedPermission
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun fixedCountRunFromHomeEndsAtItsCountAndIsStored() {
        grantCamera()
        cameraFrames(figure(STAND), figure(UP))
        val activity = startMain().get()
        // Fixed count, with its default target of 50, is chosen on the panel before start.
        activity.click(R.id.sportPanelFixCount)
        activity.click(R.id.buttonStart)
        val display = Shadow.extract<ShadowBitmapSurfaceView>(activity.findViewById<SurfaceView>(R.id.liveView))

        // The run ends by itself at the count. A stored record is the sign, because onSportFinish
        // reloads todayRecordList.
        pumpUntil("the run to end by itself", 60_000) { activity.todayRecordList.isNotEmpty() }
        val record = activity.todayRecordList.single()
        assertEquals(SportMode.FixedCount, record.mode)
        // The achievement equals the target exactly. A run that ends on its own stores an empty
        // note.
        assertEquals(50L, record.achievement)
        assertEquals("", record.note)
        assertEquals(LiveSkipCase.Stage.END, activity.stage())
        // A result picture is written to the app's pictures folder when the run ends.
        assertTrue(File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "result.jpg").length() > 0)
        assertTrue(display.frame() != null)

        // Back then returns to the home page, whose totals include this one record.
        activity.onBackPressed()
        idle()
        assertEquals("1", activity.text(R.id.todaySportTimes))
        assertEquals("50", activity.text(R.id.todaySportAchievement))
    }

    @Test
    fun timingRunEndsOnTimeWithTheSetDuration() {
        grantCamera()
        cameraFrames(figure(STAND), figure(UP))
        val activity = startMain().get()
        // The standard is given directly, bypassing the panel. 2 gives a record of 2000 ms.
        activity.onSportStart(SportType.JumpRope, SportMode.Timing, 2, null)

        pumpUntil("the run to end on time", 60_000) { activity.todayRecordList.isNotEmpty() }
        val record = activity.todayRecordList.single()
        assertEquals(SportMode.Timing, record.mode)
        assertEquals(2000L, record.durationMillis)
        assertTrue(record.achievement > 0)
    }

    @Test
    fun freeRunStopsOnlyOnASecondPressOfRestartOrBack() {
        grantCamera()
        cameraFrames(figure(STAND), figure(UP))
        val activity = startMain().get()
        // Free runs take -1 as the standard, as the panel hands on.
        activity.onSportStart(SportType.JumpRope, SportMode.Free, -1, null)
        idle()
        // At least two jumps are counted while GOING, so the stop below cuts a run that has
        // content.
        fun counting() = activity.stage() == LiveSkipCase.Stage.GOING && activity.liveSkip().field<Int>("skipCount") >= 2

        pumpUntil("jumps to be counted") { counting() }
        // The first press only shows a toast and keeps the run going.
        activity.click(R.id.restartButton)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("再按一次"))
        assertEquals(LiveSkipCase.Stage.GOING, activity.stage())
        // The second press stores the run with note "t" and leaves GOING.
        activity.click(R.id.restartButton)
        assertEquals("t", activity.todayRecordList.single().note)
        assertTrue(activity.stage() != LiveSkipCase.Stage.GOING)

        pumpUntil("the next run to count") { counting() }
        // The exit button does not leave the live screen during a run. Back then leaves it and
        // stores the second run, also with note "t".
        activity.click(R.id.exitButton)
        assertTrue(activity.live().isVisible)
        activity.onBackPressed()
        idle()
        assertEquals(listOf("t", "t"), activity.todayRecordList.map { it.note })
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainContainer) is MainFragment)
    }

    @Test
    fun refusedCameraIsKeptExplainedAndLeavesTheScreen() {
        // No camera permission is granted here, so start shows the explanation dialog first.
        val activity = startMain().get()
        activity.click(R.id.buttonStart)
        val request = agreeToExplanation(activity)
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())

        // The request is denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // The denial is remembered in the preferences and explained again in a dialog titled
        // pleaseConfirm. Confirming that dialog leaves the live screen.
        assertTrue(settingsPref().getBoolean("refuseCameraPermission", false))
        val explained = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.pleaseConfirm), shadowOf(explained).title)
        explained.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.mainContainer) is MainFragment)
    }

    @Test
    fun grantedCameraShowsFramesAndSwitchKeepsTheLens() {
        // Left 0.1 puts the figure at x 18 to 54 of 180, away from the middle.
        cameraFrames(figure(STAND, left = .1f))
        val controller = startMain()
        val activity = controller.get()
        activity.click(R.id.buttonStart)
        val request = agreeToExplanation(activity)
        // The grant comes after the request. The pause and resume let the live screen act on the
        // result.
        grantCamera()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        controller.pause().resume()
        val display = Shadow.extract<ShadowBitmapSurfaceView>(activity.findViewById<SurfaceView>(R.id.liveView))
        pumpUntil("a frame on the display") { display.frame() != null }
        // Half a second more gives the trigger time to fire if the off-centre figure could set it
        // off.
        Thread.sleep(500)
        idle()
        // the figure stands off-centre: no countdown
        assertEquals(LiveSkipCase.Stage.TO_TRIGGER, activity.stage())

        // lensFacing starts at 0, and the switch stores 1.
        assertEquals(0, settingsPref().getInt("lensFacing", 0))
        activity.click(R.id.switchCameraButton)
        assertEquals(1, settingsPref().getInt("lensFacing", 0))
    }

    @Test
    fun triggerNeedsOneWholeUprightPersonInTheMiddle() {
        grantCamera()
        val activity = startMain().get()
        activity.click(R.id.buttonStart)
        val case = activity.liveSkip()
        // trigger(persons, width, height) is private, so it is reached by reflection.
        val trigger = LiveSkipCase::class.java.getDeclaredMethod("trigger", List::class.java, Int::class.java, Int::class.java)
        trigger.isAccessible = true
        // person places keypoints in fractions of the frame. Unlisted parts sit at (0.5, 0.4), and
        // every keypoint and the person share one score.
        fun person(score: Float = .9f, nose: Float = .2f, ankle: Float = .8f, shoulders: Pair<Float, Float> = .45f to .55f, hips: Pair<Float, Float> = .45f to .55f): Person {
            val at = mapOf(
                BodyPart.NOSE to PointF(.5f, nose), BodyPart.LEFT_ANKLE to PointF(.55f, ankle), BodyPart.RIGHT_ANKLE to PointF(.45f, ankle),
                BodyPart.RIGHT_SHOULDER to PointF(shoulders.first, .3f), BodyPart.LEFT_SHOULDER to PointF(shoulders.second, .3f),
                BodyPart.RIGHT_HIP to PointF(hips.first, .5f), BodyPart.LEFT_HIP to PointF(hips.second, .5f)
            )
            return Person(BodyPart.values().map { part ->
                val p = at[part] ?: PointF(.5f, .4f)
                // Fractions are scaled to the 360x640 frame, so a nose at 0.2 lies at y 128.
                KeyPoint(part, PointF(p.x * 360, p.y * 640), score)
            }, score)
        }
        fun triggers(vararg persons: Person) = trigger.invoke(case, persons.toList(), 360, 640) as Boolean

        // Only the default person passes. Each case below changes one thing: no person at all; a
        // score of 0.5; the nose at 0.05 or the ankles at 0.95, near the edges; the nose at 0.5,
        // below the shoulders; the shoulders swapped; the shoulders or the hips off the middle.
        assertTrue(triggers(person()))
        assertFalse(triggers())
        assertFalse(triggers(person(score = .5f)))
        assertFalse(triggers(person(nose = .05f)))
        assertFalse(triggers(person(ankle = .95f)))
        assertFalse(triggers(person(nose = .5f)))
        assertFalse(triggers(person(shoulders = .55f to .45f)))
        assertFalse(triggers(person(shoulders = .2f to .3f)))
        assertFalse(triggers(person(hips = .7f to .8f)))
    }

    @Test
    fun skipModelReportsOnlyChangesOfLabel() {
        // A model made with the string key on the CPU, read frame by frame in order.
        val model = SkipModel.create(app, "key", DeviceType.CPU)
        val blank = Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val labels = listOf(figure(STAND), figure(UP), figure(UP), figure(STAND), blank, blank, figure(STAND)).map { model.predictRealLabel(it) }
        // A label appears only on a change. Standing then raised gives JUMP, staying raised or
        // standing gives NOTHING, and the first blank gives TRIP while the second gives NOTHING.
        assertEquals(
            listOf(SkipLabel.NOTHING, SkipLabel.JUMP, SkipLabel.NOTHING, SkipLabel.NOTHING, SkipLabel.TRIP, SkipLabel.NOTHING, SkipLabel.NOTHING),
            labels
        )
    }
}
