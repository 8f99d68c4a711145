/*
 * Stand-in for Reverb, the backend's Pusher-protocol WebSocket server, which can't be reached
 * here. It serves Pusher protocol 7 at ws://127.0.0.1:<port>/app/<key> with Java-WebSocket:
 * pusher:connection_established on connect, pusher_internal:subscription_succeeded to
 * pusher:subscribe, pusher:pong to pusher:ping, and [broadcast] of an event to a channel's
 * subscribers.
 */
package ng.quantumcloud.jiro.stubs

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch

class ReverbServer(private val key: String) : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val started = CountDownLatch(1)

    /** Starts the server and waits until it listens. */
    fun open(): ReverbServer = apply { start(); started.await() }

    fun subscribers(channel: String): Int = subscriptions.values.count { channel in it }

    fun broadcast(channel: String, event: String, data: JSONObject) {
        subscriptions.filterValues { channel in it }.keys.forEach { send(it, event, data.toString(), channel) }
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor.substringBefore('?') != "/app/$key") {
            conn.close(4001, "Application does not exist")
            return
        }
        subscriptions[conn] = ConcurrentHashMap.newKeySet()
        val socketId = "${port}.${subscriptions.size}"
        send(conn, "pusher:connection_established",
            JSONObject().put("socket_id", socketId).put("activity_timeout", 30).toString(), null)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val msg = JSONObject(message)
        // Only subscribe and ping are handled. pusher:unsubscribe, which Reverb uses to drop a
        // channel, is ignored here, and any channel is joined without the auth check that Reverb
        // asks for on private and presence channels.
        when (msg.optString("event")) {
            "pusher:subscribe" -> {
                val channel = msg.getJSONObject("data").getString("channel")
                subscriptions[conn]?.add(channel)
                send(conn, "pusher_internal:subscription_succeeded", "{}", channel)
            }
            "pusher:ping" -> send(conn, "pusher:pong", "{}", null)
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        subscriptions.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}

    private fun send(conn: WebSocket, event: String, data: String, channel: String?) {
        val msg = JSONObject().put("event", event).put("data", data)
        if (channel != null) msg.put("channel", channel)
        conn.send(msg.toString())
    }
}
