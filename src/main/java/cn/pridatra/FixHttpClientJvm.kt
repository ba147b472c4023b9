/*
 * Sends a korio HTTP request through java.net.HttpURLConnection. Any request body is written in
 * one piece, and then the status is read. The response body is buffered into memory and returned
 * as an in-memory async stream, so callers never hold the connection open.
 */
package cn.pridatra

import com.soywiz.korio.net.http.Http
import com.soywiz.korio.net.http.HttpClient
import com.soywiz.korio.stream.AsyncStream
import com.soywiz.korio.stream.openAsync
import com.soywiz.korio.stream.readAll
import com.soywiz.korio.stream.sliceStart
import java.net.HttpURLConnection
import java.net.URL

/**
 * The HTTP client behind UrlVfs: each response body is read whole within the request, the error
 * body when the status is 400 or more.
 */
class FixHttpClientJvm : HttpClient() {
    /**
     * Runs the request in blocking calls inside the suspend function.
     */
    override suspend fun requestInternal(
        method: Http.Method,
        url: String,
        headers: Http.Headers,
        content: AsyncStream?
    ): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method.name
        headers.forEach { (name, value) -> connection.addRequestProperty(name, value) }
        if (content != null) {
            connection.doOutput = true
            // Reads the content from its start into memory and writes it through the connection's
            // output stream.
            connection.outputStream.use { it.write(content.sliceStart().readAll()) }
        }
        // Reading the status sends the request, so every header and body write must come before
        // this line.
        val status = connection.responseCode
        // HttpURLConnection throws on inputStream for 4xx and 5xx responses, so those read
        // errorStream. That stream may be null, and then the body is empty.
        val body = (if (status >= 400) connection.errorStream else connection.inputStream)
            ?.use { it.readBytes() } ?: ByteArray(0)
        return Response(
            status,
            connection.responseMessage.orEmpty(),
            Http.Headers.fromListMap(connection.headerFields),
            body.openAsync()
        )
    }
}
