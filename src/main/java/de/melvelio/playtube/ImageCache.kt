package de.melvelio.playtube

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Kleiner Bild-Cache (LRU) mit eigenem Download in Hintergrund-Threads – keine
 * externe Bibliothek.
 */
object ImageCache {

    // Obergrenze des Caches in Bytes.
    private const val MAX_BYTES = 12 * 1024 * 1024

    // Schutz gegen überdimensionierte Bilder
    private const val MAX_DOWNLOAD = 4 * 1024 * 1024

    /**
     * Measured in bytes, not entries, so about 12 MiB of decoded bitmaps stay cached.
     */
    private val cache = object : LruCache<String, Bitmap>(MAX_BYTES) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    /**
     * maxPx is part of the key, so one URL at two target sizes is cached twice.
     */
    private fun key(url: String, maxPx: Int) = "$maxPx|$url"

    /** Bereits geladenes Bild aus dem Cache, sonst `null`. */
    fun cached(url: String, maxPx: Int): Bitmap? = cache.get(key(url, maxPx))

    /** Lädt asynchron und liefert das Bild (oder `null`) auf dem Hauptthread. */
    fun load(url: String, maxPx: Int, done: (Bitmap?) -> Unit) {
        // Non-https URLs are refused and answered synchronously with null.
        if (!url.startsWith("https://")) {
            done(null)
            return
        }
        // A cache hit calls done synchronously on the caller's thread, not posted.
        cached(url, maxPx)?.let {
            done(it)
            return
        }
        // execute() can reject the task. Then done(null) runs on the caller's thread.
        try {
            executor.execute {
                val result = download(url, maxPx)
                if (result != null) cache.put(key(url, maxPx), result)
                // After a download, done always runs on the main thread, even with null.
                main.post { done(result) }
            }
        } catch (_: Exception) {
            done(null)
        }
    }

    private fun download(url: String, maxPx: Int): Bitmap? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        // disconnect() runs even when reading throws.
        val bytes = try {
            connection.inputStream.use { it.readNBytesLimited(MAX_DOWNLOAD) }
        } finally {
            connection.disconnect()
        }

        // Erst nur die Größe lesen, dann passend (ganzzahlig) verkleinert dekodieren.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // For undecodable bytes, outWidth and outHeight are -1. sampleSize then returns 1, and the
        // second decode yields null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)

        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPx) }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    } catch (_: Exception) {
        null
    }

    /** Liest höchstens [limit] Bytes – bricht bei größeren Bildern ab. */
    private fun java.io.InputStream.readNBytesLimited(limit: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val n = read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            // The check runs after writing, so up to limit plus one buffer may be held before
            // throwing. download() turns the exception into null.
            if (out.size() > limit) throw java.io.IOException("Bild zu gross")
        }
        return out.toByteArray()
    }

    /** Größter ganzzahliger Zweierpotenz-Teiler, der die Zieldimension nicht unterschreitet. */
    fun sampleSize(width: Int, height: Int, maxPx: Int): Int {
        var size = 1
        val short = minOf(width, height)
        // Example: 1000×600 with maxPx 200 gives a short side of 600. 600/2 = 300 ≥ 200 gives 2,
        // and 600/4 = 150 stops, so 2 is returned (500×300). maxPx ≤ 0 never downsizes.
        while (maxPx > 0 && short / (size * 2) >= maxPx) size *= 2
        return size
    }
}
