/*
 * Tests FrontCameraCapture's two helpers on Robolectric. findFrontCameraId must return null while
 * only a back-facing camera is registered, and "1" once a front-facing camera is added.
 * mirrorBitmap must keep the width and flip pixels horizontally. lens builds shadow camera
 * characteristics with only LENS_FACING set.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class FrontCameraCaptureTest {
    private fun lens(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
    }

    @Test
    fun findsTheFrontCameraOrNull() {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", lens(CameraCharacteristics.LENS_FACING_BACK))
        assertNull(FrontCameraCapture.findFrontCameraId(manager))
        shadowOf(manager).addCamera("1", lens(CameraCharacteristics.LENS_FACING_FRONT))
        assertEquals("1", FrontCameraCapture.findFrontCameraId(manager))
    }

    @Test
    fun mirrorMovesAPixelToTheMirroredX() {
        val mirrored = FrontCameraCapture.mirrorBitmap(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888))
        assertEquals(4, mirrored.width)
        // Legacy graphics (native has no Linux Arm build) keeps the matrix, not the pixels: apply it as
        // createBitmap does, shifted into the bounds. Pixel 0's centre lands on pixel 3's.
        val matrix = shadowOf(mirrored).createdFromMatrix
        // Mapping the source's 4x2 rectangle through the matrix gives where the mirrored image
        // lands. Subtracting that rectangle's left edge shifts coordinates back into 0..4.
        val bounds = RectF(0f, 0f, 4f, 2f).also { matrix.mapRect(it) }
        val centre = floatArrayOf(0.5f, 0.5f).also { matrix.mapPoints(it) }
        // Any translation in the matrix cancels out in the difference. With a flip, x 0.5 maps to
        // -0.5 and the bounds' left edge to -4, so -0.5 - (-4) = 3.5. The zero tolerance demands
        // that exact value.
        assertEquals(3.5f, centre[0] - bounds.left, 0f)
    }
}
