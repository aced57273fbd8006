/*
 * Filters an MP3 byte stream, delivered in chunks, down to whole MPEG audio frames. Each `process`
 * call puts the saved `pending` tail in front of the new input and skips ID3v2 tags, carrying an
 * unfinished tag's remaining length in `id3Skip`. It then walks frame headers, works out each
 * frame's length from the tables, and copies every complete frame unless it looks like a
 * Xing/Info/VBRI/LAME info frame. Bytes that do not yet form a complete frame wait in `pending`,
 * so chunks must be fed in stream order; `reset` and `finish` clear both pieces of state.
 */
package com.GarvoZa.xunhuoapp.utils

import java.io.ByteArrayOutputStream

/**
 * 纯音频帧过滤器：
 * - 跳过 ID3v2 段
 * - 解析 MPEG-1/2 Layer I/II/III
 * - 丢弃含 Xing/VBRI/Info/LAME 头的帧
 * - 在 in/out 之间保留最多 pendingLimit 字节的尾部待处理缓冲，跨片拼接
 */
class Mp3PureFrameFilter(private val pendingLimit: Int = 8 * 1024) {  // 默认 8KB，可按需调参

    /**
     * Unconsumed tail of the previous call, capped at pendingLimit bytes and prepended to the next
     * input.
     */
    private var pending: ByteArray = ByteArray(0)

    /**
     * Bytes of an ID3v2 tag still to be skipped at the start of the next call.
     */
    private var id3Skip: Int = 0

    fun process(input: ByteArray): ByteArray {
        // Nothing new and nothing carried over, so there is no work and no state to change.
        if (input.isEmpty() && pending.isEmpty()) return ByteArray(0)

        // 1) 合入上次尾部待处理数据
        val buf = if (pending.isEmpty()) input else ByteArray(pending.size + input.size).also { out ->
            System.arraycopy(pending, 0, out, 0, pending.size)
            System.arraycopy(input, 0, out, pending.size, input.size)
        }

        val len = buf.size
        // The tag skip is paid first. For example, with id3Skip 5000 and 3000 bytes available, idx
        // becomes 3000 and 2000 bytes are still owed to the next call.
        var idx = minOf(id3Skip, len)
        id3Skip -= idx
        val out = ByteArrayOutputStream(buf.size)

        // 2) 逐帧找头，跳过 ID3v2 并丢弃可疑头帧
        while (idx + 4 <= len) {
            // The "ID3" magic is only trusted once all 10 header bytes are present, because the
            // size field sits in bytes 6 to 9.
            if (idx + 10 <= len && buf[idx] == 'I'.code.toByte() && buf[idx + 1] == 'D'.code.toByte() &&
                buf[idx + 2] == '3'.code.toByte()
            ) {
                // The returned size includes the 10-byte header; 0 means the size bytes were not
                // synchsafe, and scanning then goes on as if this were audio.
                val id3Size = parseId3v2Size(buf, idx)
                if (id3Size > 0) {
                    // The rest of an incomplete tag is counted in id3Skip and skipped by later calls.
                    if (idx + id3Size > len) { id3Skip = idx + id3Size - len; idx = len; break } // 数据未到齐，剩余留待下次
                    idx += id3Size
                    continue
                }
            }

            // The 4 bytes at idx are read as one big-endian word so that the header bit fields can
            // be masked out.
            val hdr = readUInt32BE(buf, idx)
            // Not a plausible header, so the scan slides forward by one byte to resync.
            if (!isProbablyFrameHeader(hdr)) { idx++; continue }

            val frameSize = calcFrameSize(hdr)
            if (frameSize <= 0) { idx++; continue }
            // The frame runs past the buffer end; idx stays on its header so the whole frame lands
            // in pending.
            if (idx + frameSize > len) break // 数据未到齐，剩余留待下次

            // Info frames carry no audio and are skipped, but idx still moves past them.
            if (!isLikelyVbrHeader(buf, idx, frameSize)) {
                out.write(buf, idx, frameSize)
            }
            idx += frameSize
        }

        // 3) 未处理尾部作为 pending（最多保留 pendingLimit）
        pending = if (idx < len) {
            val leftLen = len - idx
            // When the tail is longer than pendingLimit, only its last pendingLimit bytes survive.
            // For example, with the default 8192 and a 10000-byte tail, the first 1808 bytes are
            // dropped.
            if (leftLen <= pendingLimit) buf.copyOfRange(idx, len)
            else buf.copyOfRange(len - pendingLimit, len)
        } else {
            ByteArray(0)
        }

        // Holds only complete frames, in stream order; it can be empty.
        return out.toByteArray()
    }

    /**
     * Clears state and returns nothing, so any bytes still held in pending are not emitted.
     */
    fun finish(): ByteArray {
        pending = ByteArray(0)
        id3Skip = 0
        return ByteArray(0)
    }

    fun reset() { pending = ByteArray(0); id3Skip = 0 }

    // ---------- 解析细节 ----------

    private fun parseId3v2Size(b: ByteArray, off: Int): Int {
        // Needs the full 10-byte tag header.
        if (off + 10 > b.size) return 0
        // size: synchsafe 32-bit at bytes 6..9
        var i = off + 6
        repeat(4) {
            // Any size byte with the high bit set makes the tag invalid, and the result is 0.
            if ((b[i].toInt() and 0x80) != 0) return 0 // synchsafe 要求每字节最高位为 0
            i++
        }
        // Four 7-bit groups are joined into a 28-bit value; bytes 00 00 02 01 give 2*128+1 = 257,
        // and the method returns 267.
        val v = ((b[off + 6].toInt() and 0x7F) shl 21) or
                ((b[off + 7].toInt() and 0x7F) shl 14) or
                ((b[off + 8].toInt() and 0x7F) shl 7) or
                (b[off + 9].toInt() and 0x7F)
        return if (v >= 0) 10 + v else 0
    }

    private fun readUInt32BE(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or
                ((b[off+1].toInt() and 0xFF) shl 16) or
                ((b[off+2].toInt() and 0xFF) shl 8) or
                (b[off+3].toInt() and 0xFF)

    private fun isProbablyFrameHeader(hdr: Int): Boolean {
        // `and` binds tighter than `!=`, so the top 11 bits must all be 1.
        if ((hdr ushr 21) and 0x7FF != 0x7FF) return false          // 11 位同步
        val versionId = (hdr ushr 19) and 0x3
        if (versionId == 1) return false                             // 保留
        val layerId = (hdr ushr 17) and 0x3
        if (layerId == 0) return false                               // 保留
        val br = (hdr ushr 12) and 0xF
        // Bitrate index 0 (free format) has no fixed frame length, and index 15 is invalid; both
        // are rejected.
        if (br == 0 || br == 0xF) return false
        val sr = (hdr ushr 10) and 0x3
        if (sr == 0x3) return false
        return true
    }

    /**
     * Returns the frame length in bytes, or -1 when the sample rate or bitrate resolves to 0.
     */
    private fun calcFrameSize(hdr: Int): Int {
        val versionId = (hdr ushr 19) and 0x3 // 0=2.5,2=2,3=1
        val layerId   = (hdr ushr 17) and 0x3 // 1=III,2=II,3=I
        val brIndex   = (hdr ushr 12) and 0xF
        val srIndex   = (hdr ushr 10) and 0x3
        val padding   = (hdr ushr 9)  and 0x1

        // The sample-rate index picks from the table for the version; reserved version 1 gives 0.
        val sampleRate = when (versionId) {
            3 -> SAMPLE_RATES_1[srIndex]
            2 -> SAMPLE_RATES_2[srIndex]
            0 -> SAMPLE_RATES_25[srIndex]
            else -> 0
        }
        if (sampleRate == 0) return -1

        val bitRateKbps = when (versionId) {
            3 -> when (layerId) { // MPEG-1
                3 -> BITRATE_L1_MPEG1[brIndex]
                2 -> BITRATE_L2_MPEG1[brIndex]
                1 -> BITRATE_L3_MPEG1[brIndex]
                else -> 0
            }
            2, 0 -> when (layerId) { // MPEG-2/2.5
                3 -> BITRATE_L1_MPEG2[brIndex]
                2 -> BITRATE_L2_MPEG2[brIndex]
                1 -> BITRATE_L3_MPEG2[brIndex]
                else -> 0
            }
            else -> 0
        }
        if (bitRateKbps == 0) return -1

        // Integer division truncates. MPEG-1 Layer III at 128 kbps and 44100 Hz gives
        // 144000*128/44100 = 417, plus 1 with padding.
        return when (layerId) {
            3 -> { // Layer I：可能有 pad，但 slot 长度 4；帧长 = 12 * Bps / Fs * 4
                // In Layer I, padding adds one 4-byte slot, so it is added before multiplying.
                val slotSize = 4
                (12000 * bitRateKbps / sampleRate + padding) * slotSize
            }
            2 -> { // Layer II：帧长 = 144kbps / Fs
                (144000 * bitRateKbps / sampleRate) + padding
            }
            1 -> { // Layer III：MPEG1=144, MPEG2/2.5=72
                val coeff = if (versionId == 3) 144 else 72
                (coeff * 1000 * bitRateKbps / sampleRate) + padding
            }
            else -> -1
        }
    }

    /**
     * Only the first 120 bytes after the header are searched, and frames shorter than 64 bytes are
     * never treated as info frames.
     */
    private fun isLikelyVbrHeader(buf: ByteArray, frameOff: Int, frameSize: Int): Boolean {
        // 粗略判断：Xing/VBRI/Info/LAME 常出现在帧头之后的小范围内
        // 搜索范围：头(4B)之后，顶多到 frameOff+frameSize 或 +124 的上限
        if (frameSize < 64) return false
        val searchStart = frameOff + 4
        // For a 417-byte frame the limit is frameOff+124, so a keyword must start at or before
        // frameOff+120.
        val maxPos = minOf(frameOff + frameSize, frameOff + 124)
        // 关键字
        val keywords = arrayOf("Xing", "Info", "VBRI", "LAME")
        for (k in keywords) {
            val kb = k.encodeToByteArray()
            var pos = searchStart
            while (pos + kb.size <= maxPos) {
                var ok = true
                for (t in kb.indices) {
                    if (buf[pos + t] != kb[t]) { ok = false; break }
                }
                if (ok) return true
                pos++
            }
        }
        return false
    }

    /**
     * Every table is indexed directly by the header field; a 0 entry marks a reserved or unusable
     * index and makes calcFrameSize return -1.
     */
    companion object {
        // 采样率表
        private val SAMPLE_RATES_1 = intArrayOf(44100, 48000, 32000, 0) // MPEG-1
        private val SAMPLE_RATES_2 = intArrayOf(22050, 24000, 16000, 0) // MPEG-2
        private val SAMPLE_RATES_25 = intArrayOf(11025, 12000, 8000, 0) // MPEG-2.5

        // 码率表（kbps）
        private val BITRATE_L1_MPEG1 = intArrayOf(0,32,64,96,128,160,192,224,256,288,320,352,384,416,448,0)
        private val BITRATE_L2_MPEG1 = intArrayOf(0,32,48,56,64,80,96,112,128,160,192,224,256,320,384,0)
        private val BITRATE_L3_MPEG1 = intArrayOf(0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,0)
        private val BITRATE_L1_MPEG2 = intArrayOf(0,32,48,56,64,80,96,112,128,144,160,176,192,224,256,0)
        private val BITRATE_L2_MPEG2 = intArrayOf(0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,0)
        private val BITRATE_L3_MPEG2 = intArrayOf(0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,0)
    }
}
