/*
 * Tests the network calls against a MockWebServer. setUp starts the server, points the SDK at it
 * through the "didit.verificationBaseUrl" system property, and configures DiditSdk with session-1
 * and token-1, so every request here carries those values. The tests cover sendEvent's multipart
 * POST and its Boolean callback, the background buttonClicked event, and StepRecovery's
 * current-step fetch, its failure rule and its retry loop.
 */
package me.didit.sdk.core.network

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreNetworkTest {
    private val server = MockWebServer()
    /**
     * Current-step reply whose current_step "FACE" the tests expect to be parsed as
     * SessionCurrentStep.FACE.
     */
    private val step = """{"session_id":"session-1","current_step":"FACE","steps":["OCR","FACE"],"status":"In Progress"}"""

    @Before
    fun setUp() {
        server.start()
        System.setProperty("didit.verificationBaseUrl", server.url("/").toString())
        DiditSdk.configure(ApplicationProvider.getApplicationContext(), "session-1", "token-1", Configuration())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Runs the suspending sendEvent inside runBlocking and returns the Boolean its callback
     * received. A null result would mean the callback never ran before runBlocking returned.
     */
    private fun send(file: ByteArray? = null): Boolean? {
        var result: Boolean? = null
        runBlocking {
            sendEvent(SessionEventType.FILE_UPLOADED, SessionEventComponent.FACE_CAMERA, SessionEventStep.FACE_PASSIVE_LIVENESS, mapOf("is_auto" to true), file) { result = it }
        }
        return result
    }

    @Test
    fun sendEventPostsItsPartsAndReportsTheStatus() {
        // Responses are served in order: the 201 answers the first send and must give true; the
        // 500 answers the send at the end of this test and must give false.
        server.enqueue(MockResponse().setResponseCode(201))
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(true, send(byteArrayOf(1, 2, 3)))
        val request = server.takeRequest()
        assertEquals("/v1/session/session-1/events/create/", request.path)
        assertEquals(listOf("token-1"), request.headers.values("Session-Token"))
        val fingerprint = request.getHeader("X-Device-Fingerprint")!!
        // The fingerprint header must be 64 lowercase hex digits, that is 32 bytes.
        assertTrue(fingerprint.matches(Regex("[0-9a-f]{64}")))
        val body = request.body.readUtf8()
        for (part in listOf("event_type", "component", "step", "details", "device_info", "device_fingerprint")) {
            assertTrue(part, body.contains("name=\"$part\""))
        }
        // The same fingerprint value also travels in the body, alongside the event type and the
        // JSON-encoded details.
        assertTrue(body.contains("file_uploaded") && body.contains("\"is_auto\":true") && body.contains(fingerprint))
        // The file bytes go in a part named file, with the filename document.jpg.
        assertTrue(body.contains("name=\"file\"; filename=\"document.jpg\""))
        assertEquals(false, send())
    }

    @Test
    fun sendEventWithoutASessionReportsFalse() {
        // Clears DiditSdk's static sessionId by reflection. With no session, sendEvent must report
        // false and send nothing to the server.
        DiditSdk::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.set(null, null)
        assertEquals(false, send())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun buttonClickedIsSentInTheBackground() {
        server.enqueue(MockResponse())
        EventService.buttonClicked(SessionEventComponent.PRIMARY_BUTTON, SessionEventStep.DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY, "Continue", mapOf("document_type" to "passport"))
        // buttonClicked returns without waiting for the request, so the test waits up to 5 s for
        // it to arrive.
        val body = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(body.contains("button_clicked") && body.contains("\"button_title\":\"Continue\"") && body.contains("passport"))
    }

    @Test
    fun fetchCurrentStepStoresTheStep() {
        server.enqueue(MockResponse().setBody(step))
        // fetchCurrentStep returns the parsed data, and DiditSdk must then hold that very
        // instance, not a copy.
        val data = runBlocking { StepRecovery.fetchCurrentStep("test") }!!
        assertEquals(SessionCurrentStep.FACE, data.currentStep)
        assertSame(data, DiditSdk.getSessionStepData())
        val request = server.takeRequest()
        // The language is passed as a query parameter on the current-step URL.
        assertTrue(request.path!!.startsWith("/v1/session/current-step/?language="))
        assertEquals("token-1", request.getHeader("Session-Token"))
    }

    @Test
    fun onlyA4xxStopsRecovery() {
        // A 404 ApiException gives false, while a 503 ApiException and an IOException give true:
        // of these three, only the 4xx status ends recovery.
        assertFalse(StepRecovery.shouldRecoverAfterPostFailure(ApiException(404)))
        assertTrue(StepRecovery.shouldRecoverAfterPostFailure(ApiException(503)))
        assertTrue(StepRecovery.shouldRecoverAfterPostFailure(IOException("offline")))
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun refreshRetriesUntilSuccess() = runTest {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody(step))
        assertEquals(SessionCurrentStep.FACE, StepRecovery.refreshCurrentStepUntilSuccess("test")!!.currentStep)
        assertEquals(2, server.requestCount)
        assertEquals(7_000L, testScheduler.currentTime)
    }
}
