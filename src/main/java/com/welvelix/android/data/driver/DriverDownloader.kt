package com.welvelix.android.data.driver

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Streams a driver file over HTTP to disk, retrying once through a proxy prefix
 * when the direct attempt fails. Progress and cancellation are injected as plain
 * lambdas.
 */
object DriverDownloader {

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val BUFFER_BYTES = 8 * 1024

    /**
     * Downloads [url] to [target] (overwriting) and returns the terminal outcome.
     * [onProgress] receives `(receivedBytes, totalBytes)`; `totalBytes` is 0 when the
     * server declares no `content-length`. [isCancelled] is polled per chunk.
     */
    fun download(
        url: String,
        proxyPrefix: String,
        target: File,
        onProgress: (receivedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
        isCancelled: () -> Boolean = { false },
    ): DriverDownloadResult {
        // If this fails, opening the output stream throws and the attempt ends as Failure.
        target.parentFile?.mkdirs()
        when (val first = transfer(url, target, onProgress, isCancelled)) {
            is Transfer.Completed -> return DriverDownloadResult.Done(first.file)
            is Transfer.Cancelled -> {
                target.delete()
                return DriverDownloadResult.Cancelled
            }
            Transfer.Failure -> Unit
        }
        // Direct attempt failed: retry through the proxy once, if one is configured.
        if (proxyPrefix.isNotEmpty() && !isCancelled()) {
            // The retry writes to the same target; FileOutputStream truncates it, so bytes left by
            // the direct attempt are replaced.
            when (val retry = transfer(DriverProxy.apply(url, proxyPrefix), target, onProgress, isCancelled)) {
                is Transfer.Completed -> return DriverDownloadResult.Done(retry.file)
                is Transfer.Cancelled -> {
                    target.delete()
                    return DriverDownloadResult.Cancelled
                }
                Transfer.Failure -> {
                    target.delete()
                    return DriverDownloadResult.Failed(hadProxyRetry = true)
                }
            }
        }
        target.delete()
        return DriverDownloadResult.Failed(hadProxyRetry = false)
    }

    /** One transport attempt — failure and cancellation are distinct outcomes. */
    private sealed class Transfer {
        data class Completed(val file: File) : Transfer()
        data object Cancelled : Transfer()
        data object Failure : Transfer()
    }

    private fun transfer(
        url: String,
        target: File,
        onProgress: (Long, Long) -> Unit,
        isCancelled: () -> Boolean,
    ): Transfer {
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "gow3-android-launcher")
            }
        } catch (exception: Exception) {
            return Transfer.Failure
        }
        return try {
            // This check runs before responseCode, which is what actually sends the request, so an
            // early cancel makes no network call.
            if (isCancelled()) return Transfer.Cancelled
            if (connection.responseCode !in 200..299) return Transfer.Failure
            // contentLengthLong is -1 when the header is absent; this maps that to the documented
            // 0.
            val total = connection.contentLengthLong.takeIf { it > 0L } ?: 0L
            try {
                connection.inputStream.use { body ->
                    FileOutputStream(target).use { out ->
                        val buffer = ByteArray(BUFFER_BYTES)
                        var received = 0L
                        onProgress(0L, total)
                        while (true) {
                            // Cancellation is checked only between chunks, so a read blocked on a
                            // silent server ends only when the 30 s read timeout fires.
                            if (isCancelled()) return Transfer.Cancelled
                            val read = body.read(buffer)
                            if (read == -1) break
                            out.write(buffer, 0, read)
                            received += read
                            onProgress(received, total)
                        }
                        out.flush()
                    }
                }
            } catch (stalled: SocketTimeoutException) {
                // Caught before the generic handler, so a stalled read is a failure even if cancel
                // was set during the wait.
                return Transfer.Failure
            } catch (exception: Exception) {
                // A stream error after the user cancelled is still a cancellation.
                return if (isCancelled()) Transfer.Cancelled else Transfer.Failure
            }
            // A 2xx response with an empty body counts as a failure, so a zero-length file never
            // becomes Done.
            if (!target.isFile || target.length() == 0L) {
                Transfer.Failure
            } else {
                Transfer.Completed(target)
            }
        } catch (exception: Exception) {
            Transfer.Failure
        } finally {
            // This runs on every early return inside the try as well, so no connection is left
            // open.
            connection.disconnect()
        }
    }
}
