/*
 * Tests LinkServer by opening plain sockets against it and writing raw encoded lines. The server's
 * two callbacks feed queues, one with (connected, address) pairs and one with decoded messages in
 * arrival order, and next() waits up to three seconds on either. Every server and socket made in a
 * case is recorded so that tearDown can stop and close them even after a failure. The cases show
 * that a connection is reported only after a first line that is a Hello with the server's code.
 */
package app.galvatro.link

import app.galvatro.link.LinkMessage.*
import java.net.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class LinkServerTest {
    private val clients = LinkedBlockingQueue<Pair<Boolean, String?>>()
    private val msgs = LinkedBlockingQueue<LinkMessage>()
    private val servers = mutableListOf<LinkServer>()
    private val socks = mutableListOf<Socket>()
    private val hello = Hello("Phone", "tok", 1)
    private val h = hello.encode()
    private val r = Reset.encode()

    /**
     * Returns the port the server actually bound; passing 0 lets it take any free port.
     */
    private fun start(port: Int = 0) = LinkServer("tok", port, { c, a -> clients.add(c to a) }, { msgs.add(it) }).also { servers += it }.start()
    private fun conn(port: Int, vararg lines: String) = Socket("127.0.0.1", port).also {
        socks += it; it.soTimeout = 3000
        it.getOutputStream().write(lines.joinToString("") { l -> l + "\n" }.toByteArray())
    }
    /**
     * A closed connection may show as end of stream or as a reset SocketException, and both count
     * as -1.
     */
    private fun closed(s: Socket) = assertEquals(-1, try { s.getInputStream().read() } catch (e: SocketException) { -1 })
    private fun connected() = assertEquals(true, clients.next()?.first)
    private fun <T> LinkedBlockingQueue<T>.next() = poll(3, SECONDS)

    @After fun tearDown() { servers.forEach { it.stop() }; socks.forEach { it.close() } }

    @Test fun bindsPreferredPortOrAnyFreeOne() {
        // Holding 47820 open while a server starts without a port forces it onto another port,
        // which must still accept a connection.
        val p = ServerSocket(47820).use {
            LinkServer("tok", onClient = { _, _ -> }, onMessage = {}).also { servers += it }.start()
        }
        assertNotEquals(47820, p)
        conn(p).close()
        // Asks the system for a free port and releases it, so the server can be checked to bind
        // exactly the port it is given.
        val free = ServerSocket(0).use { it.localPort }
        assertEquals(free, start(free))
    }

    @Test fun authedSessionIsReportedInWireOrder() {
        val s = conn(start(), h, r, WorkoutEnd(true, emptyMap()).encode())
        assertEquals(true to "127.0.0.1", clients.next())
        assertEquals(listOf(hello, Reset, WorkoutEnd(true, emptyMap())), List(3) { msgs.next() })
        s.close()
        assertEquals(false to null, clients.next())
    }

    @Test fun badFirstLinesAreClosedUnreportedAndBadLinesSkipped() {
        val p = start()
        // Each bad first line closes the socket, even with a valid hello after it: a hello with
        // the wrong code, a reset before any hello, and text that is not JSON. None of them is
        // reported.
        for (l in listOf(Hello("Phone", "nope", 1).encode(), r, "junk")) closed(conn(p, l, h))
        assertTrue(clients.isEmpty() && msgs.isEmpty())
        // Once a connection is authenticated, junk, a ping and a frame without its required fields
        // are skipped without closing it, so only the hello and the reset reach onMessage.
        conn(p, h, "junk", """{"type":"ping"}""", """{"type":"frame"}""", r)
        assertEquals(listOf(hello, Reset), List(2) { msgs.next() })
    }

    @Test fun newConnectionReplacesOldAndStopEndsAll() {
        val p = start()
        val a = conn(p, h)
        connected()
        assertEquals(hello, msgs.next())
        // A second authenticated connection closes the first. The next report is connected again,
        // not a disconnect for the first socket.
        val b = conn(p, h, r)
        closed(a)
        assertEquals(listOf(hello, Reset), List(2) { msgs.next() })
        connected()
        servers[0].stop()
        closed(b)
        assertEquals(false to null, clients.next())
        // Stopping reports exactly one disconnect and nothing after it.
        assertNull(clients.poll())
        // The listening socket goes only once the accept thread has left accept().
        Thread.getAllStackTraces().keys.filter { it.name == "galvatro-accept" }.forEach { it.join(3000) }
        // Once the accept thread has finished, the port refuses new connections.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", p) }
    }
}
