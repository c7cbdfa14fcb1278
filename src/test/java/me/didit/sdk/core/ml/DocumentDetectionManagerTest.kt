/*
 * Checks that DocumentDetectionManager calls its ready callback exactly once for ten identical
 * frames of a striped card, at rotation 0 or 90, and never for ten plain grey frames or for frames
 * that alternate card and bare. frame builds each picture, and readyCalls feeds a list of frames
 * to a new detector and counts the callbacks.
 */
package me.didit.sdk.core.ml

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentDetectionManagerTest {
    /** A grey frame, with a printed card in its centre when [card]. */
    private fun frame(card: Boolean) = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.GRAY)
        // The card covers x 24..135 and y 30..89 of the 160x120 frame. Inside it, bands four rows
        // high alternate, and in the dark bands six of every nine columns are black. For example,
        // (27, 32) is black, while (33, 32) (33 % 9 = 6) and (27, 30) (30 / 4 = 7, which is odd)
        // are white.
        if (card) for (x in 24 until 136) for (y in 30 until 90) setPixel(x, y, if (y / 4 % 2 == 0 && x % 9 < 6) Color.BLACK else Color.WHITE)
    }

    private fun readyCalls(frames: List<Bitmap>, rotation: Int = 0): Int {
        var calls = 0
        // Each call builds its own detector, so no state carries over from one frame list to the
        // next.
        val detector = DocumentDetectionManager { calls++ }
        frames.forEach { detector.processFrame(it, rotation) }
        return calls
    }

    @Test
    fun aSteadyDocumentIsReportedOnceAndABareOrMovingViewNever() {
        val card = frame(card = true)
        val bare = frame(card = false)
        assertEquals(1, readyCalls(List(10) { card }))
        assertEquals(1, readyCalls(List(10) { card }, rotation = 90))
        assertEquals(0, readyCalls(List(10) { bare }))
        assertEquals(0, readyCalls(List(10) { if (it % 2 == 0) card else bare }))
    }
}
