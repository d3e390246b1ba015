/*
 * Sends an error log to a statistics server as a gzip-compressed JSON POST and reports the outcome
 * through a DeleteLogsListener. The instance method checks connectivity and runs the static upload
 * on a background IO coroutine. The static method can also be called directly, and then it blocks
 * the calling thread. The network call, the gzip helper and the response parsing all finish by
 * calling exactly one callback method, except when the input is blank.
 */
package com.skt.tid.common.network

import android.content.Context

import androidx.annotation.Keep

import app.common.CommonUtils
import app.common.Logger
import app.events.TidAppEvents

import com.google.gson.Gson

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream

import app.callback.DeleteLogsListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException

class LoggerTransferTask(private val context: Context) {

    /**
     * Coroutines launched here run on the IO dispatcher, so the blocking HTTP work never runs on
     * the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * With no network, onFailure is called at once on the caller's thread and no coroutine is
     * started.
     */
    fun sendErrorLog(errorString: String, callback: DeleteLogsListener) {
        if (CommonUtils.Helpers.isNetworkConnected(context)) {
            scope.launch {
                postErrorLog(errorString, callback)
            }
        } else {
            callback.onFailure()
        }
    }

    @Keep
    private data class ResponseData(
        val success: Boolean
    )

    companion object {
        /**
         * 15 seconds becomes 15000 ms, used for both the connect and the read timeout.
         */
        private val TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15).toInt()

        private fun gzipCompress(bs: ByteArray): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
            try {
                gzipOutputStream.write(bs)
                gzipOutputStream.flush()
                // Closing the gzip stream writes its trailer, so the buffer is read only after
                // this close.
                gzipOutputStream.close()
            } catch (e: Throwable) {
                // Close quietly and rethrow the original failure
                try {
                    gzipOutputStream.close()
                } catch (ignored: Exception) {
                }
                // The original error is rethrown, so a failure inside close cannot hide it.
                throw e
            }
            return byteArrayOutputStream.toByteArray()
        }

        @JvmStatic
        fun postErrorLog(errorString: String, callback: DeleteLogsListener) {
            // A blank log returns without calling either callback.
            if (errorString.isBlank()) return
            var httpConn: HttpURLConnection? = null
            var inputStream: InputStream? = null
            try {
                val requestUrl = "${TidAppEvents.statDomain.url}/sdk/api/v10/sdk-error-log"
                Logger.debug(Logger.tag, "requestURL:$requestUrl")
                // 웹 서버 연결
                val url = URL(requestUrl)
                httpConn = url.openConnection() as HttpURLConnection
                // 설정
                httpConn.connectTimeout = TIMEOUT_MILLIS // 타임아웃을 시간을 설정합니다.
                httpConn.readTimeout = TIMEOUT_MILLIS
                httpConn.requestMethod = "POST"
                // Redirects are not followed, so a 3xx reply is handled like an error status
                // below.
                httpConn.instanceFollowRedirects = false
                httpConn.setRequestProperty("Accept", "application/json; charset=utf-8")
                httpConn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                httpConn.setRequestProperty("content-encoding", "gzip")
                httpConn.useCaches = false
                httpConn.doOutput = true
                // Request Payload
                Logger.debug(Logger.tag, "requestData:$errorString")
                // Kotlin's toByteArray encodes as UTF-8, matching the declared charset, and the
                // body is the compressed bytes.
                val requestData = gzipCompress(errorString.toByteArray())
                // The fixed length is the compressed size, so the request sends a known
                // Content-Length instead of buffering or chunking.
                httpConn.setFixedLengthStreamingMode(requestData.size)
                var outputStream: OutputStream? = null
                try {
                    outputStream = httpConn.outputStream
                    outputStream.write(requestData)
                    outputStream.flush()
                } finally {
                    try {
                        outputStream?.close()
                    } catch (ignored: Exception) {
                    }
                }
                // Response Payload
                val responseCode = httpConn.responseCode
                // Non-2xx replies are read from the error stream, so a server error body is still
                // parsed for its success flag.
                inputStream = if (responseCode in 200..299) {
                    httpConn.inputStream
                } else {
                    httpConn.errorStream
                }
                val responseText = CommonUtils.Helpers.readStream(inputStream).orEmpty()
                Logger.debug(Logger.tag, "response:$responseText")
                try {
                    val responseData: ResponseData = Gson().fromJson(responseText, ResponseData::class.java)
                    if (responseData.success) {
                        callback.onSuccess()
                    } else {
                        callback.onFailure()
                    }
                } catch (e: Exception) {
                    // Parse failures, including a null result from empty text, are wrapped as
                    // IOException so the outer handler reports onFailure.
                    throw IOException(e)
                }
            } catch (e: IOException) {
                callback.onFailure()
            } catch (e: JSONException) {
                callback.onFailure()
            } finally {
                // The response stream is closed on every path, whichever stream was chosen.
                CommonUtils.Helpers.closeQuietly(inputStream)
            }
        }
    }

}
