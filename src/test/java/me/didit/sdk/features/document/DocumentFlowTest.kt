package me.didit.sdk.features.document

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationActivity
import me.didit.stub.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DocumentFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val backend = BackendStandIn(
        """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[
        {"step":"OCR","settings":{"documents_allowed":{"ESP":["identity_card"]},"image_capture_methods_allowed":["CAMERA_SCAN"]}},
        {"step":"AML"}]}""",
    ).start()

    @After
    fun stop() = backend.stop()

    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        await(text)
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun capturesBothSidesWithARetakeAndReachesTheNextStep() {
        // A plain grey picture: the detector sees no document, so only the button captures.
        val picture = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        val image = BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.GRAY; fillRect(0, 0, 320, 200) }
        ImageIO.write(image, "png", picture)
        System.setProperty("didit.camera.image", picture.path)
        System.setProperty("didit.camera.rotation", "0")

        val app = ApplicationProvider.getApplicationContext<Application>()
        DiditSdk.startVerification(app, backend.sessionId, backend.sessionToken, Configuration()) {}
        ActivityScenario.launch<VerificationActivity>(shadowOf(app).nextStartedActivity).use {
            click("Start")
            click("Continue")
            await("Spain")
            click("Take a photo of the front")
            click("Take photo")
            click("Retake")
            click("Take photo")
            click("Use this photo")
            await("Back of your document")
            click("Take photo")
            click("Use this photo")
            click("Continue")
            await("Done")
        }
        assertEquals("AML", backend.currentStep)
    }
}
