/*
 * Backend stand-in (tests and the start command): STOMP 1.2 over a websocket on the path "ws" (AppConstants.WEB_SOCKET_URL).
 * CONNECT is answered with CONNECTED, and the server then sends a heart-beat every second; SUBSCRIBE records the id
 * the client gives a destination; publish() sends a MESSAGE to every subscriber of a destination.
 */
package ru.lanrafen.stub

import java.util.Timer
import kotlin.concurrent.timerTask
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

private const val BEAT = 1000L

class Stomp {
    private class Subscription(val socket: WebSocket, val id: String, val destination: String)

    private val subscriptions = mutableListOf<Subscription>()
    private val sockets = mutableSetOf<WebSocket>()
    private val beats = Timer(true)
    private var messageId = 0

    /** The answer to the websocket request: the upgrade, with a listener speaking STOMP on the socket. */
    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@Stomp) { sockets += webSocket }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val lines = text.substringBefore("\n\n").lines().map { it.trimEnd('\r') }
            // Unlike STOMP 1.2, where a repeated header keeps its first value and header values
            // are unescaped, this keeps the last value and unescapes nothing.
            val headers = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
            // A receipt header gets no RECEIPT frame here, though STOMP 1.2 answers one; SEND, ACK
            // and other commands are ignored.
            when (lines.first()) {
                "CONNECT", "STOMP" -> {
                    webSocket.send(frame("CONNECTED", mapOf("version" to "1.2", "heart-beat" to "$BEAT,$BEAT"), ""))
                    // Beats go every second whatever the client's heart-beat asks; STOMP 1.2 sends
                    // none if its second value is 0.
                    beats.schedule(timerTask { if (!webSocket.send("\n")) cancel() }, BEAT, BEAT)
                }
                "SUBSCRIBE" -> synchronized(this@Stomp) {
                    subscriptions += Subscription(webSocket, headers.getValue("id"), headers.getValue("destination"))
                }
                "UNSUBSCRIBE" -> synchronized(this@Stomp) { subscriptions.removeAll { it.socket == webSocket && it.id == headers["id"] } }
                "DISCONNECT" -> webSocket.close(1000, null)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            drop(webSocket)
        }
    })

    /** Sends [body] to the subscribers of [destination]. */
    fun publish(destination: String, body: String) = synchronized(this) {
        subscriptions.filter { it.destination == destination }.forEach {
            val headers = mapOf("subscription" to it.id, "destination" to destination, "message-id" to "${++messageId}",
                "content-type" to "application/json")
            it.socket.send(frame("MESSAGE", headers, body))
        }
    }

    /** Whether a client has subscribed to every change of the comments of the discussion [id]; a test waits for it. */
    fun listening(id: Int) = synchronized(this) {
        listOf("added", "updated", "deleted").all { event -> subscriptions.any { it.destination == "/topic/discussion/$id/comments/$event" } }
    }

    /** Ends every connection, as a server going down does, and waits a little for them to close. */
    fun close() {
        synchronized(this) { sockets.forEach { it.close(1001, null) } }
        repeat(40) { if (synchronized(this) { sockets.isEmpty() }) return else Thread.sleep(50) }
    }

    private fun drop(socket: WebSocket) = synchronized(this) {
        sockets -= socket
        subscriptions.removeAll { it.socket == socket }
    }

    private fun frame(command: String, headers: Map<String, String>, body: String) =
        command + "\n" + headers.entries.joinToString("") { "${it.key}:${it.value}\n" } + "\n" + body + "\u0000"
}

/** The server's STOMP endpoint; the REST routes publish comment changes through it. */
val StubServer.stomp: Stomp get() = area("stomp") { Stomp() }
