/*
 * Copies a video's samples into a new MPEG-4 file and reports the outcome. run hands
 * copyMediaTracks a lambda that reads the volatile cancelled flag, so cancel() from another thread
 * stops the sample loop, then maps cancel, success or failure to exactly one listener callback.
 * mediaTracksSize walks the same tracks that selectMediaTracks picks for the copy, summing sample
 * bytes without writing them. The listener must be set before run, or the outcome goes unheard.
 */
package com.zalrebex.zangi.core.utils.compress

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.nio.ByteBuffer

/**
 * Makes the copy of a video that is sent: its video and audio tracks alone, written anew to
 * outputPath, without the other tracks and metadata of the recording. The listener hears how it
 * ended; a video that can't be read ends in onFail, and the original is sent instead.
 */
class CompressTask {

    interface TransferRequestListener {
        fun onFinish()
        fun onCancel()
        fun onFail()
    }

    var inputPath: String? = null
    var outputPath: String? = null
    var message: ZangiMessage? = null
    var taskId: String? = null

    private var listener: TransferRequestListener? = null

    /**
     * cancel() is called from a thread other than the one in run, so volatile makes the copy loop
     * see the new value.
     */
    @Volatile
    private var cancelled = false

    fun setListener(listener: TransferRequestListener?) {
        this.listener = listener
    }

    fun cancel() {
        cancelled = true
    }

    fun run() {
        val input = inputPath
        val output = outputPath
        val succeeded = try {
            // False when either path is null, when the file has no video or audio track, or when
            // the copy is cancelled; exceptions become false in the catch below.
            input != null && output != null && copyMediaTracks(input, output) { cancelled }
        } catch (e: Exception) {
            Logger.error(TAG, "Cannot compress " + input + ": " + e.message)
            false
        }
        when {
            // Checked before succeeded, so a cancel that arrives after the last sample was written
            // still ends in onCancel.
            cancelled -> listener?.onCancel()
            succeeded -> listener?.onFinish()
            else -> listener?.onFail()
        }
    }

    companion object {
        private const val TAG = "CompressTask"
        private const val BUFFER_SIZE = 1024 * 1024

        /** The bytes of the video and audio samples of a file, or null when it can't be read. */
        @JvmStatic
        fun mediaTracksSize(path: String): Long? {
            val extractor = MediaExtractor()
            return try {
                extractor.setDataSource(path)
                // The early return still passes through finally, so the extractor is released.
                if (selectMediaTracks(extractor).isEmpty()) return null
                val buffer = ByteBuffer.allocate(BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val size = extractor.readSampleData(buffer, 0)
                    // A negative size means every selected track is exhausted.
                    if (size < 0) break
                    total += size
                    extractor.advance()
                }
                total
            } catch (e: Exception) {
                null
            } finally {
                extractor.release()
            }
        }

        private fun selectMediaTracks(extractor: MediaExtractor): Map<Int, MediaFormat> {
            // LinkedHashMap keeps source index order, so muxer tracks are added in the order they
            // appear in the file.
            val tracks = LinkedHashMap<Int, MediaFormat>()
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    // Only selected tracks yield samples from readSampleData and advance, so other
                    // tracks are skipped without being read.
                    extractor.selectTrack(i)
                    tracks[i] = format
                }
            }
            return tracks
        }

        private fun copyMediaTracks(input: String, output: String, isCancelled: () -> Boolean): Boolean {
            val extractor = MediaExtractor()
            var muxer: MediaMuxer? = null
            try {
                extractor.setDataSource(input)
                val tracks = selectMediaTracks(extractor)
                if (tracks.isEmpty()) return false
                // Creates the folder of outputPath in case it does not exist yet.
                File(output).parentFile?.mkdirs()
                muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val outputTracks = tracks.mapValues { muxer.addTrack(it.value) }
                // Every addTrack call must come before start.
                muxer.start()
                val buffer = ByteBuffer.allocate(BUFFER_SIZE)
                val info = MediaCodec.BufferInfo()
                while (!isCancelled()) {
                    info.size = extractor.readSampleData(buffer, 0)
                    if (info.size < 0) break
                    info.offset = 0
                    info.presentationTimeUs = extractor.sampleTime
                    // The extractor's sync-sample flag becomes the muxer's key-frame flag, so
                    // seeking in the copy still finds key frames.
                    info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(outputTracks.getValue(extractor.sampleTrackIndex), buffer, info)
                    extractor.advance()
                }
                muxer.stop()
                // The muxer is stopped even after a cancel, but the result is then false.
                return !isCancelled()
            } finally {
                // Runs on exceptions too, which then reach the catch in run.
                muxer?.release()
                extractor.release()
            }
        }
    }
}
