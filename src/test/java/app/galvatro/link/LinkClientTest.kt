/*
 * Tests LinkClient against a real loopback ServerSocket that the test accepts itself, so each case
 * reads the exact newline-separated lines the client writes. Every state callback goes into a
 * queue, and state() waits up to three seconds for the next one, so transitions are checked in
 * order. In each connected test, connect() must run first: it expects CONNECTING, accepts the
 * socket, then expects CONNECTED. tearDown closes the client and the listening socket after every
 * case.
 */
package app.galvatro.link

import app.galvatro.analysis.*
import app.galvatro.link.LinkMessage.*
import app.galvatro.link.LinkState.*
import java.net.*
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class LinkClientTest {
    private val states = LinkedBlockingQueue<Pair<LinkState, String?>>()
    private val hello = Hello("Phone", "tok", 1)
    private val frame = Frame(1, ExerciseType.SQUAT, 10, false, null, 0.5f, TrackingStatus.TRACKING, Phase.ACTIVE, null, null, 0, emptyMap(), null)
    private val end = WorkoutEnd(true, emptyMap())
    /**
     * The receive buffer is set before bind, so accepted sockets start with a small window that
     * one large message can fill, holding later sends back in the client's queue.
     */
    private val ss = ServerSocket().apply { receiveBufferSize = 4096; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
    private val client = LinkClient("127.0.0.1", ss.localPort, hello) { s, e -> states.add(s to e) }

    private fun state() = states.poll(3, SECONDS)
    private fun connect(): Socket {
        client.connect()
        assertEquals(CONNECTING to null, state())
        // The read timeout makes a missing line fail the test after three seconds instead of
        // hanging.
        return ss.accept().also { it.soTimeout = 3000; assertEquals(CONNECTED to null, state()) }
    }

    @After fun tearDown() { client.close(); ss.close() }

    @Test fun connectsThenSendsHelloAndQueuedLinesInOrder() {
        val r = connect().getInputStream().bufferedReader()
        val sent = listOf(Reset, frame, end)
        sent.forEach { client.send(it) }
        assertEquals(listOf(hello) + sent, List(4) { decodeLinkMessage(r.readLine()) })
    }

    @Test fun idleLinkPingsAndCloseReportsNoError() {
        val r = connect().getInputStream().bufferedReader()
        assertEquals(hello, decodeLinkMessage(r.readLine()))
        assertEquals("""{"type":"ping"}""", r.readLine())
        client.close()
        assertNull(r.readLine())
        // The state reported after close must carry no error.
        assertNull(states.poll(2500, MILLISECONDS)?.second)
    }

    @Test fun framesDropWhileMoreThanTwoLinesWait() {
        val i = connect().getInputStream()
        // Skips the hello line byte by byte so that nothing after it is read until the plan is
        // queued.
        while (i.read() != '\n'.code) {}
        client.send(WorkoutPlan("x".repeat(12_000_000), "", emptyList()))
        val t = System.nanoTime() + 3_000_000_000
        // Waits until some of the plan has arrived, or three seconds pass, so the next five sends
        // queue up behind a write that has not finished.
        while (i.available() < 100 && System.nanoTime() < t) Thread.sleep(10)
        listOf(Reset, Reset, frame, frame, end).forEach { client.send(it) }
        val got = i.bufferedReader().run { List(5) { decodeLinkMessage(readLine()) } }
        assertTrue(got[0] is WorkoutPlan)
        // Both resets and the end message arrive, but one of the two frames does not, because it
        // was sent while more than two lines were already waiting.
        assertEquals(listOf(Reset, Reset, frame, end), got.drop(1))
    }

    @Test fun refusedConnectionReportsError() {
        ss.close()
        client.connect()
        assertEquals(CONNECTING to null, state())
        // Uses a longer wait than state() because the refused attempt must report DISCONNECTED
        // with a non-null error.
        val (s, e) = states.poll(5, SECONDS)!!
        assertEquals(DISCONNECTED, s)
        assertNotNull(e)
    }
}
