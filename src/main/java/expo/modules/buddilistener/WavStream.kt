/*
 * Reads the 12-byte RIFF preamble, then walks chunk headers, keeping fields from the latest "fmt "
 * chunk until a "data" chunk decides the result. Every read goes through take, which mirrors bytes
 * into seen, and text, u16 and u32 decode little-endian fields from its buffers. On success the
 * stream sits at the first data byte.
 */
package expo.modules.buddilistener

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Finds PCM parameters in the first bytes of a WAVE stream.
 *
 * Every byte read from [input], including those of a short final read, is also
 * written to [seen]. A short read or an unsupported header returns null.
 */
internal object WavStream {
    /**
     * Caps a chunk body at 1,048,576 bytes, since take allocates it whole; a larger chunk gives
     * null.
     */
    private const val MAX_SKIP = 1 shl 20

    @Throws(IOException::class)
    fun readHeader(input: InputStream, seen: ByteArrayOutputStream): WavFormat? {
        val riff = take(input, seen, 12) ?: return null
        if (text(riff, 0) != "RIFF" || text(riff, 8) != "WAVE") return null
        var sampleRate = 0
        var channels = 0
        var bits = 0
        var pcm = false

        while (true) {
            val chunk = take(input, seen, 8) ?: return null
            val id = text(chunk, 0)
            val size = u32(chunk, 4)
            // Chunk bodies are padded to even length, so size 17 gives advance 18.
            val advance = size + (size and 1L)
            if (id == "fmt ") {
                // Fields are read up to offset 15, so 16 bytes is the minimum.
                if (size < 16 || advance > MAX_SKIP) return null
                val format = take(input, seen, advance.toInt()) ?: return null
                val tag = u16(format, 0)
                pcm = tag == 1 || tag == 0xFFFE
                channels = u16(format, 2)
                sampleRate = u32(format, 4).toInt()
                bits = u16(format, 14)
            } else if (id == "data") {
                // A data chunk that comes before any fmt chunk fails here, because pcm is still
                // false.
                if (pcm && bits == 16 &&
                    channels in 1..2 && sampleRate in 4_000..192_000
                ) {
                    // A zero or maximal size marks a stream of unknown length.
                    val dataBytes = if (size == 0L || size == 0xFFFF_FFFFL) Long.MAX_VALUE else size
                    return WavFormat(sampleRate, channels, dataBytes)
                }
                return null
            } else {
                if (advance > MAX_SKIP) return null
                // Other chunks are read and discarded, but their bytes are still copied into seen.
                take(input, seen, advance.toInt()) ?: return null
            }
        }
    }

    @Throws(IOException::class)
    private fun take(input: InputStream, seen: ByteArrayOutputStream, n: Int): ByteArray? {
        val bytes = ByteArray(n)
        var filled = 0
        while (filled < n) {
            val count = input.read(bytes, filled, n - filled)
            if (count < 0) {
                // Partial bytes are kept so that seen holds everything consumed.
                seen.write(bytes, 0, filled)
                return null
            }
            filled += count
        }
        seen.write(bytes)
        return bytes
    }

    private fun text(b: ByteArray, at: Int): String =
        String(b, at, 4, Charsets.US_ASCII)

    /**
     * For example, bytes 0x44, 0xAC give 0xAC44, which is 44,100.
     */
    private fun u16(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    /**
     * Returns Long so that sizes up to 0xFFFFFFFF stay positive.
     */
    private fun u32(b: ByteArray, at: Int): Long =
        (b[at].toLong() and 255) or
            ((b[at + 1].toLong() and 255) shl 8) or
            ((b[at + 2].toLong() and 255) shl 16) or
            ((b[at + 3].toLong() and 255) shl 24)
}
