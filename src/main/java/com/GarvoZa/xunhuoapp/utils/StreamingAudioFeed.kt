/*
 * Turns bytes pushed by a producer into a Media3 data source through a Java pipe. write appends to
 * the output end, finish closes that end so the reader sees end of stream, and error also closes
 * the input end so reads fail. Every source the factory creates reads the same input end, so the
 * stream is consumed once, and closing any source closes the pipe for all.
 */
package com.GarvoZa.xunhuoapp.utils

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 通过管道顺序喂入字节流，并以 DataSource 的形式供播放器读取。
 */
class StreamingAudioFeed(
    pipeBufferSize: Int = 131072,
) {
    private val input = PipedInputStream(pipeBufferSize)
    private val output = PipedOutputStream(input)

    private val finished = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    @Synchronized
    fun write(data: ByteArray) {
        // After finish or error, further writes are dropped silently.
        if (finished.get() || closed.get()) return
        // This blocks while the pipe buffer is full, and because the method holds the monitor,
        // finish and error wait for it too.
        output.write(data)
        output.flush()
    }

    @Synchronized
    fun finish() {
        // getAndSet turns repeated finish calls into no-ops.
        if (finished.getAndSet(true)) return
        runCatching { output.flush() }
        runCatching { output.close() }
    }

    @Synchronized
    fun error() {
        if (closed.getAndSet(true)) return
        finished.set(true)
        runCatching { output.flush() }
        runCatching { output.close() }
        runCatching { input.close() }
    }

    fun asDataSourceFactory(): DataSource.Factory = DataSource.Factory { StreamingPipeDataSource(input) }

    private class StreamingPipeDataSource(
        private val pipeIn: PipedInputStream,
    ) : BaseDataSource(/* isNetwork= */ false) {
        private var opened = false
        private var currentUri: Uri? = null

        @Throws(IOException::class)
        override fun open(dataSpec: DataSpec): Long {
            opened = true
            currentUri = dataSpec.uri ?: Uri.parse("pipe://tts")
            // An unknown length makes the player keep reading until read returns -1.
            return C.LENGTH_UNSET.toLong()
        }

        @Throws(IOException::class)
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (!opened) return -1
            // This blocks until data arrives, and returns -1 once the writer has closed and the
            // buffer is drained.
            val n = pipeIn.read(buffer, offset, length)
            if (n == -1) return -1
            bytesTransferred(n)
            return n
        }

        override fun getUri(): Uri? = currentUri ?: Uri.parse("pipe://tts")

        @Throws(IOException::class)
        override fun close() {
            opened = false
            runCatching { pipeIn.close() }
        }
    }
}
