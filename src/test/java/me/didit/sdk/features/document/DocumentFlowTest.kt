/*
 * Drives the whole document step through VerificationActivity against a BackendStandIn session
 * whose OCR step allows only Spanish identity cards by camera scan, followed by AML. openCamera
 * writes a grey PNG for the camera, starts verification and walks the screens to the front
 * capture. answerCameraRequest answers the capture screen's permission prompt. film lets a second
 * pass so the capture has video frames. One test grants the camera and captures both sides; the
 * other refuses it and expects no photo.
 */
package me.didit.sdk.features.document

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DocumentFlowTest {
    // Effects run on the test thread: with the rule's default unconfined dispatcher, a flow that the
    // camera's thread sets would recompose and lay out the screen on that thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val backend = BackendStandIn(
        """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[
        {"step":"OCR","settings":{"documents_allowed":{"ESP":["identity_card"]},"image_capture_methods_allowed":["CAMERA_SCAN"]}},
        {"step":"AML"}]}""",
    ).start()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = backend.stop()

    /**
     * await polls the semantics tree for up to 10 s until at least one node has the text. It
     * accepts several matches, whereas click's onNodeWithText then needs exactly one.
     */
    private fun await(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        await(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Starts the flow and opens the front's camera, which plays a plain grey picture. */
    private fun openCamera(): ActivityScenario<VerificationActivity> {
        // A plain grey picture: the detector sees no document, so only the button captures.
        val picture = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        val image = BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.GRAY; fillRect(0, 0, 320, 200) }
        ImageIO.write(image, "png", picture)
        System.setProperty("didit.camera.image", picture.path)
        // The frame handler receives this value as each frame's rotation; CameraManagerTest sets
        // it to 90 and sees 90 in the handler.
        System.setProperty("didit.camera.rotation", "0")
        DiditSdk.startVerification(app, backend.sessionId, backend.sessionToken, Configuration()) {}
        // startVerification starts the activity from the application, and nextStartedActivity
        // takes that intent so the scenario launches the same activity.
        val scenario = ActivityScenario.launch<VerificationActivity>(shadowOf(app).nextStartedActivity)
        click("Start")
        click("Continue")
        // Spain is the only allowed country, so the test waits for its name before pressing the
        // capture button.
        await("Spain")
        click("Take a photo of the front")
        return scenario
    }

    /** Answers the camera permission request that the capture screen made. */
    private fun answerCameraRequest(scenario: ActivityScenario<VerificationActivity>, granted: Boolean) {
        var request: PermissionsRequest? = null
        // Polls on the activity's thread for up to 5 s until the shadow has recorded a permission
        // request, because the request comes only after the capture screen appears.
        compose.waitUntil(5_000) {
            scenario.onActivity { request = shadowOf(it).lastRequestedPermission }
            request != null
        }
        val asked = request!!
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Granting on the shadow before delivering the result means that later permission checks
        // also see the camera as allowed.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Robolectric does not answer the prompt itself, so the result is delivered by hand with
        // the recorded request code and permissions.
        scenario.onActivity { it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result)) }
    }

    /** Lets the camera run a second, so that the capture's video has frames. */
    private fun film() {
        val start = System.currentTimeMillis()
        // Uses waitUntil as a one-second wait, so the UI keeps being processed while the test
        // waits, unlike a bare Thread.sleep.
        compose.waitUntil(5_000) { System.currentTimeMillis() - start > 1_000 }
    }

    @Test
    fun capturesBothSidesWithTheirVideoOnceTheCameraIsAllowedAndReachesTheNextStep() {
        // One entry per OCR upload, holding the names of its multipart parts.
        val uploads = mutableListOf<Set<String>>()
        val ocr = backend.handlers.getValue("/v1/kyc/ocr/")
        // Wraps the existing handler: it records the part names, then delegates, so the backend
        // still answers as before.
        backend.handlers["/v1/kyc/ocr/"] = { uploads += BackendStandIn.parts(it).keys; ocr(it) }
        openCamera().use {
            answerCameraRequest(it, granted = true)
            click("Take photo")
            // Retake returns to scanning before any photo is kept, which checks that the review
            // can be undone.
            click("Retake")
            film()
            click("Take photo")
            click("Use this photo")
            await("Back of your document")
            film()
            click("Take photo")
            // The backend takes the back but its answer is lost: the flow goes on from the step it is at.
            backend.loseNextAnswers = 1
            click("Use this photo")
            click("Continue")
            await("Done")
        }
        // Even though the back's answer was lost, the session still advanced to AML.
        assertEquals("AML", backend.currentStep)
        // Both the front and the back uploads must carry a video_0 part.
        assertEquals(listOf(true, true), uploads.map { "video_0" in it })
    }

    @Test
    fun aRefusedCameraIsReportedAndTakesNoPhoto() {
        openCamera().use {
            answerCameraRequest(it, granted = false)
            // Waits for an event whose body mentions NO_PERMISSIONS_GIVEN. clone reads a copy, so
            // the recorded body is not consumed.
            compose.waitUntil(5_000) { backend.events.any { event -> event.body.clone().readUtf8().contains("NO_PERMISSIONS_GIVEN") } }
            click("Take photo")
            // With the camera refused, pressing Take photo must not reach the review screen.
            compose.onNodeWithText("Use this photo").assertDoesNotExist()
        }
    }
}
