/*
 * Turns camera bitmaps into H.264 MP4 files through jcodec's SinkImpl. start() opens a new file
 * and sink, and when sound is allowed it also starts an AudioRecord thread that writes PCM packets
 * into the same sink. processFrame converts each bitmap to the sink's color space and writes it,
 * stamped in milliseconds since start. stop() ends the audio thread before finishing the sink. One
 * lock guards the sink and its counters, which the audio thread shares with the callers. Every
 * file opened stays in segments until cleanup deletes it.
 */
package me.didit.sdk.core.ml

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jcodec.api.transcode.PixelStore
import org.jcodec.api.transcode.SinkImpl
import org.jcodec.api.transcode.VideoFrameWithPacket
import org.jcodec.common.AudioCodecMeta
import org.jcodec.common.Codec
import org.jcodec.common.Format
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import java.io.File
import java.nio.ByteBuffer

/**
 * 44.1 kHz mono 16-bit PCM, so each sample is two bytes.
 */
private const val SAMPLE_RATE = 44100

/**
 * Encodes the frames given between [start] and [stop] into one H.264 MP4 segment in the cache dir,
 * with the microphone's sound when audio is enabled and RECORD_AUDIO is granted.
 */
class VideoSegmentRecorder(private val context: Context, private val isAudioRecordingEnabled: Boolean) {
    /**
     * Guards sink, segment, startedAt, lastPts, frames and segments. audio is volatile instead,
     * because the audio loop reads it without the lock.
     */
    private val lock = Any()
    private val segments = mutableListOf<File>()
    private var sink: SinkImpl? = null
    private var segment: File? = null
    private var startedAt = 0L
    private var lastPts = 0L
    private var frames = 0
    @Volatile private var audio: AudioRecord? = null
    private var audioThread: Thread? = null

    /**
     * Before start or after stop there is no sink, and the frame is dropped.
     */
    fun processFrame(bitmap: Bitmap): Unit = synchronized(lock) {
        val out = sink ?: return
        val (w, h) = bitmap.width to bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val rgb = Picture.create(w, h, ColorSpace.RGB)
        val data = rgb.getPlaneData(0)
        // jcodec's RGB plane holds each 0..255 channel minus 128, so 200 is stored as 72 and 0 as
        // -128.
        pixels.forEachIndexed { i, p ->
            data[3 * i] = ((p shr 16 and 0xff) - 128).toByte()
            data[3 * i + 1] = ((p shr 8 and 0xff) - 128).toByte()
            data[3 * i + 2] = ((p and 0xff) - 128).toByte()
        }
        val yuv = Picture.create(w, h, out.inputColor)
        ColorUtil.getTransform(ColorSpace.RGB, out.inputColor).transform(rgb, yuv)
        // Times in ms from start(); a frame lasts as long as the gap before it.
        val pts = System.currentTimeMillis() - startedAt
        // Time and duration use a timescale of 1000, so they are in ms. Frames at 0, 40 and 90 ms
        // get durations 0, 40 and 50. Every frame is marked as a key frame and numbered by the
        // count so far.
        val packet = Packet.createPacket(null, pts, 1000, pts - lastPts, frames.toLong(), Packet.FrameType.KEY, null)
        lastPts = pts
        out.outputVideoFrame(VideoFrameWithPacket(packet, PixelStore.LoanerPicture(yuv, 0)))
        frames += 1
    }

    /**
     * Runs on IO because it opens a file and the microphone. A start while a sink is already open
     * does nothing.
     */
    suspend fun start(): Unit = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (sink != null) return@withContext
            // Without both the setting and the granted permission, record stays null and the sink
            // is created with no audio codec.
            val record = if (isAudioRecordingEnabled && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            } else {
                null
            }
            val file = File(context.cacheDir, "segment_${System.currentTimeMillis()}.mp4")
            // jcodec's MOV format writes an ISO MP4 file (ftyp isom).
            sink = SinkImpl.createWithStream(NIOUtils.writableChannel(file), Format.MOV, Codec.H264, record?.let { Codec.PCM }).apply { init() }
            segment = file
            segments += file
            // Reset so that frame times in this segment count from its start.
            startedAt = System.currentTimeMillis()
            lastPts = 0
            frames = 0
            audio = record
            audioThread = record?.let { Thread { recordAudio(it) }.apply { start() } }
        }
    }

    private fun recordAudio(record: AudioRecord) {
        // 44100 / 5 = 8820 bytes, that is 4410 samples or 100 ms of sound per read.
        val buffer = ByteArray(SAMPLE_RATE / 5)
        val meta = AudioCodecMeta.fromAudioFormat(org.jcodec.common.AudioFormat.MONO_S16_LE(SAMPLE_RATE))
        var samples = 0L
        record.startRecording()
        // Runs while audio still refers to this record; stop() ends the loop by setting audio to
        // null.
        while (audio === record) {
            val read = record.read(buffer, 0, buffer.size)
            // Zero or a negative error code from read is skipped and the loop reads again.
            if (read <= 0) continue
            synchronized(lock) {
                // Copied because the buffer is overwritten by the next read.
                val data = ByteBuffer.wrap(buffer.copyOf(read))
                // The time and duration are counted in samples with a timescale of SAMPLE_RATE:
                // 8820 bytes give 4410 samples, which is 100 ms.
                sink?.outputAudioPacket(Packet.createPacket(data, samples, SAMPLE_RATE, read / 2L, 0, Packet.FrameType.KEY, null), meta)
            }
            samples += read / 2
        }
        // The thread stops and releases its own record once the loop ends.
        record.stop()
        record.release()
    }

    /** Ends the segment under way; returns it, or nothing when no segment was started or no frame reached it. */
    fun stop(): List<File> {
        val thread = audioThread
        // audio is cleared under the lock, but join happens outside it. The audio thread takes the
        // lock for each packet, so joining while holding the lock could wait forever.
        synchronized(lock) { audio = null }
        thread?.join()
        synchronized(lock) {
            val out = sink ?: return emptyList()
            val file = segment!!
            out.finish()
            sink = null
            audioThread = null
            // A segment that got no frame is deleted and dropped from segments, so cleanup won't
            // see it.
            if (frames > 0) return listOf(file)
            file.delete()
            segments -= file
            return emptyList()
        }
    }

    /** Stops recording and deletes every segment this recorder wrote. */
    fun cleanup() {
        // Ends any segment under way first, so its file is closed before deletion.
        stop()
        synchronized(lock) {
            segments.forEach { it.delete() }
            segments.clear()
        }
    }
}
