package app.galvatro.tv

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.galvatro.analysis.*
import app.galvatro.link.*
import app.galvatro.pose.PoseFrame
import java.io.Writer
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * TvActivity on a 1080p TV, and a phone that talks to its LinkServer over loopback. The app's
 * clock is the main looper's, so that tests can let time pass.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", instrumentedPackages = ["app.galvatro.tv"])
abstract class TvRig {
    lateinit var tv: ActivityController<TvActivity>
    private var phone: Socket? = null
    private lateinit var out: Writer
    val a: TvActivity get() = tv.get()
    val spoken: List<String> get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    fun start(ip: String? = "127.0.0.1") {
        ip?.let(Device::network)
        tv = Robolectric.buildActivity(TvActivity::class.java).setup()
        Device.voice(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @After fun stop() {
        phone?.close()
        if (::tv.isInitialized) tv.pause().stop().destroy()
    }

    /** The phone scans the QR code, connects and says hello (with [code] instead, if given). */
    fun hello(device: String = "Pixel", code: String? = null, lang: String = "") {
        val link = Uri.parse(Device.qrLink(a))
        phone = Socket("127.0.0.1", link.getQueryParameter("port")!!.toInt())
        out = phone!!.getOutputStream().writer()
        send(LinkMessage.Hello(device, code ?: link.getQueryParameter("code")!!, 1, lang))
    }

    fun send(vararg m: LinkMessage) { m.forEach { out.write(it.encode() + "\n") }; out.flush() }

    fun drop() = phone!!.close()

    /** Runs the TV's main thread until [done], for up to 3 s of real time. */
    fun until(done: () -> Boolean) {
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /** Lets [ms] of the TV's clock pass. */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    fun frame(t: Long = 1000, ex: ExerciseType = ExerciseType.SQUAT, signal: Float = 0f,
              status: TrackingStatus = TrackingStatus.TRACKING, phase: Phase = Phase.READY,
              cue: Cue? = null, pose: PoseFrame? = null, mirror: Boolean = false,
              tallies: Map<ExerciseType, Int> = emptyMap(), wk: WorkoutProgress? = null) =
        LinkMessage.Frame(t, ex, 10, mirror, pose, signal, status, phase, cue, null, t, tallies, wk)

    fun reps(n: Int, ex: ExerciseType = ExerciseType.SQUAT, ms: Long = 2000) = LinkMessage.Reps(ex,
        (1..n).map { RepRecord(it, it * 3000L, it * 3000L + ms, it * 3000L + 900, 0.5f + it / 100f, null, it % 2 == 1, Cue.GOOD_REP) })
}
