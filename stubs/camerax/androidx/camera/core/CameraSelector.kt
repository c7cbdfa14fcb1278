// Stand-in for CameraX (androidx.camera), which no registry here serves: only the members this
// project calls. It stands for the camera device; see the README.
package androidx.camera.core

/** Chooses a camera by the way its lens faces. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1

        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
