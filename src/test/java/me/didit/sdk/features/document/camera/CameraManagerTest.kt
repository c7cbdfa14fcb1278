/*
 * Tests CameraManager with a camera that serves the 64x48 PNG named by "didit.camera.image" at
 * rotation 90, both set in @Before. The first test counts handler calls while frame processing is
 * on and checks that they stop once it is off. The second takes a photo, checks its 48x64 size,
 * and expects an error when capturing after stopSession. The third checks that each listed camera
 * option binds a lens facing the matching way. Every test calls cleanup at its end.
 */
package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class CameraManagerTest {
    // Effects run on the test thread: with the rule's default unconfined dispatcher, a flow that the
    // camera's thread sets would recompose and lay out the preview on that thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @Before
    fun cameraPicture() {
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file)
        System.setProperty("didit.camera.image", file.path)
        System.setProperty("didit.camera.rotation", "90")
    }

    @Test
    fun framesReachTheHandlerOnlyWhileProcessingIsEnabled() {
        val manager = CameraManager(rule.activity, CameraSelector.DEFAULT_FRONT_CAMERA, true)
        val frames = AtomicInteger()
        // Counts only frames reported at rotation 90, so the count also proves that the rotation
        // property reached the handler.
        manager.setFrameHandler { _, _, _, _, rotation -> if (rotation == 90) frames.incrementAndGet() }
        manager.setFrameProcessingEnabled(true)
        // Composing CameraPreview starts the camera; before setContent no frames flow.
        rule.setContent { CameraPreview(manager, Modifier, 0) {} }
        rule.waitUntil(5000) { frames.get() > 2 }
        assertTrue(manager.isFirstFrameReceived.value)

        manager.setFrameProcessingEnabled(false)
        // The first 200 ms let any frame already in flight arrive. After that, 300 ms with no new
        // calls shows that the frames were gated off.
        Thread.sleep(200)
        val count = frames.get()
        Thread.sleep(300)
        assertEquals(count, frames.get())
        manager.cleanup()
    }

    @Test
    fun capturePhotoReturnsThePictureUprightAndNothingWithoutSession() {
        val manager = CameraManager(rule.activity, CameraSelector.DEFAULT_BACK_CAMERA, false)
        rule.setContent { CameraPreview(manager, Modifier, 0) {} }
        rule.waitUntil(5000) { manager.isFirstFrameReceived.value }
        var picture: Bitmap? = null
        manager.capturePhoto { bitmap, _ -> picture = bitmap }
        // The callback runs once the main looper is idled, so picture is read only after this
        // point.
        shadowOf(Looper.getMainLooper()).idle()
        // The 64x48 source at rotation 90 must come back as width 48 and height 64.
        assertEquals(48 to 64, picture!!.width to picture!!.height)

        var error: Exception? = null
        manager.stopSession()
        // After stopSession there is no session, so the callback must get an exception instead of
        // a bitmap.
        manager.capturePhoto { _, e -> error = e }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(error)
        manager.cleanup()
    }

    @Test
    fun eachCameraOptionBindsItsOwnLens() {
        // Lists the front camera first, then the back camera, with these labels.
        val options = runBlocking { CameraManager.availableCameraOptions(rule.activity) }
        assertEquals(listOf("Front camera", "Back camera"), options.map { it.label })
        options.forEach { option ->
            val manager = CameraManager(rule.activity, option.selector, option.isFront)
            // Binds directly through startSession, without CameraPreview, so the bound camera's
            // lens facing can be compared with the option.
            runBlocking { manager.startSession(rule.activity) }
            assertEquals(option.isFront, manager.camera?.cameraInfo?.lensFacing == CameraSelector.LENS_FACING_FRONT)
            manager.cleanup()
        }
    }
}
