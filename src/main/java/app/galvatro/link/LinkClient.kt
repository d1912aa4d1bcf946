/*
 * Keeps one background thread that opens a TCP connection, writes the hello line, then drains a
 * blocking queue of encoded lines to the socket until close() is called. send() only enqueues
 * while the state is CONNECTED, so messages sent before the hello goes out are discarded. Every
 * state change goes through set(), which reports it to onState on that thread.
 */
package app.galvatro.link

import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONException

/** TCP link client. Sends the hello, then streams queued JSONL lines;
 *  keepalive pings fill idle gaps.
 *
 *  Outgoing messages queue in wire order. Droppable messages are skipped
 *  while more than two lines are already waiting. */
class LinkClient(
    private val host: String,
    private val port: Int,
    private val hello: LinkMessage.Hello,
    private val onState: (LinkState, String?) -> Unit,
) {
    @Volatile var state: LinkState = LinkState.CONNECTING; private set
    @Volatile private var closed = false
    @Volatile private var socket: Socket? = null
    /** Ordered outgoing lines. */
    private val queue = LinkedBlockingDeque<String>()

    fun connect() {
        thread(isDaemon = true, name = "galvatro-link") {
            try {
                set(LinkState.CONNECTING, null)
                val s = Socket()
                socket = s
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host, port), 4000)
                // close() may run while the connect is in progress; the new socket is then closed
                // without sending the hello.
                if (closed) { s.close(); return@thread }
                BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8)).use { out ->
                    out.write(hello.encode()); out.write("\n"); out.flush()
                    set(LinkState.CONNECTED, null)
                    while (!closed) {
                        // Waits up to 2 seconds; on timeout a ping line is written, so an idle
                        // link still carries a line about every 2 seconds.
                        val line = queue.poll(2, TimeUnit.SECONDS)
                            ?: """{"type":"ping"}"""  // keepalive fills the idle gaps
                        out.write(line); out.write("\n")
                        // Flushing only when the queue is empty lets a burst of queued lines go
                        // out in one write.
                        if (queue.isEmpty()) out.flush()
                    }
                }
            } catch (e: Exception) {
                if (!closed) set(LinkState.DISCONNECTED, e.message ?: e.javaClass.simpleName)
                return@thread
            } finally {
                runCatching { socket?.close() }
            }
            set(LinkState.DISCONNECTED, null)
        }
    }

    @Throws(JSONException::class)
    fun send(msg: LinkMessage, droppable: Boolean = msg is LinkMessage.Frame) {
        if (closed || state != LinkState.CONNECTED) return
        // With 3 lines waiting, a droppable message is skipped; with 2 waiting, it is queued,
        // making 3.
        if (droppable && queue.size > 2) return
        queue.offer(msg.encode())
    }

    fun close() { closed = true; runCatching { socket?.close() } }

    private fun set(s: LinkState, err: String?) { state = s; onState(s, err) }
}
