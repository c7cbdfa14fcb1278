/*
 * Exercises VideoSegmentRecorder from start to cleanup. A frame handed over before start does not
 * disturb recording, five frames between start and stop give one MP4 file, cleanup deletes it, and
 * stop returns an empty list both without a start and with a start but no frames. The recorder is
 * created once per test instance with the application context.
 */
package me.didit.sdk.core.ml

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoSegmentRecorderTest {
    private val recorder = VideoSegmentRecorder(ApplicationProvider.getApplicationContext(), false)

    @Test
    fun framesBetweenStartAndStopMakeOneMp4Segment() {
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        recorder.processFrame(frame)
        runBlocking { recorder.start() }
        repeat(5) {
            recorder.processFrame(frame)
            // Spreads the five frames over roughly 100 ms of wall time.
            Thread.sleep(20)
        }
        val segments = recorder.stop()
        assertEquals(1, segments.size)
        // Bytes 4 to 7 of an MP4 file hold the type of its first box, which is "ftyp", so this
        // checks that a real container header was written.
        assertEquals("ftyp", String(segments[0].readBytes().copyOfRange(4, 8)))
        assertTrue(segments[0].length() > 100)

        recorder.cleanup()
        // The segment file is owned by the recorder: cleanup removes it from disk.
        assertFalse(segments[0].exists())
    }

    @Test
    fun stopWithoutStartOrFramesReturnsNothing() {
        assertTrue(recorder.stop().isEmpty())
        runBlocking { recorder.start() }
        assertTrue(recorder.stop().isEmpty())
    }
}
