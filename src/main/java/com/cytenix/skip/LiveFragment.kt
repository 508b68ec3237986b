/*
 * Runs a camera-based jump-rope counting screen. The constructor builds the pose detector, an
 * optional SkipModel, the camera and the sound player. onViewCreated bundles these with the
 * screen's buttons into a LiveSkipCase and passes it the sport settings stored so far. Counting
 * starts in onResume only when camera permission is granted: it resumes LiveSkipCase, then opens
 * the camera, whose callback starts it. onPause pauses it under the same check. A denied
 * permission is saved in shared preferences. Teardown is split: onDestroyView closes LiveSkipCase,
 * and onDestroy closes the model and releases the sounds.
 */
package com.cytenix.skip

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Process
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.cytenix.android.BackHandledFragment
import com.cytenix.android.CameraEx
import com.cytenix.sdk.skip.DeviceType
import com.cytenix.sdk.skip.SkipModel
import org.tensorflow.lite.examples.poseestimation.data.Device
import org.tensorflow.lite.examples.poseestimation.ml.ModelType
import org.tensorflow.lite.examples.poseestimation.ml.MoveNet

/**
 * A Context is taken in the constructor because the models, camera, sounds and preferences are all
 * created before the fragment is attached.
 */
class LiveFragment(context:Context): BackHandledFragment(), SportStartHelper,SportFinishHelper {
    var sportStartHelper:SportStartHelper? = null
    private val soundPlayer = SoundPlayer(context)
    /**
     * This is null when creation fails on both GPU and CPU, and LiveSkipCase receives the nullable
     * value.
     */
    private val skipModel:SkipModel? = createSkipModel(context)

    private val poseDetector: MoveNet = createPoseDetector(context)

    private lateinit var liveSkip: LiveSkipCase

    private lateinit var liveView: SurfaceView

    private val cameraSource: CameraEx = CameraEx(context)

    private var sportType:SportType = SportType.JumpRope
    private var sportMode:SportMode = SportMode.Timing
    private var standard = 60L
    private var modelPos = 1
    private var device = Device.NNAPI
    /**
     * These are the preferences handed over by onSportStart. They are forwarded unchanged to
     * LiveSkipCase and are separate from pref below.
     */
    private var sportPref:SharedPreferences? = null
    private var refuseCameraPermission = false
    private var pref: SharedPreferences? = context.getSharedPreferences(Global.sportSettingsPreferencesName, Context.MODE_PRIVATE)
    private val refuseCameraPermissionKey = "refuseCameraPermission"
    private val sportModeKey = "sportMode"
    private val standardKey = "standard"
    /**
     * This block must stay below pref and the key properties. Kotlin runs initializers in
     * declaration order, so reading them earlier would see null.
     */
    init {
        loadPref()
    }
    private fun loadPref(){
        pref?.apply {
            refuseCameraPermission = this.getBoolean(refuseCameraPermissionKey,false)
        }
    }
    private fun savePref(){
        pref?.apply {
            val editPref = this.edit()
            editPref.putBoolean(refuseCameraPermissionKey,refuseCameraPermission)
            // apply() writes in the background and does not report failure.
            editPref.apply()
        }
    }

    /**
     * The launcher is registered as a property, so it exists before the fragment is created, as
     * the Activity Result API requires. Only a denial is handled in the callback; a grant leaves
     * starting to onResume's permission check.
     */
    private val requestCameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()
        ){ if (!it) {
        refuseCameraPermission = true
        savePref()

        AlertDialog.Builder(requireContext())
            .setTitle(requireContext().getString(R.string.pleaseConfirm))
            .setMessage("由于用户拒绝了摄像头授权，跳绳计数功能无法进行。如需实现该功能，请前往手机设置中开启本应用程序摄像头权限，或者卸载重装本应用程序进行重新授权")
            .setPositiveButton("确认"){ _, _ -> requireActivity().onBackPressed()}
            .create().show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment the system made again takes back the mode and target it was started with.
        savedInstanceState?.let { onSportStart(sportType, it.getSerializable(sportModeKey) as SportMode, it.getLong(standardKey), sportPref) }
        // A dialog appears only when permission is missing; otherwise this returns at once.
        tryRequestCameraPermission()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ):View? {
        return inflater.inflate(R.layout.fragment_live, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The mode is stored as Serializable, which the cast in onCreate relies on when restoring
        // it.
        outState.putSerializable(sportModeKey, sportMode)
        outState.putLong(standardKey, standard)
    }

    private fun createPoseDetector(context: Context): MoveNet {
        return try {
            // NNAPI is tried first; if creation throws, the CPU delegate is used with the same
            // model type.
            MoveNet.create(context, Device.NNAPI,ModelType.Lightning)
        } catch (e:Exception){
            MoveNet.create(context,Device.CPU,ModelType.Lightning)
        }

    }

    fun createSkipModel (context: Context): SkipModel? {
        return  try {
            // The fallback order is GPU, then CPU, then null, so the fragment still builds when no
            // model can be made.
            SkipModel.create(context, "YOUR_SKIP_SDK_KEY",DeviceType.GPU)
        } catch (e:Exception){
            try {
                SkipModel.create(context, "YOUR_SKIP_SDK_KEY", DeviceType.CPU)
            } catch (e1: Exception){
                null
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        liveView= requireView().findViewById(R.id.liveView)
        val switchCameraButton:ImageButton = view.findViewById(R.id.switchCameraButton)
        val shareImgButton:ImageButton  = view.findViewById(R.id.shareImgButton)
        val shareVideoButton:ImageButton  = view.findViewById(R.id.shareVideoButton)
        val exitButton:ImageButton  = view.findViewById(R.id.exitButton)
        val restartButton:ImageButton  = view.findViewById(R.id.restartButton)
        val widgetResource =
            WidgetResource(requireActivity(),switchCameraButton,restartButton,exitButton,shareImgButton,shareVideoButton)
        liveSkip = LiveSkipCase(liveView,soundPlayer,poseDetector, skipModel,cameraSource,widgetResource)
        // LiveSkipCase gets the settings present at this point. Later onSportStart calls only
        // update this fragment's fields.
        liveSkip.onSportStart(sportType,sportMode,standard,sportPref)
    }

   fun tryRequestCameraPermission(){
        if(!isCameraPermissionGranted()){
            if(refuseCameraPermission) {
                // Agreeing asks the system for permission. Declining leaves through back handling,
                // so counting never starts.
                AlertDialog.Builder(requireContext())
                    .setTitle("权限申请说明")
                    .setMessage("跳绳计数功能需要采集摄像头视频进行AI人体姿态识别和计数，需要用户授权摄像头权限。")
                    .setPositiveButton("同意") { _, _ ->
                        requestCameraPermission()
                    }
                    .setNegativeButton("不同意") { _, _ ->
                        requireActivity().onBackPressed()
                    }.create().show()
            }else{
                AlertDialog.Builder(requireContext())
                    .setTitle("权限申请说明")
                    .setMessage("跳绳计数功能需要采集摄像头视频进行AI人体姿态识别和计数，需要用户授权摄像头权限。")
                    .setPositiveButton("同意"){ _, _ ->
                        requestCameraPermission()
                    }
                    .setNegativeButton("不同意"){ _, _ ->
                        requireActivity().onBackPressed()
                    }.create().show()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement SportStartHelper, or this cast throws
        // ClassCastException.
        sportStartHelper = context as SportStartHelper
    }

    override fun onDetach() {
        super.onDetach()
        sportStartHelper = null
    }

    private fun startSkip() {
        // LiveSkipCase starts only from the open callback, so counting begins once the camera is
        // ready.
        cameraSource.open{
            liveSkip.start()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // liveSkip is lateinit, so this relies on onViewCreated having run for this view.
        liveSkip.close()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The model and sounds live as long as the fragment, not the view, so a recreated view
        // reuses them.
        skipModel?.close()
        soundPlayer.release()
    }

    override fun onStart() {
        super.onStart()

    }

    override fun onStop() {
        super.onStop()

    }

    override fun onResume() {
        super.onResume()
        if(isCameraPermissionGranted()){
            // The resume comes before the camera opens, and start then follows from the open
            // callback.
            liveSkip.resume()
            startSkip()
        }
    }

    override fun onPause() {
        super.onPause()
        if(isCameraPermissionGranted())
        liveSkip.onPause()
    }

    private fun isCameraPermissionGranted():Boolean{
       // A local copy lets the null check smart-cast the context property.
       val context = context
       return context != null && context.checkPermission(
           Manifest.permission.CAMERA,
           Process.myPid(),
           Process.myUid()
       )== PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission(){
        // This check stops the system prompt from being launched when permission is already
        // granted.
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * This only records the values. They reach LiveSkipCase at the next onViewCreated, or are
     * saved for recreation.
     */
    override fun onSportStart(sportType: SportType,sportMode: SportMode,standard:Long,pref:SharedPreferences?) {
        this.sportType = sportType
        this.sportMode = sportMode
        this.standard = standard
        this.sportPref = pref
    }

    override fun onBackPressed():Boolean {
        // The back decision is delegated entirely to LiveSkipCase.
        return liveSkip.onBackPressed()
    }

    override fun onSportFinish(record: SportRecord) {

    }

}
