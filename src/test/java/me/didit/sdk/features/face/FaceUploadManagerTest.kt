/*
 * Checks that a face upload the backend refuses leaves FaceUploadManager in an error state holding
 * the backend's code, and that reset returns it to idle. A mock HTTP server answers the one
 * request. The SDK is pointed at the server through a system property and then configured. The
 * test then reads the manager's state and the multipart body it sent.
 */
package me.didit.sdk.features.face

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.face.models.FaceUploadState
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceUploadManagerTest {
    @Test
    fun aRefusedUploadEndsInErrorWithTheBackendsCodeAndResetGoesBackToIdle() {
        val server = MockWebServer()
        // A 422 whose JSON has both a code and a detail; the expected Error holds only the code.
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"code":"face_not_live","detail":"No live face"}"""))
        // Sends the SDK's verification requests to the mock server, without the trailing slash
        // that url("/") adds.
        System.setProperty("didit.verificationBaseUrl", server.url("/").toString().trimEnd('/'))
        DiditSdk.configure(ApplicationProvider.getApplicationContext(), "s-1", "t-1", Configuration())
        val video = File.createTempFile("segment", ".mp4").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        val manager = FaceUploadManager()

        // Upload suspends until the response is handled, so the state can be read as soon as
        // runBlocking returns.
        runBlocking { manager.upload(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), listOf(video.path), false) }

        assertEquals(FaceUploadState.Error("face_not_live"), manager.state.value)
        val body = server.takeRequest().body.readUtf8()
        // The multipart body must carry the bitmap as a JPEG part and the segment file as an MP4
        // part.
        assertTrue(body.contains("Content-Type: image/jpeg") && body.contains("Content-Type: video/mp4"))
        manager.reset()
        assertEquals(FaceUploadState.Idle, manager.state.value)
        server.shutdown()
    }
}
