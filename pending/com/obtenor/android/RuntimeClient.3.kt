/*
 * Sends a chat message to a runtime server and reads the reply as a server-sent event stream.
 * Status and partial text go to callbacks as they arrive, and the returned response is parsed from
 * the final "done" event. The cancellation generation is captured once per request and passed to
 * checkRequestAllowed at each stage: before connecting, before writing, before reading the status,
 * on every dispatched event and before parsing. Whatever the outcome, the connection is removed
 * from activeConnections and disconnected.
 */
package com.obtenor.android

import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class RuntimeClient {
    /**
     * Concurrent set, so connections can be added and removed from different threads;
     * respondStream removes its own entry in its finally block.
     */
    private val activeConnections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    /**
     * Volatile, so a write from another thread is seen by the next read without locking.
     */
    @Volatile
    private var cancellationGeneration: Long = 0L

    // Posts the request to the streaming endpoint, dispatches server-sent events as they arrive
    // and returns the response built from the final "done" event.
    suspend fun respondStream(
        baseUrl: String,
        message: String,
        deviceContext: DeviceContext,
        account: AccountIdentity,
        conversationSessionId: String?,
        accountMode: AccountMode,
        guestState: GuestState,
        androidDeviceId: String,
        turnHistory: JSONArray,
        clientRequestId: String,
        onStatusText: (String) -> Unit,
        onDeltaText: (String) -> Unit,
        displayedInteraction: ConversationInteractionSnapshot? = null
    ): RuntimeResponse = withContext(Dispatchers.IO) {
        val body = buildRespondBody(
            message,
            deviceContext,
            account,
            conversationSessionId,
            accountMode,
            guestState,
            androidDeviceId,
            turnHistory,
            clientRequestId,
            displayedInteraction
        )
        // Captured once, so every later check compares against this request's starting value even
        // if the field changes mid-stream.
        val generationAtStart = cancellationGeneration
        checkRequestAllowed(generationAtStart)
        val connection = trackedConnection("${normalizeBaseUrl(baseUrl)}/respond/stream")
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 90_000
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The Authorization header is sent only when the token is non-blank.
                account.accessToken.takeIf { it.isNotBlank() }?.let { token ->
                    setRequestProperty("Authorization", "Bearer $token")
                }
                doOutput = true
            }
            checkRequestAllowed(generationAtStart)
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            checkRequestAllowed(generationAtStart)
            val responseCode = connection.responseCode
            // Any status outside 200..299, such as 404 or 500, becomes a RuntimeHttpException
            // carrying the body from errorStream, or from inputStream if that is null, or empty
            // text.
            if (responseCode !in 200..299) {
                val responseText = (connection.errorStream ?: connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                throw RuntimeHttpException(
                    connection.responseCode,
                    responseText
                )
            }

            val currentEventLines = ArrayList<String>()
            var currentEventType = "message"
            var visibleContentStarted = false
            var donePayload: JSONObject? = null

            // With no buffered data lines it returns before resetting the type, so a lone "event:"
            // line followed by a blank line carries its type over to the next data.
            fun dispatchEvent() {
                checkRequestAllowed(generationAtStart)
                if (currentEventLines.isEmpty()) {
                    return
                }
                val payloadText = currentEventLines.joinToString("\n")
                // Unparsable data becomes an empty JSONObject, so the field lookups below yield
                // nothing instead of throwing.
                val eventPayload = runCatching { JSONObject(payloadText) }.getOrElse { JSONObject() }
                currentEventLines.clear()
                // A "status" event uses "text" and falls back to "stage"; blank values never reach
                // the callback.
                when (currentEventType) {
                    "status" -> (optStringOrNull(eventPayload, "text") ?: optStringOrNull(eventPayload, "stage"))
                        ?.takeIf { it.isNotBlank() }
                        ?.let(onStatusText)
                    "delta" -> {
                        // Set even when the delta text is blank, so a later error reports that
                        // visible output had begun.
                        visibleContentStarted = true
                        optStringOrNull(eventPayload, "text")?.takeIf { it.isNotBlank() }?.let(onDeltaText)
                    }
                    "segment" -> visibleContentStarted = true
                    "done" -> {
                        visibleContentStarted = true
                        donePayload = eventPayload
                    }
                    "error" -> {
                        // The error code falls back from "message" to "error" to a fixed default.
                        val errorCode = optStringOrNull(eventPayload, "message")
                            ?: optStringOrNull(eventPayload, "error")
                            ?: "respond_stream_failed"
                        throw RespondStreamUnavailableException(
                            errorCode,
                            visibleContentStarted,
                        )
                    }
                }
                currentEventType = "message"
            }

            // A blank line ends an event, "event:" sets its type, "data:" appends a payload line,
            // and any other line is ignored.
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    when {
                        line.isEmpty() -> dispatchEvent()
                        line.startsWith("event:") -> {
                            currentEventType = line.removePrefix("event:").trim().ifBlank { "message" }
                        }
                        line.startsWith("data:") -> {
                            currentEventLines.add(line.removePrefix("data:").trimStart())
                        }
                    }
                }
            }
            // Flushes an event left over when the stream ends without a trailing blank line.
            dispatchEvent()

            // A stream that closes without a "done" event is reported as unavailable, along with
            // whether content was already shown.
            val finalPayload = donePayload
                ?: throw RespondStreamUnavailableException(
                    "respond_stream_missing_done",
                    visibleContentStarted,
                )
            checkRequestAllowed(generationAtStart)
            return@withContext parseRespondPayload(
                json = flattenedStreamMetadata(finalPayload),
                clientRequestId = clientRequestId,
            )
        } finally {
            // Runs on success, HTTP error or cancellation, so no connection stays tracked or open.
            activeConnections.remove(connection)
            connection.disconnect()
        }
    }

}
