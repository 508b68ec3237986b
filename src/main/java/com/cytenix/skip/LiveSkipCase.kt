/*
 * Runs a camera-driven jump-rope session that moves through the stages of Stage. CameraX frames
 * are cropped to a 9:16 portrait bitmap on a single-thread executor and passed to onFrame, which
 * hands them to the handler for the current stage. Pose detection decides when the person stands
 * framed, which starts a Timer-driven 3-2-1 countdown. During GOING, an optional SkipModel labels
 * each frame as a jump or trip, and these counts drive the overlay, the progress bar and the end
 * test for timed or fixed-count modes. At END a result card is drawn, saved as a JPEG, optionally
 * appended to the recording, and reported to the activity as a SportRecord. Fields such as stage,
 * pauseAnalysis and the counts are read and written from the analyzer thread, Timer threads and UI
 * click handlers, and start() must be called before any frame arrives.
 */
package com.cytenix.skip

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextPaint
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageAnalysis
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.cytenix.android.CameraEx
import com.cytenix.android.FragmentBackHandler
import com.cytenix.android.SurfaceEncoder
import com.cytenix.sdk.skip.SkipLabel
import com.cytenix.sdk.skip.SkipModel
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.tensorflow.lite.examples.poseestimation.VisualizationUtils
import org.tensorflow.lite.examples.poseestimation.data.BodyPart
import org.tensorflow.lite.examples.poseestimation.data.Person
import org.tensorflow.lite.examples.poseestimation.ml.PoseDetector

/**
 * liveView's surface receives every drawn frame and camera supplies the frames. When skipModel is
 * null no label is predicted, so jump and trip counts stay at zero. Back presses reach
 * onBackPressed through FragmentBackHandler, and close releases the executor and any recording.
 */
class LiveSkipCase(private val liveView: SurfaceView, internal val soundPlayer: SoundPlayer, private val poseDetector: PoseDetector, private val skipModel: SkipModel?, private val camera: CameraEx, private val widgetResource: WidgetResource) : SportStartHelper, SportFinishHelper, FragmentBackHandler, Closeable {
    /**
     * One thread runs the analyzer, so frames are processed one at a time in arrival order. close
     * shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * People scoring above MIN_CONFIDENCE are only drawn while waiting. The stricter
     * MIN_TRIGGER_CONFIDENCE is the score the first detected person needs before trigger can start
     * the countdown.
     */
    private val MIN_CONFIDENCE = .5f
    private val MIN_TRIGGER_CONFIDENCE = .6f

    /**
     * Written from the analyzer thread, the countdown timers and button handlers, and checked by
     * each of them before acting.
     */
    internal var stage = Stage.TO_TRIGGER
    /**
     * A value of -1 means no digit is drawn, because drawCountDownInfo draws only values of 0 or
     * more. The countdown timers set it to 3, 2, 1 and then 0.
     */
    internal var countDownCount = -1
    internal val countDownSpanMs = 1000L

    /**
     * Time base for elapsed time, remaining time and the reported span. It is set when GOING
     * starts.
     */
    private var goingStartTimeMs = -1L
    /**
     * Allocated lazily with the size of the first frame and reused as the copy target for every
     * later frame.
     */
    private var bitmapBuffer: Bitmap? = null
    /**
     * The session length in seconds is used in Timing mode and the target count in other modes.
     * onSportStart overwrites one of them depending on the mode.
     */
    private var prefGoingSpanSec = 60
    /**
     * Passed to camera.start and stored after each camera switch. isFrontFacing treats 0 as front.
     */
    private var prefLensFacing: Int = 0

    private var prefSaveVideo = false
    private val prefSaveVideoKey = "saveVideo"
    private var prefSkipMode = SportMode.Timing
    private var prefCounting = 200
    private var prefTripEffect = true
    private val prefTripEffectKey = "tripEffect"
    /**
     * Holds the path of a recording that has not been finalized. If the app stops before
     * stopStoreVideo(false) clears it, the next instance deletes that file in init.
     */
    private val prefLastNotFinishVideoFileKey = "lastNotFinishVideoFile"
    private val prefLensFacingKey = "lensFacing"

    // Lens facing 0 is the front camera
    private fun isFrontFacing(): Boolean = prefLensFacing == 0

    /**
     * Last remaining-second value (3 to 0) for which a time-out sound was played, so each one
     * plays only once. startGoing resets it to -1.
     */
    private var timeOutCount = -1
    /**
     * When true the analyzer closes and drops each frame, and the countdown chain stops advancing.
     */
    internal var pauseAnalysis = false

    /**
     * Height-to-width ratio of the portrait output, 16:9.
     */
    private val h2wRate = 16f / 9f
    private fun computeRealSizeFromCameraSize(cameraWidth: Int, cameraHeight: Int): Size {
        return if (cameraWidth / cameraHeight.toFloat() > h2wRate) {
            Size(cameraHeight, (cameraHeight * h2wRate + 0.5).toInt())
        } else Size((cameraWidth / h2wRate  + 0.5).toInt(), cameraWidth)
    }

    private var videoEncoder: SurfaceEncoder? = null
    private var videoSavedPath: String? = null

    /**
     * Keep-only-latest drops frames while the analyzer is busy. RGBA_8888 output lets plane 0 be
     * copied straight into an ARGB_8888 bitmap. The lambda captures the FPS counter and timestamp,
     * so each new ImageAnalysis starts counting afresh.
     */
    private fun newImageAnalysis(): ImageAnalysis {
        val newImageAnalysis = ImageAnalysis.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3).setTargetRotation(Surface.ROTATION_0).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888).build()
        var frameCounter = 0
        var lastFpsTimestamp = System.currentTimeMillis()

        newImageAnalysis.setAnalyzer(executor, ImageAnalysis.Analyzer { image ->
            if (bitmapBuffer == null) {
                // This runs before the pause check, so the buffer exists as soon as any frame has
                // arrived.
                bitmapBuffer = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            }
            if (pauseAnalysis) {
                // Closing the image lets CameraX deliver the next frame, which it needs under the
                // keep-only-latest strategy.
                image.close()
                return@Analyzer
            }
            val rotationDegrees = image.imageInfo.rotationDegrees
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())
            if (isFrontFacing()) {
                // The mirror is applied after the rotation, so the front-camera image flips
                // horizontally in the final portrait orientation.
                matrix.postScale(-1f, 1f)
            }
            bitmapBuffer!!.setHasAlpha(false)
            println(rotationDegrees)

            // use closes the ImageProxy right after the pixel copy, so the camera is released
            // before the slower pose and model work.
            image.use { bitmapBuffer!!.copyPixelsFromBuffer(image.planes[0].buffer) }
            val realSize = computeRealSizeFromCameraSize(bitmapBuffer!!.width, bitmapBuffer!!.height)
            // Crops the centred region and applies the rotation and mirror in one step, giving a
            // 9:16 portrait bitmap that every stage handler receives.
            val bitmap = Bitmap.createBitmap(bitmapBuffer!!, (bitmapBuffer!!.width - realSize.height) / 2, (bitmapBuffer!!.height - realSize.width) / 2, realSize.height, realSize.width, matrix, false)
            bitmap.setHasAlpha(false)
            onFrame(bitmap)

            // Compute the FPS of the entire pipeline
            frameCounter++
            if (frameCounter % 10 == 0) {
                // Every 10 frames, fps becomes 10000 divided by the elapsed ms. For example, 10
                // frames in 500 ms gives 20.
                frameCounter = 0
                val now = System.currentTimeMillis()
                val delta = now - lastFpsTimestamp
                fps = 1000 * 10f / delta
                lastFpsTimestamp = now
            }
        })
        return newImageAnalysis
    }

    /**
     * A new ImageAnalysis is made for each start. 1 minus the current facing toggles between 0 and
     * 1, which requires the camera to have been started already. The facing the camera then
     * reports is persisted.
     */
    private fun switchCamera() {
        imageAnalysis = newImageAnalysis()
        camera.start(imageAnalysis!!, 1-camera.getLensFacing()!!)

        camera.getLensFacing()?.let {
            prefLensFacing = it
            savePref()
        }
    }

    /**
     * Declared above the init block because Kotlin runs property initializers and init blocks in
     * textual order, and loadPref needs pref already set.
     */
    private var pref: SharedPreferences? = liveView.context.getSharedPreferences(Global.sportSettingsPreferencesName, Context.MODE_PRIVATE)

    init {
        // Preferences load first, because startToTrigger and later recording depend on
        // prefSaveVideo and prefLensFacing. Leftover unfinished video from an earlier run is
        // deleted before a new one can start.
        loadPref()
        initButtons()
        deleteLastNotFinishVideoFile()
        startToTrigger()
    }
    private fun loadPref() {
        // The current field values act as defaults, so a missing key keeps the built-in value.
        pref?.let {
            prefSaveVideo = it.getBoolean(prefSaveVideoKey, prefSaveVideo)
            prefTripEffect = it.getBoolean(prefTripEffectKey, prefTripEffect)
            prefLensFacing = it.getInt(prefLensFacingKey, prefLensFacing)
        }
    }

    private fun savePref() {
        pref?.let {
            with(it.edit()) {
                putBoolean(prefTripEffectKey, prefTripEffect)
                putBoolean(prefSaveVideoKey, prefSaveVideo)
                putInt(prefLensFacingKey, prefLensFacing)
                // apply writes asynchronously. All three persisted settings are written together
                // each time.
                apply()
            }
        }
    }

    /**
     * These timestamps support the press-twice-within-1000-ms confirmation for the back and
     * restart actions during GOING.
     */
    private var lastBackPressMillis = 0L
    private var lastRestartPressMillis = 0L

    private fun initButtons() {
        widgetResource.switchCameraButton.setOnClickListener {
            switchCamera()
        }
        widgetResource.restartButton.setOnClickListener {
            // During GOING, the first press only records the time and shows a toast. A second
            // press within 1 s ends the run through onTerminated, which keeps a record when the
            // real count is above 0, and then restarts.
            if (stage == Stage.GOING) {
                if (System.currentTimeMillis() - lastRestartPressMillis < 1000L) {
                    onTerminated()
                    restart()
                } else {
                    lastRestartPressMillis = System.currentTimeMillis()
                    Toast.makeText(liveView.context, "\u6b63\u5728\u8df3\u7ef3\u4e2d\uff0c\u518d\u6309\u4e00\u6b21\u5f00\u59cb\u65b0\u8df3\u7ef3", Toast.LENGTH_SHORT).show()
                }
            } else {
                // A recording cut short in the countdown is deleted; one of an ended run is kept.
                stopStoreVideo(stage != Stage.END)
                startToTrigger()
            }
        }
        widgetResource.exitButton.setOnClickListener {
            doBackPressed()
        }
        widgetResource.shareImgButton.setOnClickListener {
            shareResult()
        }
        widgetResource.shareVideoButton.setOnClickListener {
            shareVideo()
        }
    }

    /**
     * Places the image share button inside the bottom-right of the result rectangle, inset by 1.25
     * button sizes, with the video button stacked one step above it. Example: for a 100 px button
     * and rect.right = 972, x = 972 − 125 = 847. It uses the view's measured size, so it lines up
     * with drawResult when the canvas and view sizes match.
     */
    private fun setShareButtonPosition() {
        val rect = getResultRect(liveView.measuredWidth, liveView.measuredHeight)
        val buttonWidth = widgetResource.shareImgButton.width
        val buttonHeight = widgetResource.shareImgButton.height
        val extra = 1.25f
        val x = rect.right - buttonWidth * extra
        val y = rect.bottom - buttonHeight * extra

        widgetResource.shareImgButton.x = x
        widgetResource.shareImgButton.y = y

        widgetResource.shareVideoButton.x = x
        widgetResource.shareVideoButton.y = y - buttonHeight * extra
    }

    /**
     * Returns false when the file is missing. From API 24 the file is shared through FileProvider
     * under packageName + ".fileprovider" with a read grant, and older versions use a file URI. If
     * FileProvider throws, the intent goes out without a stream. The chooser is started only when
     * some activity resolves ACTION_SEND, yet the method still returns true when none does.
     */
    private fun shareVideo(): Boolean {
        val file = File(videoSavedPath!!)
        if (!file.exists()) {
            return false
        }

        val shareIntent = Intent(Intent.ACTION_SEND)

        val activity = widgetResource.activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val photoURI = FileProvider.getUriForFile(activity, widgetResource.activity.packageName + ".fileprovider", file)
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        }
        shareIntent.type = "video/*"
        val chooser = Intent.createChooser(shareIntent, widgetResource.activity.getString(R.string.shareVideoTitle))

        if (shareIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(chooser)
        }
        return true
    }
    private fun shareResult(): Boolean {
        val file = File(getLastResultPath())
        if (!file.exists()) {
            return false
        }

        val shareIntent = Intent(Intent.ACTION_SEND)

        val activity = widgetResource.activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                val photoURI = FileProvider.getUriForFile(activity, widgetResource.activity.packageName + ".fileprovider", file)
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        }
        shareIntent.type = "image/*"
        val chooser = Intent.createChooser(shareIntent, widgetResource.activity.getString(R.string.shareResultTitle))

        if (shareIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(chooser)
        }
        return true
    }

    /**
     * An empty string marks that there is no unfinished file. After a non-empty path is deleted
     * the marker is cleared, so the deletion happens once per leftover file.
     */
    private fun deleteLastNotFinishVideoFile() {
        pref?.let {
            val filePath = it.getString(prefLastNotFinishVideoFileKey, "")
            if (filePath!= null && filePath.length > 0) {
                deleteFile(filePath)
                with(it.edit()) {
                    putString(prefLastNotFinishVideoFileKey, "")
                    apply()
                }
            }
        }
    }
    /**
     * Passing "" clears the marker, and stopStoreVideo does this once a recording is complete.
     */
    private fun setNotFinishVideoFile(path: String) {
        pref?.let {
            with(it.edit()) {
                putString(prefLastNotFinishVideoFileKey, path)
                apply()
            }
        }
    }
    /**
     * Returns false when nothing was deleted or the deletion threw. Errors are printed, not
     * raised.
     */
    private fun deleteFile(filePath: String): Boolean {
        try {
            val file = File(filePath)
            return file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
    /**
     * Whole minutes are shown in minutes, anything else in seconds. For example, 120 gives "2"
     * plus the min string, and 90 gives "90" plus the sec string.
     */
    private fun getGoingSpanTimeText(): String {
        return if (prefGoingSpanSec % 60 == 0) {
            (prefGoingSpanSec / 60).toString() + widgetResource.activity.getString(R.string.min)
        } else (prefGoingSpanSec.toString() + widgetResource.activity.getString(R.string.sec))
    }

    private var fps = 0f

    /**
     * currentMillis stops advancing once END is reached, so the end time and every text derived
     * from it stay fixed. The frame size is kept for the encoder created in startStoreVideo.
     */
    private fun onFrame(bitmap: Bitmap) {
        if (stage != Stage.END) {
            currentMillis = System.currentTimeMillis()
        }
        bitmap.setHasAlpha(false)
        bitmapWidth = bitmap.width
        bitmapHeight = bitmap.height

        // After more than 30 END frames have been drawn, incoming frames are ignored, so the last
        // result image stays on the surface.
        if (stage == Stage.END && drawEndCount > 30) {
            return
        }
        // A null canvas means the surface is not available, so the frame is dropped without any
        // stage processing.
        val canvas = lockCanvas() ?: return
        when (stage) {
            Stage.TO_TRIGGER -> {
                processToTrigger(bitmap, canvas)
            }
            Stage.COUNT_DOWN -> {
                processCountDown(bitmap, canvas)
            }
            Stage.GOING -> {
                processGoing(bitmap, canvas)
            }
            Stage.END -> {
                processEnd(bitmap, canvas)
            }
        }
        unlockCanvas(canvas)
    }

    /**
     * Draws a translucent outline of a standing person inside the 9:16 area, as a guide for where
     * to stand. Example with canvasWidth 1080: the head is 237.6 px wide, its top sits at 20% of
     * the height, the stroke is 21.6 px, and the legs run down to 80% of the height plus half a
     * head.
     */
    private fun drawPersonSketch(canvas: Canvas) {
        val canvasWidth = getBitmapCanvasWidth(canvas.width, canvas.height)
        val canvasHeight = getBitmapCanvasHeight(canvas.width, canvas.height)
        val paint = Paint()
        paint.strokeWidth = canvasWidth / 50.toFloat()
        paint.color = 0x88FFFFFF.toInt()
        paint.style = Paint.Style.STROKE
        val videoSizeHead = canvasWidth * .22f
        val sX = canvas.width / 2f
        var sY = 0.2f * canvasHeight + videoSizeHead / 2f
        canvas.drawArc(RectF(sX - videoSizeHead / 2f, sY - videoSizeHead / 2f, sX + videoSizeHead / 2f, sY + videoSizeHead / 2f), 0f, 360f, false, paint)

        val bodyWideRate = .5f
        val x1 = canvas.width / 2f - videoSizeHead / 2f
        val x2 = canvas.width / 2f + videoSizeHead / 2f
        val y1 = sY + videoSizeHead / 2f + videoSizeHead/5f
        val y2 = y1 + canvasWidth / (bodyWideRate * 5f)
        canvas.drawRect(x1, y1, x2, y2, paint)

        val x3 = x1 + videoSizeHead * 0f
        val x4 = x3 + videoSizeHead / 2.5f
        val y3 = y2 + videoSizeHead/5f
        val y4 = 0.8f * canvasHeight + videoSizeHead / 2f
        canvas.drawRect(x3, y3, x4, y4, paint)

        // The right leg mirrors the left one across the canvas centre line: x5 = width − x4 and x6
        // = width − x3.
        val x5 = canvas.width - x4
        val x6 = canvas.width - x3
        canvas.drawRect(x5, y3 + videoSizeHead * 0f, x6, y4 + videoSizeHead * 0f, paint)

        val path = Path()
        // Each arm is a closed quadrilateral that starts a seventh of a head outside the torso and
        // slants outward to the torso's bottom line.
        path.moveTo(x1 + (0 - videoSizeHead / 7f), y1)
        path.lineTo(x1 + (0 - videoSizeHead / 7f), y1 + videoSizeHead)
        path.lineTo(x1 - videoSizeHead * .5f, y2)
        path.lineTo(x1 - videoSizeHead * .5f - videoSizeHead * .3f, y2)
        path.close()
        canvas.drawPath(path, paint)

        val path1 = Path()
        path1.moveTo(x2 + (0 + videoSizeHead / 7f), y1)
        path1.lineTo(x2 + (0 + videoSizeHead / 7f), y1 + videoSizeHead)
        path1.lineTo(x2 + videoSizeHead * .5f, y2)
        path1.lineTo(x2 + videoSizeHead * .5f + videoSizeHead * .3f, y2)
        path1.close()
        canvas.drawPath(path1, paint)

        val tsWideByWidth = 30f
        val textSize = canvasWidth / tsWideByWidth
        val textPaint = Paint()
        textPaint.textSize = textSize
        textPaint.color = 0xFFFFFFFF.toInt()
        textPaint.textAlign = Paint.Align.CENTER

        val text = widgetResource.activity.getString(R.string.inFrame)
        canvas.drawText(text, canvas.width / 2f, canvasHeight - textSize / 2f, textPaint)
    }

    private fun lockCanvas(): Canvas? {
        // lockCanvas returns null when the surface has not been created yet, and callers then skip
        // drawing.
        return if (liveView.holder == null) null else liveView.holder.lockCanvas()
    }
    private fun unlockCanvas(canvas: Canvas?) {
        if (canvas != null) liveView.holder.unlockCanvasAndPost(canvas)
    }

    /**
     * Returns radians in [0, π], or 0 when either side meeting at p2 has zero length. Example:
     * p1=(1,0), p2=(0,0), p3=(0,1) gives (2 − 1 − 1)/(−2) = 0, and acos(0) = π/2.
     */
    private fun inAngle(p1: PointF, p2: PointF, p3: PointF): Float {
        // Angle at p2 between p1 and p3, by the law of cosines
        val p2p3 = Math.sqrt(((p2.x - p3.x)*(p2.x - p3.x)+(p2.y - p3.y)*(p2.y - p3.y)).toDouble())
        val p1p3 = Math.sqrt(((p1.x - p3.x)*(p1.x - p3.x)+(p1.y - p3.y)*(p1.y - p3.y)).toDouble())

        val p1p2 = Math.sqrt(((p1.x - p2.x)*(p1.x - p2.x)+(p1.y - p2.y)*(p1.y - p2.y)).toDouble())
        return if (p2p3 * p1p2 == 0.0) 0f else Math.acos(( (p1p3*p1p3) - (p2p3*p2p3) - (p1p2*p1p2)) / (-2 * p2p3 * p1p2) ).toFloat()
    }

    private fun drawToTrigger(canvas: Canvas, bitmap: Bitmap, allPoseLists: List<Person>?) {
        // Only people above MIN_CONFIDENCE get keypoints drawn. A null list shows the plain frame,
        // and the guide outline is drawn over it in either case.
        val result: Bitmap = if (allPoseLists != null) {
            val filterResults = ArrayList<Person>()
            for (person in allPoseLists) {
                if (person.score > MIN_CONFIDENCE) filterResults.add(person)
            }
            VisualizationUtils.drawBodyKeypointsSimple(bitmap, filterResults, false)
        } else bitmap

        drawBitmap(canvas, result)
        drawPersonSketch(canvas)
    }

    /**
     * The digit is as tall as the canvas is wide and red. Its baseline is at (area height + text
     * size)/2, which centres it vertically in the 9:16 area. Example: on a 1080x1920 canvas the
     * baseline is (1920 + 1080)/2 = 1500.
     */
    private fun drawCountDownInfo(canvas: Canvas) {
        if (countDownCount >= 0) {
            val canvasWidth = canvas.width
            val canvasHeight = canvas.height
            var txtSize = 1f * canvasWidth
            val paint = Paint()
            paint.textSize = txtSize
            paint.color = Color.RED
            paint.textAlign = Paint.Align.CENTER
            val txt = countDownCount.toString()
            canvas.drawText(txt, canvasWidth / 2f, ((if (canvasHeight / canvasWidth.toFloat() < h2wRate) canvasHeight.toFloat() else canvasWidth * h2wRate) + txtSize) / 2f, paint)
        }
    }

    private fun drawCountDown(canvas: Canvas, bitmap: Bitmap) {
        drawBitmap(canvas, bitmap)
        drawCountDownInfo(canvas)
    }

    /**
     * Formats seconds as minutes:seconds with two-digit seconds. For example, 125 gives "2:05".
     */
    private fun sec2TimeStr(sec: Int): String {
        val minute = sec / 60
        val second = sec % 60
        var secondStr = second.toString()
        if (second < 10) {
            secondStr = "0$secondStr"
        }
        return "" + minute + ":" + secondStr
    }

    /**
     * Free mode shows no bar. The bar is at least 10% of the width tall, or as tall as the black
     * band below the image if that is larger, and its text is capped at 20% of the width.
     */
    private fun drawGoingProgressBar(canvas: Canvas) {
        if (prefSkipMode == SportMode.Free) return

        var height = canvas.width * .1f
        val spaceBelow = canvas.height - canvas.width * h2wRate
        if (spaceBelow > height) {
            height = spaceBelow
        }
        var textSize = 0.8f * height
        if (textSize > canvas.width * .2f ) {
            textSize = canvas.width * .2f
        }

        val paint = Paint()
        paint.textSize = textSize
        paint.color = 0x8800FF00.toInt()
        paint.textAlign = Paint.Align.LEFT
        paint.style = Paint.Style.FILL

        var y = canvas.height - height

        var progressWide: Float
        var totalWide: Float

        // Both branches yield the remaining fraction. In fixed-count mode (real −
        // target)/(−target) equals (target − real)/target. Example: with a target of 200 and 50
        // done, (50 − 200)/(−200) = 0.75, so the bar spans 75% of the width.
        if (prefSkipMode == SportMode.Timing) {
            progressWide = (prefGoingSpanSec * 1000 - (currentMillis - goingStartTimeMs)).toFloat()
            totalWide = 1000f * prefGoingSpanSec
        } else {
            progressWide = (getRealSkipCount() - prefCounting).toFloat()
            totalWide = (-prefCounting).toFloat()
        }
        canvas.drawRect(0f, y, progressWide / totalWide * canvas.width.toFloat(), canvas.height.toFloat(), paint)


        paint.color = Color.WHITE
        if (prefSkipMode == SportMode.Timing) {
            // Adding 0.9999 before truncating rounds up. For example, 59.2 s left shows "1:00",
            // and the value is clamped to 0 once time is over.
            var leftSecond = ((prefGoingSpanSec * 1000 - (currentMillis - goingStartTimeMs)) / 1000f + 0.9999).toInt()
            if (leftSecond < 0) leftSecond = 0
            canvas.drawText(sec2TimeStr(leftSecond), 0f, canvas.height - height * .2f, paint)
        } else {
            canvas.drawText((prefCounting - getRealSkipCount()).toString(), 0f, canvas.height - height * .2f, paint)
        }
    }

    /**
     * With the trip effect on, each trip cancels one jump. For example, 120 jumps and 5 trips give
     * 115.
     */
    private fun getRealSkipCount(): Int {
        return if (prefTripEffect) skipCount - tripCount else skipCount
    }

    /**
     * In Timing mode the elapsed time is capped at the span, so the overlay never shows more than
     * the span, such as 60.0 for a 60 s session.
     */
    private fun getGoingTime(): Float {
        var goingTime = (currentMillis - goingStartTimeMs) / 1000f
        if (prefSkipMode == SportMode.Timing && goingTime > prefGoingSpanSec) {
            goingTime = prefGoingSpanSec.toFloat()
        }
        return goingTime
    }

    /**
     * Each background box widens in steps chosen from the digit count of the text. For example,
     * "123.4" has length 5 and is measured as "000.0", and a count from 1000 to 9999 is measured
     * as "0000". Only the count is drawn in the monospace typeface, right-aligned.
     */
    private fun drawSkipInfo(canvas: Canvas) {
        // Elapsed time at the top left, jump count at the top right
        val wide = canvas.width
        val height = canvas.height

        var textSize = .15f * wide
        val textPaint = TextPaint()

        textPaint.letterSpacing = .0f
        textPaint.textSize = textSize
        textPaint.color = Color.RED
        textPaint.textAlign = Paint.Align.LEFT

        val paintBack = Paint()
        paintBack.textSize = textSize
        paintBack.color = 0x88000000.toInt()
        paintBack.textAlign = Paint.Align.LEFT

        val goingTime = getGoingTime()
        val goingTimeStr = String.format("%.1f", goingTime)
        val backWidth = if (goingTimeStr.length >= 6) {
            paintBack.measureText("0000.0")
        } else {
            if (goingTimeStr.length >= 5) {
                paintBack.measureText("000.0")
            } else {
                paintBack.measureText("00.0")
            }
        }
        val rectPadding = 0.1f * textSize
        val rectMargin = rectPadding*2
        val rectRadius = rectMargin
        val rectHeight = textSize + rectPadding*2
        canvas.drawRoundRect(rectPadding, rectPadding, rectMargin + backWidth, rectHeight, rectRadius, rectRadius, paintBack);

        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.LEFT
        val xText = textSize * .15f
        val yText = textSize * 1f
        canvas.drawText(goingTimeStr, xText, yText, textPaint)

        textPaint.typeface = Typeface.MONOSPACE

        val skipCount = getRealSkipCount()

        val countBackWidth = if (skipCount >= 10000) {
            paintBack.measureText("00000")
        } else {
            if (skipCount >= 1000) {
                paintBack.measureText("0000")
            } else {
                paintBack.measureText("000")
            }
        }
        canvas.drawRoundRect(wide - rectMargin - countBackWidth, rectPadding, wide - rectPadding, rectHeight, rectRadius, rectRadius, paintBack)

        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.color = 0xFFFFA500.toInt()
        canvas.drawText(skipCount.toString(), wide - xText, yText, textPaint)

    }

    /**
     * Order matters, because each overlay is painted over the camera image drawn first.
     */
    private fun drawGoing(canvas: Canvas, bitmap: Bitmap) {
        drawBitmap(canvas, bitmap)
        drawSkipInfo(canvas)
        drawGoingProgressBar(canvas)
    }

    /**
     * On a portrait canvas the image fills the width, and on a landscape canvas it fills the
     * height and is centred horizontally. Example: a 360x640 bitmap on a 1080x2340 canvas fills
     * 1080x1920, and the band from 1920 to 2340 is filled black.
     */
    private fun drawBitmap(canvas: Canvas, bitmap: Bitmap) {
        val aspectRatio: Float
        val right: Int
        val bottom: Int
        val left: Int
        val top = 0

        if (canvas.height > canvas.width) {
            aspectRatio = bitmap.height.toFloat() / bitmap.width

            left = 0
            right = canvas.width
            bottom = (right * aspectRatio).toInt()
        } else {
            aspectRatio = bitmap.width.toFloat() / bitmap.height

            bottom = canvas.height
            right = (bottom * aspectRatio).toInt()
            left = (canvas.width - right) / 2
        }
        if (top + bottom < canvas.height) {
            val paint = Paint()
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0f, (top + bottom).toFloat(), canvas.width.toFloat(), canvas.height.toFloat(), paint)
        }
        val dst = Rect(left, top, left + right, top + bottom)
        canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), dst, null)
    }

    /**
     * Only the first detected person is tested. They must score at least 0.6, their nose must be
     * below the top 10%, and both ankles must be above the bottom 10% and at least 35% of the
     * height below the nose. Example for 360x640: nose y ≥ 64, ankle y ≤ 576, and ankle minus nose
     * ≥ 224.
     */
    private fun trigger(allPoseList: List<Person>, bitmapWidth: Int, bitmapHeight: Int): Boolean {
        if (allPoseList.isEmpty()) {
            return false
        }
        val person: Person = allPoseList[0]
        if (person.score < MIN_TRIGGER_CONFIDENCE) {
            return false
        }
        val noseY = person.keyPoints[BodyPart.NOSE.ordinal].coordinate.y
        val leftFeetY = person.keyPoints[BodyPart.LEFT_ANKLE.ordinal].coordinate.y
        val rightFeetY = person.keyPoints[BodyPart.RIGHT_ANKLE.ordinal].coordinate.y
        if (noseY < .1 * bitmapHeight || leftFeetY > .9 * bitmapHeight || rightFeetY > .9 * bitmapHeight) return false

        val nose2Left = person.keyPoints[BodyPart.LEFT_ANKLE.ordinal].coordinate.y - person.keyPoints[BodyPart.NOSE.ordinal].coordinate.y
        val nose2Right = person.keyPoints[BodyPart.RIGHT_ANKLE.ordinal].coordinate.y - person.keyPoints[BodyPart.NOSE.ordinal].coordinate.y
        if (nose2Left < .35 * bitmapHeight ||
                nose2Right < .35 * bitmapHeight) return false

        // The left-shoulder keypoint must lie to the right of the right-shoulder keypoint in the
        // image.
        if (person.keyPoints[BodyPart.LEFT_SHOULDER.ordinal].coordinate.x <= person.keyPoints[BodyPart.RIGHT_SHOULDER.ordinal].coordinate.x) return false

        val middleShoulderX = (person.keyPoints[BodyPart.LEFT_SHOULDER.ordinal].coordinate.x + person.keyPoints[BodyPart.RIGHT_SHOULDER.ordinal].coordinate.x) / 2.0
        // The shoulder and hip midpoints must fall in the central 40–60% of the width, which is
        // 144 to 216 px for a 360 px frame.
        if (middleShoulderX < .4 * bitmapWidth || middleShoulderX > .6 * bitmapWidth) return false

        val middleHipX = (person.keyPoints[BodyPart.LEFT_HIP.ordinal].coordinate.x + person.keyPoints[BodyPart.RIGHT_HIP.ordinal].coordinate.x) / 2.0
        if (middleHipX < .4 * bitmapWidth || middleHipX > .6 * bitmapWidth) return false

        return true
    }

    private fun restart() {
        // Reached only from the GOING branch of the restart button, just after onTerminated has
        // gone through stopStoreVideo. Here the reference is simply dropped.
        videoEncoder = null
        startToTrigger()
    }

    private var drawEndCount = 0
    /**
     * Called from init, restart, onTerminated and the restart button. It zeroes the counts and
     * hides restart and both share buttons. Clearing videoSavedPath leaves shareVideo with no
     * path. Analysis is unpaused last.
     */
    private fun startToTrigger() {
        skipCount = 0
        tripCount = 0

        drawEndCount = 0
        widgetResource.activity.runOnUiThread {
            widgetResource.switchCameraButton.visibility = View.VISIBLE
            widgetResource.restartButton.visibility = View.INVISIBLE
            widgetResource.exitButton.visibility = View.VISIBLE

            widgetResource.shareImgButton.visibility = View.INVISIBLE
            widgetResource.shareVideoButton.visibility = View.INVISIBLE
        }

        videoSavedPath = null

        stage = Stage.TO_TRIGGER
        pauseAnalysis = false
    }

    private fun processToTrigger(bitmap: Bitmap, canvas: Canvas) {
        val toPoseList = ArrayList<Person>()
        // Poses are copied into a list, and the frame is drawn before the trigger test, so the
        // frame that meets the pose checks still shows the guide.
        val poses = poseDetector.estimatePoses(bitmap)
        for (person in poses) toPoseList.add(person)

        drawToTrigger(canvas, bitmap, toPoseList)
        if (trigger(toPoseList, bitmap.width, bitmap.height)) {
            startCountDown()
        }
    }

    /**
     * Runs on the third countdown Timer thread when the countdown reaches 0.
     */
    internal fun startGoing() {
        timeOutCount = -1

        goingStartTimeMs = System.currentTimeMillis()
        goingFrameCount = 0

        skipCount = 0
        tripCount = 0
        drawEndCount = 0
        // Set last: the analyzer thread reads GOING only with the new start time and counts.
        stage = Stage.GOING

        widgetResource.activity.runOnUiThread {
            widgetResource.switchCameraButton.visibility = View.INVISIBLE
            widgetResource.restartButton.visibility = View.VISIBLE
            widgetResource.exitButton.visibility = View.VISIBLE

            widgetResource.shareImgButton.visibility = View.INVISIBLE
            widgetResource.shareVideoButton.visibility = View.INVISIBLE
        }

        // Resetting the model keeps state from an earlier run from affecting the new count.
        skipModel?.reset()
    }

    /**
     * Builds DCIM/<videoDir>/yyyyMMddHHmmssSSS.mp4 and creates the folder if needed. Millisecond
     * timestamps keep names distinct between sessions.
     */
    private fun newStoreVideoPath(): String {
        val now = Date()
        val formatter = SimpleDateFormat("yyyyMMddHHmmssSSS")
        val dateStr = formatter.format(now)

        val pathRef = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + widgetResource.activity.getString(R.string.videoDir)
        val newFilePath = File(pathRef)
        if (!newFilePath.exists()) {
            newFilePath.mkdirs()
        }
        return pathRef + File.separator + dateStr + ".mp4"
    }

    /**
     * Uses a fixed name in the app's external pictures folder, so each new result replaces the
     * previous one.
     */
    private fun getLastResultPath(): String {
        val file = liveView.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.toString() + File.separator + "result." + "jpg"
    }
    /**
     * Writes a JPEG at quality 100. Failures are printed and otherwise ignored.
     */
    private fun bitmap2JpgFile(bitmap: Bitmap, jpgPath: String) {
        try {
            FileOutputStream(File(jpgPath)).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when video saving is off. With needDelete, the file named by the unfinished
     * marker is deleted 100 ms later on a Timer thread, and if it is the current videoSavedPath
     * that path is cleared. Otherwise the marker is cleared and a media scan broadcast makes the
     * finished file visible to galleries. The encoder reference is dropped in both cases.
     */
    private fun stopStoreVideo(needDelete:Boolean=false) {
        if (!prefSaveVideo)
            return

        if (videoEncoder != null) {
            videoEncoder!!.stop()

            if (needDelete) {
                var fileToDelete = ""
                if (pref != null) fileToDelete = pref!!.getString(prefLastNotFinishVideoFileKey, "") ?: ""
                if (fileToDelete.length > 0) {
                    if (videoSavedPath == fileToDelete) {
                        videoSavedPath = null
                    }
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            deleteFile(fileToDelete)
                        }
                    }, 100)
                }
            } else {
                setNotFinishVideoFile("")
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val f = File(videoSavedPath!!)
                val contentUri = Uri.fromFile(f)
                mediaScanIntent.data = contentUri
                liveView.context.sendBroadcast(mediaScanIntent)
            }
            videoEncoder = null
        }
    }

    /**
     * stage is set first because every countdown step checks it. Recording starts before the first
     * countdown frame, so the digits appear in the video.
     */
    private fun startCountDown() {

        stage = Stage.COUNT_DOWN
        if (prefSaveVideo) {
            startStoreVideo()
        }
        countDownCount = 3
        if (pauseAnalysis) {
            return
        }
        soundPlayer.playCountDown(3)
        // The three chained timers, each countDownSpanMs apart, show 2 at 1 s, 1 at 2 s, and 0
        // with startGoing at 3 s. Each step does nothing if the stage has changed, for example
        // through restart or back. If analysis is paused, the chain stops at that digit with the
        // stage left at COUNT_DOWN.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                if (stage == Stage.COUNT_DOWN) {
                    countDownCount = 2
                    if (pauseAnalysis) return
                    soundPlayer.playCountDown(2)
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            if (stage == Stage.COUNT_DOWN) {
                                countDownCount = 1
                                if (pauseAnalysis) return
                                soundPlayer.playCountDown(1)
                                Timer().schedule(object : TimerTask() {
                                    override fun run() {
                                        if (stage == Stage.COUNT_DOWN) {
                                            countDownCount = 0
                                            if (pauseAnalysis) return
                                            soundPlayer.playCountDown(0)
                                            startGoing()
                                        }
                                    }
                                }, countDownSpanMs)
                            }
                        }
                    }, countDownSpanMs)
                }
            }
        }, countDownSpanMs)
        widgetResource.activity.runOnUiThread {
            widgetResource.switchCameraButton.visibility = View.INVISIBLE
            widgetResource.restartButton.visibility = View.VISIBLE
            widgetResource.exitButton.visibility = View.VISIBLE

            widgetResource.shareImgButton.visibility = View.INVISIBLE
            widgetResource.shareVideoButton.visibility = View.INVISIBLE
        }
    }

    /**
     * The size of the last frame is the encoder's frame size. It stays 0 until the first frame
     * arrives.
     */
    private var bitmapWidth = 0
    private var bitmapHeight = 0
    /**
     * Stops any encoder still running and starts a new file. The path is marked as unfinished
     * until stopStoreVideo(false) clears the mark.
     */
    private fun startStoreVideo() {
        if (videoEncoder != null) videoEncoder!!.stop()

        videoSavedPath = newStoreVideoPath()
        videoEncoder = SurfaceEncoder(videoSavedPath!!, bitmapWidth, bitmapHeight, 30)
        if (videoSavedPath != null) {
            setNotFinishVideoFile(videoSavedPath!!)
        }
    }
    private fun processCountDown(bitmap: Bitmap, canvas: Canvas) {
        drawCountDown(canvas, bitmap)
        // The screen is drawn from the clean frame first. The digit is then painted onto the frame
        // bitmap itself, so the recording contains it.
        if (videoEncoder != null) {
            val countDownVideoCanvas = Canvas(bitmap)
            drawCountDownInfo(countDownVideoCanvas)
            videoEncoder!!.input(bitmap)
        }
    }

    /**
     * The frame clock, updated in onFrame until END, used for every elapsed and remaining time
     * calculation.
     */
    private var currentMillis: Long = -1L
    private var endMillis = -1L
    private var endDate: Date? = null
    private var goingFrameCount = 0
    private var skipCount = 0
    private var tripCount = 0
    /**
     * Acts only during GOING. With a real count above 0, the video is kept and a record with the
     * span measured so far is reported. With no jumps, the recording is deleted. Either way the
     * session goes back to waiting.
     */
    private fun onTerminated () {
        if (stage == Stage.GOING) {
            val realVideoSkipCount = getRealSkipCount().toLong()
            if (realVideoSkipCount > 0) {
                stopStoreVideo(false)
                onSportFinish(SportRecord(SportType.JumpRope, prefSkipMode, currentMillis - goingStartTimeMs, realVideoSkipCount, currentMillis, "t"))
            } else {
                stopStoreVideo(true)
            }
            startToTrigger()
        }
    }
    /**
     * Called on the analyzer thread before processGoing paints overlays on the bitmap, so
     * endBitmap is a clean copy of the final frame.
     */
    private fun end(bitmap: Bitmap) {
        stage = Stage.END

        endBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        widgetResource.activity.runOnUiThread {
            widgetResource.switchCameraButton.visibility = View.INVISIBLE
            widgetResource.restartButton.visibility = View.VISIBLE
            widgetResource.exitButton.visibility = View.VISIBLE

            widgetResource.shareImgButton.visibility = View.VISIBLE
            if (prefSaveVideo) {
                widgetResource.shareVideoButton.visibility = View.VISIBLE
            }
        }
        endMillis = currentMillis
        endDate = Date()
        // endDate is set before saveResult because drawResult formats it with a non-null
        // assertion.
        saveResult(bitmap)
        widgetResource.activity.runOnUiThread { setShareButtonPosition() }
        var goingSpan = endMillis - goingStartTimeMs
        // In Timing mode the configured span is reported, such as 60000 ms for 60 s, in place of
        // the measured span, which can overshoot by a frame.
        if (prefSkipMode == SportMode.Timing) {
            goingSpan = prefGoingSpanSec * 1000L
        }
        onSportFinish(SportRecord(SportType.JumpRope, prefSkipMode, goingSpan, getRealSkipCount().toLong(), currentMillis, ""))
    }

    /**
     * Timing ends when no time remains, and FixedCount ends when the real count reaches the
     * target. Free mode never ends here and only stops through onTerminated.
     */
    private fun isEnd(): Boolean {
        val leftSec = (prefGoingSpanSec * 1000 - (currentMillis - goingStartTimeMs)) / 1000f
        if (prefSkipMode == SportMode.Timing) {
            if (leftSec <= 0) {
                return true
            }
        } else if (prefSkipMode == SportMode.FixedCount && getRealSkipCount() >= prefCounting) return true
        return false
    }

    private fun processGoing(bitmap: Bitmap, canvas: Canvas) {
        ++goingFrameCount
        var leftSec = (prefGoingSpanSec * 1000 - (currentMillis - goingStartTimeMs)) / 1000f
        if (prefSkipMode == SportMode.Timing) {
            // This rounds the remaining seconds up. For example, 2.4 s gives 3, so the time-out
            // sounds for 3, 2, 1 and 0 each play on the first frame that reaches them.
            val time2go = (leftSec + .99999f).toInt()
            if (time2go in 0..3 && time2go != timeOutCount) {
                soundPlayer.playTimeOut(time2go)
                timeOutCount = time2go
            }
        }

        // Without a model the label is null, and the else branch leaves both counts unchanged.
        val label = skipModel?.predictRealLabel(bitmap)
        when (label) {
            SkipLabel.JUMP -> {
                ++skipCount
                soundPlayer.play(soundPlayer.idSkip)
            }
            SkipLabel.TRIP -> {
                ++tripCount
                if (skipCount < 0) {
                    skipCount = 0
                }
                soundPlayer.play(soundPlayer.idTrip)
            }
            else -> {

            }
        }

        drawGoing(canvas, bitmap)
        if (isEnd()){
            end(bitmap)
        }
        if (videoEncoder != null) {
            val goingVideoCanvas = Canvas(bitmap)
            drawSkipInfo(goingVideoCanvas)
            // On the frame where the session ends, the result card is also drawn into the
            // recording.
            if (isEnd())
                drawResult(goingVideoCanvas)
            videoEncoder!!.input(bitmap)
        }
    }

    /**
     * Height of the 9:16 area that fits the view. For example, 1080x2340 gives min(1920, 2340) =
     * 1920.
     */
    private fun getBitmapCanvasHeight(viewWidth: Int, viewHeight: Int): Float {
        return if (viewWidth*h2wRate < viewHeight) viewWidth*h2wRate else viewHeight.toFloat()
    }
    /**
     * Width of the same area. For example, 1080x2340 gives min(1316.25, 1080) = 1080.
     */
    private fun getBitmapCanvasWidth(viewWidth: Int, viewHeight: Int): Float {
        return if (viewHeight/h2wRate < viewWidth) viewHeight/h2wRate else viewWidth.toFloat()
    }

    /**
     * Spans 10–90% of the width and ends at the bottom of the 9:16 area. Its top is at 40% of that
     * height when isZh is true and 50% otherwise. Example for 1080x1920 with isZh false: (108,
     * 960, 972, 1920).
     */
    private fun getResultRect(viewWidth: Int, viewHeight: Int): RectF {
        val canvasHeight = getBitmapCanvasHeight(viewWidth, viewHeight)
        return RectF(viewWidth*0.1f, if (isZh()) 0.4f*canvasHeight else .5f*canvasHeight, viewWidth*.9f, canvasHeight*1f)
    }
    /**
     * True when the language code of the configuration locale ends with "zh".
     */
    private fun isZh(): Boolean {
        val locale = widgetResource.activity.resources.configuration.locale

        val language = locale.language
        return language.endsWith("zh")
    }
    /**
     * The text size is a twentieth of the canvas height, divided by 1.25 when isZh is false. For
     * 1080x1920 that gives 96 or 76.8. The icon is an eighth of the card width, and the text lines
     * follow at 1.5, 3.25, 5, 6.5 and 8 text sizes below the logo block. endDate must already be
     * set by end.
     */
    private fun drawResult(resultCanvas: Canvas) {
        val activity = widgetResource.activity
        val canvasWidth = resultCanvas.width
        val canvasHeight = resultCanvas.height

        val textSizeRate = 1f / 20f
        var textSize = canvasHeight * textSizeRate
        if (isZh().not()) {
            textSize /= 1.25f
        }

        val textPaint = Paint()
        textPaint.textSize = textSize
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.CENTER

        val paintBack = Paint()
        paintBack.color = 0x88000000.toInt()
        paintBack.style = Paint.Style.FILL

        var rect = getResultRect(resultCanvas.width, resultCanvas.height)
        val x1 = rect.left.toFloat()
        var y1 = rect.top.toFloat()
        val x2 = rect.right.toFloat()
        val y2 = rect.bottom.toFloat()

        val rectPadding = canvasWidth * .1f
        val rectRadius = rectPadding
        resultCanvas.drawRoundRect(x1, y1, x2, y2, rectRadius, rectRadius, paintBack);

        val rectWide = (x2 - x1).toInt()
        val block = rectWide / 8
        val iconSize = block

        val drawable: Drawable? = ContextCompat.getDrawable(widgetResource.activity, R.drawable.ic_logo)
        if (drawable != null) {
            var offsetX = (x1+x2) / 2
            offsetX -= iconSize / 2
            val offsetY = (y1 + block*.25).toInt()
            drawable.bounds = Rect(offsetX.toInt(), offsetY, offsetX.toInt()+iconSize
                    , (offsetY+iconSize.toFloat()*1.2f).toInt())
            drawable.draw(resultCanvas)

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.color = 0xFFFF7F00.toInt()
            val appInfo = widgetResource.activity.packageManager.getPackageInfo(widgetResource.activity.packageName, 0).applicationInfo
            val labelID = appInfo.labelRes
            textPaint.textSize = iconSize.toFloat()/2
            resultCanvas.drawText(widgetResource.activity.resources.getString(labelID), (x1+x2) / 2, y1+iconSize*2f, textPaint)
        }

        y1 += block*2f

        textPaint.textSize = textSize
        textPaint.textAlign = Paint.Align.LEFT
        var txtSpan: String
        // Timing mode shows the configured span text. Other modes show the measured seconds to one
        // decimal, using endMillis.
        if (prefSkipMode == SportMode.Timing) {
            textPaint.color = Color.WHITE
            txtSpan = "" + activity.getString(R.string.DurationColon) + " " + getGoingSpanTimeText()

        } else {
            textPaint.color = 0xFFFFA500.toInt()
            val realDuration = String.format(" %.1f " + activity.getString(R.string.sec), (endMillis - goingStartTimeMs) / 1000f)
            txtSpan = activity.getString(R.string.DurationColon) + " " +realDuration
        }
        var y = y1 + 1.5f * textSize
        textPaint.textAlign = Paint.Align.LEFT
        resultCanvas.drawText(txtSpan, x1+textSize, y, textPaint)

        y = y1 + 3.25f * textSize
        textPaint.color = Color.WHITE
        textPaint.textAlign = Paint.Align.RIGHT
        textPaint.color = if (prefSkipMode == SportMode.Timing) 0xFFFFA500.toInt() else Color.WHITE
        textPaint.textAlign =  Paint.Align.LEFT
        resultCanvas.drawText(activity.getString(R.string.JumpsColon) + " " + getRealSkipCount(), x1+textSize, y, textPaint)

        textPaint.color = Color.WHITE
        textPaint.textAlign =  Paint.Align.LEFT
        resultCanvas.drawText(activity.getString(R.string.Interruptions) + ": " + tripCount, x1+textSize, y1 + 5.0f * textSize, textPaint)


        textPaint.textAlign =  Paint.Align.LEFT
        val sdf = SimpleDateFormat(activity.getString(R.string.dateFormat))
        val dateStr = sdf.format(endDate!!)
        textPaint.textSize = textSize/2

        resultCanvas.drawText(dateStr, x1+textSize, y1 + 6.5f * textSize, textPaint)

        if (prefSaveVideo) {
            textPaint.textAlign =  Paint.Align.LEFT
            textPaint.textSize = textSize/2
            resultCanvas.drawText(activity.getString(R.string.watchPlayback), x1+textSize, y1 + 8f * textSize, textPaint)
        }


    }
    private fun drawEnd(bitmap: Bitmap, canvas: Canvas) {
        drawBitmap(canvas, bitmap)
        drawSkipInfo(canvas)
        drawResult(canvas)
    }

    /**
     * The canvas is always 1080x1920, whatever the screen size. The raw frame is written to the
     * result path first and then replaced by the composed card at the same path.
     */
    private fun saveResult(origBitmap: Bitmap) {
        val saveInHeight = (1080f*h2wRate).toInt()
        val saveBitmap = Bitmap.createBitmap(1080, saveInHeight, Bitmap.Config.ARGB_8888)
        val saveCanvas = Canvas(saveBitmap)
        drawBitmap(saveCanvas, origBitmap)
        bitmap2JpgFile(origBitmap, getLastResultPath())

        drawSkipInfo(saveCanvas)
        drawResult(saveCanvas)
        bitmap2JpgFile(saveBitmap, getLastResultPath())
    }

    private var endBitmap: Bitmap? = null
    /**
     * The screen shows endBitmap, so the display freezes on the final frame while analysis runs.
     * The video gets a mutable copy with the overlays painted on it.
     */
    private fun processEnd(bitmap: Bitmap, canvas: Canvas) {
        if (endBitmap != null) {
            drawEnd(endBitmap!!, canvas)
            if (videoEncoder != null) {
                val endVideoBitmap = endBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                endVideoBitmap.setHasAlpha(false)
                val endVideoCanvas = Canvas(endVideoBitmap)
                drawSkipInfo(endVideoCanvas)
                drawResult(endVideoCanvas)
                videoEncoder!!.input(endVideoBitmap)
            }
        }
        ++drawEndCount
        // Once two END frames have been handled, the recording is finalized and analysis pauses.
        if (drawEndCount >= 2) {
            stopStoreVideo(false)
            pauseAnalysis = true
        }
    }

    private fun delayDrawPersonSketch() {
        // Draws on a Timer thread after 30 ms so the guide outline appears before the first camera
        // frame.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                val canvas = lockCanvas()
                if (canvas != null) {
                    drawPersonSketch(canvas)
                    unlockCanvas(canvas)
                }
            }
        }, 30)
    }
    /**
     * In END the result is redrawn after 30 ms if the stage is still END, and in TO_TRIGGER the
     * guide is redrawn. Analysis is unpaused in every stage.
     */
    fun resume() {
        if (stage == Stage.END) {
            val bitmap = endBitmap
            if (bitmap != null) {
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            if (stage == Stage.END) {
                                val canvas = lockCanvas()
                                if (canvas != null) {
                                    drawEnd(bitmap, canvas)
                                    unlockCanvas(canvas)
                                }
                            }
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }, 30)
            }
        } else if (stage == Stage.TO_TRIGGER) {
            delayDrawPersonSketch()
        }
        pauseAnalysis = false
    }

    private var imageAnalysis: ImageAnalysis? = null
    /**
     * A fresh ImageAnalysis is made for each start, and the return value is camera.start's result.
     */
    fun start(): Boolean {
        imageAnalysis = newImageAnalysis()
        var started = camera.start(imageAnalysis!!, prefLensFacing)
        if (stage  == Stage.TO_TRIGGER) {
            delayDrawPersonSketch()
        }
        return started
    }

    /**
     * Waits up to 1 s for a frame still in progress, then stops a recording: one cut short before
     * the end is deleted.
     */
    override fun close() {
        executor.shutdown()
        executor.awaitTermination(1_000, TimeUnit.MILLISECONDS)
        stopStoreVideo(stage != Stage.END)
    }
    fun onPause() {
        // The flag is set before stopping the camera, so any frame still arriving is dropped.
        pauseAnalysis = true
        camera.stop()
    }

    override fun onSportStart(sportType: SportType, mode: SportMode, standard: Long, pref: SharedPreferences?) {
        prefSkipMode = mode
        if (prefSkipMode == SportMode.Timing)
            // Adding 0.5 before truncating rounds to the nearest whole number. For example, 59.6
            // becomes 60. Only the target of the chosen mode changes.
            prefGoingSpanSec = (standard + 0.5).toInt()
        else
            prefCounting = (standard + 0.5).toInt()
    }

    override fun onSportFinish(record: SportRecord) {
        (widgetResource.activity as SportFinishHelper).onSportFinish(record)
    }

    private fun doBackPressed() {
        widgetResource.activity.onBackPressed()
    }
    override fun onBackPressed(): Boolean {
        // A second press within 1 s ends a GOING run through onTerminated and returns false so the
        // back action proceeds. A first press during GOING is consumed and shows a toast, and in
        // other stages back is not consumed. The timestamp is only recorded during GOING.
        if (System.currentTimeMillis() - lastBackPressMillis < 1000L) {
            onTerminated()
            return false
        }
        if (stage == Stage.GOING) {
            lastBackPressMillis = System.currentTimeMillis()
            Toast.makeText(liveView.context, "\u6b63\u5728\u8df3\u7ef3\u4e2d\uff0c\u518d\u6309\u4e00\u6b21\u9000\u51fa", Toast.LENGTH_SHORT).show()
            return true
        }
        return false
    }
    /**
     * Transitions are TO_TRIGGER to COUNT_DOWN to GOING to END, and restart, back or onTerminated
     * return to TO_TRIGGER.
     */
    enum class Stage {
        TO_TRIGGER, COUNT_DOWN, GOING, END
    }
}
