package me.didit.sdk.core.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.CameraErrorCodes
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CaptureCrashMarkerTest {
    private val server = MockWebServer().apply { start() }
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun aDeadProcessMarkerIsReportedOnceAndTheCurrentOneNever() {
        System.setProperty("didit.verificationBaseUrl", server.url("/").toString())
        DiditSdk.configure(context, "session-2", "token-1", Configuration())
        server.enqueue(MockResponse())
        ShadowProcess.setPid(100)
        CaptureCrashMarker.arm(context, "face_passive_liveness", "session-1")
        CaptureCrashMarker.reportPendingProcessDeath(context)
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))

        ShadowProcess.setPid(200)
        CaptureCrashMarker.reportPendingProcessDeath(context)
        CaptureCrashMarker.reportPendingProcessDeath(context)
        val body = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(body.contains(CameraErrorCodes.CAPTURE_PROCESS_DEATH) && body.contains("session-1"))
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
    }
}
