// Stand-in for CameraX (androidx.camera), which no registry here serves: it reports a front and a
// back camera and binds use cases to the stand-in camera device.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner

class ProcessCameraProvider private constructor() {
    val availableCameraInfos = listOf(CameraInfo(CameraSelector.LENS_FACING_FRONT), CameraInfo(CameraSelector.LENS_FACING_BACK))

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera =
        Camera(availableCameraInfos.first { it.lensFacing == cameraSelector.lensFacing }, useCases.toList())

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { it.camera?.close() }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        suspend fun awaitInstance(context: Context): ProcessCameraProvider = instance
    }
}
