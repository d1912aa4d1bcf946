package app.galvatro.link

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * TCP link server. Binds a preferred port, falls back to an ephemeral port,
 * and serves ONE client at a time; a new connection replaces the current socket.
 *
 * Messages are delivered to [onMessage] in wire order.
 */
class LinkServer(
    private val token: String,
    private val preferredPort: Int = 47820,
    private val onClient: (connected: Boolean, phoneAddr: String?) -> Unit,
    private val onMessage: (LinkMessage) -> Unit,
) {
    @Volatile private var closed = false
    private var server: ServerSocket? = null
    @Volatile private var current: Socket? = null

    /** Returns the bound port. */
    fun start(): Int {
        // If the preferred port is taken, port 0 asks the OS for any free port, so callers must
        // use the returned port.
        val ss = try { ServerSocket(preferredPort) } catch (_: Exception) { ServerSocket(0) }
        server = ss
        thread(isDaemon = true, name = "galvatro-accept") {
            while (!closed) {
                // stop() closes the server socket, which makes accept throw and ends this loop.
                val s = try { ss.accept() } catch (_: Exception) { break }
                // New connection replaces any stale one. It becomes current before the old one is
                // closed, so that the old session ends as a replaced one.
                val old = current
                current = s
                runCatching { old?.close() }
                thread(isDaemon = true, name = "galvatro-client") { serve(s) }
            }
        }
        return ss.localPort
    }

    private fun serve(s: Socket) {
        var authed = false
        try {
            s.tcpNoDelay = true
            // This is 4x the client's 2 s idle ping, so a live client is not dropped.
            s.soTimeout = 8000  // read timeout for every line
            BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).use { reader ->
                val hello = reader.readLine()?.let { decodeLinkMessage(it) } as? LinkMessage.Hello ?: return
                if (hello.token != token) return
                authed = true
                onClient(true, s.inetAddress?.hostAddress)
                onMessage(hello)
                // Reads keep the timeout; the client's idle pings keep the link alive.
                while (!closed) {
                    val line = reader.readLine() ?: break
                    // Lines that decode to null are skipped and the session continues.
                    decodeLinkMessage(line)?.let(onMessage)
                }
            }
        } catch (_: Exception) {
            // Read failures and closed sockets end the session.
        } finally {
            runCatching { s.close() }
            // A replaced session must not clear or report on the socket that superseded it.
            if (current === s) {
                current = null
                // onClient(false) is sent only after a matching onClient(true).
                if (authed) onClient(false, null)
            }
        }
    }

    fun stop() {
        closed = true
        runCatching { current?.close() }
        runCatching { server?.close() }
    }
}
