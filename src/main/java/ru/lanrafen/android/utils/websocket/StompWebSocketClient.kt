/*
 * Runs a STOMP session over an OkHttp WebSocket and delivers comment events to a Listener on the
 * main thread. When the socket opens, it sends CONNECT. When CONNECTED arrives, it reads the
 * server's heart-beat header, starts the ping and watchdog timers, and subscribes each topic.
 * MESSAGE frames are routed by their subscription id: comment bodies are parsed with Moshi and
 * count bodies are read as integers. The heart-beat intervals, lastServerBeatTime and the two
 * timers are shared between the socket thread and the timer threads. Call setListener first, then
 * connect, and call disconnect to stop everything.
 */
package ru.lanrafen.android.utils.websocket

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.Timer
import java.util.TimerTask
import ru.lanrafen.android.AppConstants
import ru.lanrafen.android.domain.entity.comments.Comment

class StompWebSocketClient(private val okHttpClient: OkHttpClient,
                           private val moshi: Moshi) {
    /**
     * Assigned by connect. While it is null, every send is skipped.
     */
    private var webSocket: WebSocket? = null
    /**
     * Negotiated in parseHeartBeat. A value of 0 means that direction is never scheduled.
     */
    private var serverHeartBeatMs: Int = 0
    private var clientHeartBeatMs: Int = 0
    /**
     * The time of the latest server beat, compared against three server intervals in
     * checkServerHeartBeat.
     */
    private var lastServerBeatTime: Long = 0
    /**
     * Floors applied to the server's requested intervals, so no heart-beat runs faster than once
     * per 1000 ms.
     */
    private var minClientHeartBeatMs = 1000
    private var minServerHeartBeatMs = 1000
    /**
     * The i-th topic gets the i-th id, and onMessage maps each id to a callback. Topic order
     * therefore decides which callback a topic feeds, and only three topics can get an id.
     */
    private val subscriptionIds = listOf("sub-0", "sub-1", "sub-2")
    private var topics: List<String>? = null
    /**
     * Both timers are created anew by connect, because a Timer stopped by disconnect cannot
     * schedule again.
     */
    private var serverTimer: Timer? = null
    private var clientTimer: Timer? = null
    /**
     * Socket and timer callbacks arrive on background threads. Posting through this main-looper
     * handler makes every Listener call run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * setListener must run before the first posted callback executes, or reading this property
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: Listener

    private inner class SocketListener : WebSocketListener() {
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.d(TAG, "onFailure: $response  throwable: $t")
            postError(t)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "onClosed: $code reason: $reason")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "onClosing: $code reason: $reason")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            Log.d(TAG, "onMessage bytes: $bytes")
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(TAG, "onOpen: $response")
            // STOMP starts only once the transport is open. The server's reply comes back through
            // onMessage as CONNECTED.
            sendConnectFrame()

        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "onMessage: $text")
            val frame = StompFrame.parse(text)
            when (frame.command) {
                "CONNECTED" -> {
                    // Timers start first and subscriptions second, so subscribing waits until the
                    // server has accepted the session.
                    parseHeartBeat(frame.header("heart-beat"))
                    subscribeAllTopics()
                }
                "MESSAGE" -> {
                    val body = frame.body
                    if (body != null) {
                        // Example: a frame with subscription "sub-2" and body "12" calls
                        // count(12). A body that is not an integer makes toInt throw here, on the
                        // socket thread.
                        val subscriptionId = frame.header("subscription")
                        if (subscriptionId != null)
                            when (subscriptionId) {
                                "sub-0" -> postCommentAdded(body)
                                "sub-1" -> postCommentUpdated(body)
                                "sub-2" -> postCount(body.toInt())
                            }
                    }
                }
                "UNKNOWN" -> { // heart-beat PONG
                    Log.d(TAG, "<<< PONG")
                    // Any UNKNOWN frame counts as a server beat. It resets lastServerBeatTime and
                    // starts a fresh check.
                    scheduleServerHeartBeatCheck()
                }
            }
        }
    }

    fun disconnect() {
        // Code 1000 is the WebSocket normal-closure status.
        webSocket?.close(1000, null)
        serverTimer?.cancel()
        clientTimer?.cancel()
    }

    fun connect(topics: List<String>) {
        // Topics are kept for subscribeAllTopics, which runs only after CONNECTED arrives.
        serverTimer = Timer()
        clientTimer = Timer()
        this.topics = topics
        val request = Request.Builder()
            .url(AppConstants.WEB_SOCKET_URL)
            .build()
        webSocket = okHttpClient.newWebSocket(request, SocketListener())
    }

    fun setListener(l: Listener) {
        listener = l
    }

    private fun postError(throwable: Throwable) {
        handler.post { listener.error(throwable) }
    }

    private fun postCommentAdded(body: String) {
        handler.post {
            // Parsing runs inside the posted block on the main thread. If fromJson returns null,
            // no callback is made.
            moshi.adapter(Comment::class.java).fromJson(body)?.apply {
                listener.commentAdded(this)
            }
        }
    }

    private fun postCount(count: Int) {
        handler.post {
            listener.count(count)
        }
    }

    private fun postCommentUpdated(body: String) {
        handler.post {
            moshi.adapter(Comment::class.java).fromJson(body)?.apply {
                listener.commentUpdated(this)
            }
        }
    }

    private fun sendConnectFrame() {
        // Offers STOMP 1.1 or 1.2. The heart-beat header says the client can send every 1000 ms
        // and wants server beats every 1000 ms.
        val connectFrame = StompFrame(
            "CONNECT", arrayListOf(
                KeyValue("accept-version", "1.1,1.2"),
                KeyValue("heart-beat", "1000,1000")
            ), null
        )
        webSocket?.send(connectFrame.serialize())
    }

    private fun subscribeAllTopics() {
        // Before connect, topics is null and nothing is subscribed.
        topics?.forEachIndexed { i, topic ->
            subscribe(topic, subscriptionIds[i])
        }
    }

    private fun parseHeartBeat(heartBeatHeader: String?) {
        // The header is "sx,sy": the first value is the server's sending interval and the second
        // is the interval it wants from the client. Example: "10000,5000" gives serverHeartBeatMs
        // 10000 and clientHeartBeatMs 5000, while "0,0" gives 1000 for both because of the floors.
        // Fewer than two values makes the index lookup throw.
        heartBeatHeader?.let {
            // trailing empty parts of the header are ignored
            val heartBeats =
                heartBeatHeader.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            if (minClientHeartBeatMs > 0) {
                clientHeartBeatMs = Math.max(minClientHeartBeatMs, heartBeats[1].toInt())
            }
            if (minServerHeartBeatMs > 0) {
                serverHeartBeatMs = Math.max(minServerHeartBeatMs, heartBeats[0].toInt())
            }
        }

        // With no header, both intervals keep their earlier values (0 on the first connection), so
        // no timer starts.
        if (clientHeartBeatMs > 0 || serverHeartBeatMs > 0) {
            if (clientHeartBeatMs > 0) {
                Log.d(TAG, "Client will send heart-beat every $clientHeartBeatMs ms")
                scheduleClientHeartBeat()
            }
            if (serverHeartBeatMs > 0) {
                Log.d(TAG, "Client will listen to server heart-beat every $serverHeartBeatMs ms")
                scheduleServerHeartBeatCheck()
                lastServerBeatTime = System.currentTimeMillis()
            }
        }
    }

    private fun scheduleClientHeartBeat() {
        if (clientHeartBeatMs > 0) {
            Log.d(TAG, "Scheduling client heart-beat to be sent in $clientHeartBeatMs ms")
            // Each task fires once. sendHeartBeat schedules the next one, so the chain stops only
            // when clientTimer is cancelled.
            clientTimer?.schedule(object : TimerTask() {
                override fun run() {
                    sendHeartBeat()
                }
            }, clientHeartBeatMs.toLong())
        }
    }

    private fun scheduleServerHeartBeatCheck() {
        // Every call resets the beat window and starts its own one-shot check task.
        lastServerBeatTime = System.currentTimeMillis()
        Log.d(TAG, "Aborted last check because server sent heart-beat on time ('$lastServerBeatTime'). So well-behaved :)")
        if (serverHeartBeatMs > 0) {
            val now = System.currentTimeMillis()
            Log.d(TAG, "Scheduling server heart-beat to be checked in $serverHeartBeatMs ms and now is '$now'")
            serverTimer?.schedule(object : TimerTask() {
                override fun run() {
                    checkServerHeartBeat()
                }
            }, serverHeartBeatMs.toLong())
        }
    }

    private fun checkServerHeartBeat() {
        if (serverHeartBeatMs > 0) {
            val now = System.currentTimeMillis()
            // Example with a 10000 ms interval and the last beat at t=0: checks at 10000, 20000
            // and 30000 pass, and the check at 40000 sees 0 < 10000 and reports the miss.
            if (lastServerBeatTime < now - serverHeartBeatMs * 3) {
                Log.d(TAG, "error! Server didn't send heart-beat on time. " +
                        "Last received at '$lastServerBeatTime' and now is '$now'")
                onServerHeartBeatMissed()
            } else {
                Log.d(TAG, "We were checking and server sent heart-beat on time. So well-behaved :)")
                // A newer beat has started its own check, so only the latest one keeps checking.
                if (now - lastServerBeatTime >= serverHeartBeatMs) {
                    serverTimer?.schedule(object : TimerTask() {
                        override fun run() {
                            checkServerHeartBeat()
                        }
                    }, serverHeartBeatMs.toLong())
                }
            }
        }
    }

    private fun onServerHeartBeatMissed() {
        // No further check is scheduled after a miss. Checking resumes only when another beat
        // arrives and calls scheduleServerHeartBeatCheck.
        handler.post { listener.error(ServerHeartBeatException())}
    }

    private fun sendHeartBeat() {
        webSocket?.let {
            // A bare line break is the STOMP heart-beat frame.
            it.send("\r\n")
            Log.d(TAG, "PING >>>")
            scheduleClientHeartBeat()
        }
    }

    private fun subscribe(topic: String, id: String) {
        // Does nothing before connect has created the socket.
        webSocket?.let {
            val frame = StompFrame(
                "SUBSCRIBE", arrayListOf(
                    KeyValue("id", id),
                    KeyValue("destination", topic)
                ), null
            )
            val s = frame.serialize()
            Log.d(TAG, "subscribe to: $s")
            it.send(s)
        }
    }

    interface Listener {
        fun commentUpdated(comment: Comment)
        fun count(count: Int)
        fun commentAdded(comment: Comment)
        fun error(throwable: Throwable)
    }

    companion object {
        private val TAG = StompWebSocketClient::class.java.name
    }
}
