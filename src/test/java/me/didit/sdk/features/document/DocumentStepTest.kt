/*
 * Tests DocumentCoordinator's navigation and the document upload path. session starts a
 * BackendStandIn whose OCR step allows the given documents and methods, configures DiditSdk for
 * it, and fetches the current step so the step data is loaded. The navigation test skips this and
 * starts the coordinator with null data. The picker test drives DocumentStepView and feeds picker
 * results through the activity's shadow. The rejection test calls DocumentUploadManager directly.
 */
package me.didit.sdk.features.document

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.stub.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DocumentStepTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Null unless the test called session; stop then has nothing to shut down.
     */
    private var backend: BackendStandIn? = null
    private val coordinator = DocumentCoordinator()
    /**
     * A blank 40x30 bitmap used as the captured photo; its content does not matter to these
     * checks.
     */
    private val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)

    @After
    fun stop() {
        backend?.stop()
    }

    /** A session whose OCR step takes these documents and capture methods, loaded as the flow would. */
    private fun session(documents: String, methods: String) {
        val stand = BackendStandIn(
            """{"session_id":"s-1","session_token":"t-1","final_status":"Approved","steps":[
            {"step":"OCR","settings":{"documents_allowed":{"ESP":[$documents]},"image_capture_methods_allowed":[$methods]}},{"step":"AML"}]}""",
        ).start()
        backend = stand
        DiditSdk.configure(rule.activity, stand.sessionId, stand.sessionToken, Configuration())
        // fetchCurrentStep stores the step data on DiditSdk, and coordinator.start reads it from
        // there.
        runBlocking { StepRecovery.fetchCurrentStep("test") }
    }

    @Test
    fun anUploadedFrontAnsweredWithOcrBackLeadsToTheBackUploadAndBackAgain() {
        session(""""identity_card"""", """"UPLOAD"""")
        runBlocking { coordinator.start(SessionCurrentStep.OCR, DiditSdk.sessionStepData) }
        coordinator.didSelectDocument(DocumentType.IDENTITY_CARD, "ESP")
        // With only UPLOAD allowed, choosing a document opens UPLOAD_FRONT instead of a scan
        // screen.
        assertEquals(DocumentScreen.UPLOAD_FRONT, coordinator.currentScreen.value)
        rule.setContent { DocumentStepView(coordinator, totalFeatures = 2, currentFeatureIndex = 0, onComplete = {}) }

        val file = File.createTempFile("picked", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", file)
        val activity = shadowOf(rule.activity)
        // Presses Choose a photo, checks that the launched intent asks for images, and returns the
        // file's URI as a successful result.
        fun pick(picked: File) {
            rule.onNodeWithText("Choose a photo").performClick()
            val pick = activity.nextStartedActivityForResult.intent
            assertEquals("image/*", pick.type)
            activity.receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        // A stale picker entry: the file can't be opened, which fails as a file that is no image.
        pick(File(file.parentFile, "gone-${file.name}"))
        // States are compared with equals, so the error must carry exactly "not_an_image".
        rule.waitUntil(5_000) { coordinator.uploadManager.state.value == DocumentUploadState.Error("not_an_image") }
        rule.onNodeWithText("The upload failed: not_an_image").assertExists()
        pick(file)
        // A readable PNG is accepted, and the backend's answer moves the coordinator on to
        // UPLOAD_BACK.
        rule.waitUntil(5_000) { coordinator.currentScreen.value == DocumentScreen.UPLOAD_BACK }
        rule.onNodeWithText("Upload the back of your document").assertExists()

        // Back from UPLOAD_BACK returns to UPLOAD_FRONT rather than to the document selection.
        rule.onNodeWithText("Back").performClick()
        assertEquals(DocumentScreen.UPLOAD_FRONT, coordinator.currentScreen.value)
    }

    @Test
    fun navigationRetakesGoesBackAndStartsTheBackSideWhereTheFrontWasTaken() {
        // With null step data, choosing a document opens FRONT_SCAN.
        runBlocking { coordinator.start(SessionCurrentStep.OCR, null) }
        coordinator.didSelectDocument(DocumentType.IDENTITY_CARD, "ESP")
        assertEquals(DocumentScreen.FRONT_SCAN, coordinator.currentScreen.value)
        // The review screen holds the photo; retryCapture returns to scanning and clears
        // capturedDocument.
        coordinator.didCaptureForReview(photo)
        assertEquals(DocumentScreen.FRONT_QUALITY_CHECK, coordinator.currentScreen.value)
        coordinator.retryCapture()
        assertEquals(DocumentScreen.FRONT_SCAN, coordinator.currentScreen.value)
        assertNull(coordinator.capturedDocument.value)
        assertTrue(coordinator.canGoBack)
        // From FRONT_SCAN, goBack reaches SELECT, the first screen, where canGoBack becomes false.
        coordinator.goBack()
        assertEquals(DocumentScreen.SELECT, coordinator.currentScreen.value)
        assertFalse(coordinator.canGoBack)

        coordinator.didSelectDocument(DocumentType.IDENTITY_CARD, "ESP")
        // Starting at OCR_BACK after a document is chosen opens BACK_SCAN, and uploadInstead
        // switches it to UPLOAD_BACK.
        runBlocking { coordinator.start(SessionCurrentStep.OCR_BACK, null) }
        assertEquals(DocumentScreen.BACK_SCAN, coordinator.currentScreen.value)
        coordinator.uploadInstead()
        assertEquals(DocumentScreen.UPLOAD_BACK, coordinator.currentScreen.value)

        // Once upload was chosen on the front, a later OCR_BACK start opens UPLOAD_BACK directly,
        // so the back keeps the front's method.
        runBlocking { coordinator.start(SessionCurrentStep.OCR, null) }
        coordinator.didSelectDocument(DocumentType.IDENTITY_CARD, "ESP")
        coordinator.uploadInstead()
        runBlocking { coordinator.start(SessionCurrentStep.OCR_BACK, null) }
        assertEquals(DocumentScreen.UPLOAD_BACK, coordinator.currentScreen.value)
    }

    @Test
    fun aRejectedUploadGivesTheErrorStateAndNoResponse() {
        // The session allows only passports, so uploading an identity card must fail with
        // document_not_allowed, return null, and leave the backend at OCR.
        session(""""passport"""", """"CAMERA_SCAN"""")
        val manager = DocumentUploadManager()
        val response = runBlocking { manager.upload(photo, true, DocumentType.IDENTITY_CARD, Country.from("ESP")) }
        assertNull(response)
        assertEquals(DocumentUploadState.Error("document_not_allowed"), manager.state.value)
        assertEquals("OCR", backend?.currentStep)
    }
}
