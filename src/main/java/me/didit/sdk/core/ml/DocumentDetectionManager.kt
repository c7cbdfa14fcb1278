package me.didit.sdk.core.ml

import android.graphics.Bitmap
import kotlin.math.abs

/** Grayscale size of the card region a frame is checked on. */
private const val W = 64
private const val H = 40
/** Mean brightness step between neighbouring pixels that tells a document's edges and print from a bare view. */
private const val MIN_EDGE = 6
/** Largest mean brightness change between two frames that still counts as steady. */
private const val MAX_CHANGE = 4
private const val STEADY_FRAMES = 5

/**
 * Tells when a document is in view and steady: enough edge contrast in the card-shaped centre of the
 * frame, little change from the frame before, for [STEADY_FRAMES] frames in a row; then [onDocumentReady] runs, once for each such run.
 */
class DocumentDetectionManager(private val onDocumentReady: () -> Unit) {
    private var previous: IntArray? = null
    private var steadyFrames = 0
    @Volatile private var released = false

    /** Checks one camera frame; [rotationDegrees] turns it upright. */
    fun processFrame(bitmap: Bitmap, rotationDegrees: Int) {
        if (released) return
        val sideways = rotationDegrees % 180 != 0
        val gray = cardRegion(bitmap, sideways)
        val (w, h) = if (sideways) H to W else W to H
        var edges = 0
        for (y in 0 until h - 1) for (x in 0 until w - 1) {
            val i = y * w + x
            edges += abs(gray[i] - gray[i + 1]) + abs(gray[i] - gray[i + w])
        }
        val change = previous?.let { p -> gray.indices.sumOf { abs(gray[it] - p[it]) } / gray.size }
        previous = gray
        val steady = edges / (2 * (W - 1) * (H - 1)) >= MIN_EDGE && change != null && change <= MAX_CHANGE
        steadyFrames = if (steady) steadyFrames + 1 else 0
        if (steadyFrames == STEADY_FRAMES) onDocumentReady()
    }

    /**
     * The centred region of card proportions (85.6 x 54 mm, 80 % of the upright width), as W x H
     * grayscale values, turned with the frame when [sideways].
     */
    private fun cardRegion(bitmap: Bitmap, sideways: Boolean): IntArray {
        val long = (if (sideways) bitmap.height else bitmap.width) * 8 / 10
        val w = minOf(if (sideways) long * 54 / 86 else long, bitmap.width)
        val h = minOf(if (sideways) long else long * 54 / 86, bitmap.height)
        val crop = Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, (bitmap.height - h) / 2, w, h)
        val small = Bitmap.createScaledBitmap(crop, if (sideways) H else W, if (sideways) W else H, true)
        val pixels = IntArray(W * H)
        small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
        return IntArray(W * H) { (pixels[it] shr 16 and 0xff) * 3 / 10 + (pixels[it] shr 8 and 0xff) * 6 / 10 + (pixels[it] and 0xff) / 10 }
    }

    fun cleanup() {
        released = true
        previous = null
    }
}
