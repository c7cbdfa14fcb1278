/*
 * Checks two things: the pure mapping from a face's centre and size to a framing instruction, and
 * the auto-capture timer in FaceDetectionManager. The timer is fed by update calls that carry an
 * instruction and a time in milliseconds. The test idles the Robolectric main looper before
 * counting captures, so a callback delivered through it is counted.
 */
package me.didit.sdk.features.face.detection

import android.graphics.PointF
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaceDetectionManagerTest {
    @Test
    fun instructionsFollowTheFaceSizeAndPosition() {
        val centre = PointF(160f, 240f)
        assertEquals(FaceInstruction.NO_FACE, faceInstruction(null, 0f, 320, 480))
        // In a 320 by 480 frame at the centre, a size of 30 is too small, 110 too large, and 60
        // (used below) passes the size check.
        assertEquals(FaceInstruction.MOVE_CLOSER, faceInstruction(centre, 30f, 320, 480))
        assertEquals(FaceInstruction.MOVE_BACK, faceInstruction(centre, 110f, 320, 480))
        // The size passes, but the centre is 100 to the left of 160, so the position check asks to
        // centre.
        assertEquals(FaceInstruction.CENTER, faceInstruction(PointF(60f, 240f), 60f, 320, 480))
        // A vertical offset of 160 (400 against 240) also gives CENTER.
        assertEquals(FaceInstruction.CENTER, faceInstruction(PointF(160f, 400f), 60f, 320, 480))
        assertEquals(FaceInstruction.HOLD_STILL, faceInstruction(centre, 60f, 320, 480))
        // HOLD_STILL is the instruction that maps to the aligned framing state.
        assertEquals(FramingState.ALIGNED, FaceInstruction.HOLD_STILL.framingState)
    }

    @Test
    fun autoCaptureFiresOnceAfterTheFaceHoldsStillLongEnough() {
        val manager = FaceDetectionManager()
        var captures = 0
        manager.setOnAutoCapture { captures++ }
        manager.update(FaceInstruction.HOLD_STILL, 0)
        // A CENTER at 600 breaks the hold, so timing starts again at the HOLD_STILL at 700.
        manager.update(FaceInstruction.CENTER, 600)
        manager.update(FaceInstruction.HOLD_STILL, 700)
        // One millisecond short of HOLD_STILL_MS after 700, so nothing fires.
        manager.update(FaceInstruction.HOLD_STILL, 700 + HOLD_STILL_MS - 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, captures)
        // Exactly HOLD_STILL_MS after 700 fires the capture, and the later HOLD_STILL at 900 must
        // not fire a second one.
        manager.update(FaceInstruction.HOLD_STILL, 700 + HOLD_STILL_MS)
        manager.update(FaceInstruction.HOLD_STILL, 900 + HOLD_STILL_MS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, captures)
        assertEquals(FaceInstruction.HOLD_STILL, manager.currentInstruction.value)
    }
}
