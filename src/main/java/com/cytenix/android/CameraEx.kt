/*
 * Binds one CameraX use case at a time to the lifecycle of the given context and lets the caller
 * switch between back and front lenses. open obtains the camera provider asynchronously and must
 * complete, as its callback signals, before start, restart or switchFacing can succeed, since each
 * of them checks isOpen first. start records the facing and use case, which restart and
 * switchFacing reuse.
 */
package com.cytenix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

class CameraEx(private val context: Context) {
    private val permissions = listOf(Manifest.permission.CAMERA)
    private var cameraProvider: ProcessCameraProvider? = null
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var useCase: UseCase? = null
    /**
     * Returns false at the first permission in the list that is not granted.
     */
    private fun hasPermissions(): Boolean {
        for (i in permissions) {
            if (ContextCompat.checkSelfPermission(context, i) != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }

    fun open(callback: () -> Unit) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main thread, and callback fires only after cameraProvider is
        // set.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            callback()
        }, ContextCompat.getMainExecutor(context))
    }

    val isOpen: Boolean
        get() = cameraProvider != null

    fun getLensFacing(): Int? {
        return lensFacing
    }

    fun start(useCase: UseCase, lensFacing: Int): Boolean {
        // isFacingValid returns false while the provider is unset, so the dereferences below are
        // reached only after open has completed.
        if (!isFacingValid(lensFacing))
            return false
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        // Unbinding first leaves just this use case bound; the context must be a LifecycleOwner,
        // such as an activity.
        cameraProvider!!.unbindAll()
        cameraProvider!!.bindToLifecycle(context as LifecycleOwner, cameraSelector, useCase)
        this.lensFacing = lensFacing
        this.useCase = useCase
        return true
    }

    fun restart(): Boolean {
        if (isOpen && useCase != null)
            return start(useCase!!, lensFacing)
        return false
    }

    fun switchFacing(): Boolean {
        if (isOpen && useCase != null) {
            // Any facing other than back is treated as front, so this toggles between the two.
            if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                if (hasFrontCamera())
                    return start(useCase!!, CameraSelector.LENS_FACING_FRONT)
                return false
            } else {
                if (hasBackCamera())
                    return start(useCase!!, CameraSelector.LENS_FACING_BACK)
                return false
            }
        } else
            return false
    }

    fun isFacingValid(lensFacing: Int): Boolean {
        if (isOpen) {
            if (lensFacing == CameraSelector.LENS_FACING_BACK)
                return hasBackCamera()
            else
                return hasFrontCamera()
        } else
            return false
    }

    fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    fun stop() {
        cameraProvider?.unbindAll()
    }
}
