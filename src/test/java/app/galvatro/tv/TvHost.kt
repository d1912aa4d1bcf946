/*
 * Drives TvActivity by wall-clock time. Robolectric's main looper only runs queued work when
 * idled, so each 20 ms pass idles it for exactly the real time since the last pass, and delayed
 * posts and timeouts fire on schedule. Each pass then handles a locale change, readies any new
 * voice engine, replays a remote key, and diffs toasts, visible texts and spoken lines against
 * what was already printed, so each new item prints once.
 */
package app.galvatro.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * The TV device, played by Robolectric: starts TvActivity on a 1080p landscape television with a
 * network at -Dtv.ip (default 127.0.0.1) and a ready voice engine, prints the QR link, then runs
 * the screen in real time for -Dtv.seconds, printing what it shows and says and writing
 * target/tv.png each second. A line on standard input presses the remote's centre key.
 * Left out of the normal test run; README: mvn test-compile exec:exec@tv -Dtv.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvHost {
    /**
     * The engine readied last; a different instance means the activity built a new one.
     */
    private var tts: TextToSpeech? = null
    /**
     * How many of that engine's spoken lines are already printed.
     */
    private var spoken = 0

    @Test fun run() {
        Device.network(System.getProperty("tv.ip", "127.0.0.1"))
        ShadowTextToSpeech.addLanguageAvailability(Locale("fa", "IR"))
        var tv = Robolectric.buildActivity(TvActivity::class.java).setup()
        printQr(tv.get())
        val keys = LinkedBlockingQueue<String>()
        // A daemon thread, so a stdin read that blocks does not keep the JVM running after the
        // loop ends.
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { keys.add(it) } }
        var locales = AppCompatDelegate.getApplicationLocales()
        var texts = emptyList<String>()
        var toasts = 0
        val start = Instant.now().toEpochMilli()
        var last = start
        var shot = 0L
        while (last - start < System.getProperty("tv.seconds", "60").toLong() * 1000) {
            Thread.sleep(20)
            val now = Instant.now().toEpochMilli()
            // For example, if 23 ms passed since the last pass, the looper runs every task due
            // within those 23 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (AppCompatDelegate.getApplicationLocales() != locales) {
                locales = AppCompatDelegate.getApplicationLocales()
                // The app only records its locale, so the test adds that language as a qualifier,
                // such as "+fa", before recreating the activity so that it loads those resources.
                RuntimeEnvironment.setQualifiers("+" + locales[0]!!.language)
                tv = tv.recreate()
                printQr(tv.get())
            }
            // Runs every pass because the activity may create a new engine at any time, for
            // example after a recreate.
            readyVoice()
            keys.poll()?.let {
                // Down and up are both sent, so the activity sees one full press of the centre
                // key.
                tv.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
                tv.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val root = tv.get().window.decorView
            // Runs every pass so that TextureViews that have just appeared or been recreated also
            // get a surface.
            Device.surfaces(root)
            val shown = mutableListOf<String>().also { collect(root, it) }
            (shown - texts.toSet()).forEach { println("shows  $it") }
            texts = shown
            if (now - shot >= 1000) {
                shot = now
                // Renders the current decor view once a second into an off-screen bitmap of the
                // same size.
                val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(png))
                // Writes to a .part file and then renames it, so target/tv.png is replaced in one
                // step rather than rewritten in place.
                val tmp = File("target/tv.png.part")
                tmp.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
                tmp.renameTo(File("target/tv.png"))
            }
        }
        tv.pause().stop().destroy()
    }

    /** Readies each new voice engine as a device's would, then prints what it is asked to say. */
    private fun readyVoice() {
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        // Identity comparison, because only a new instance needs its start finished and its count
        // of printed lines reset.
        if (engine !== tts) {
            tts = engine; spoken = 0
            Device.voice(engine)
        }
        val said = shadowOf(engine).spokenTextList
        // Prints only the lines added since the last pass.
        for (line in said.drop(spoken)) println("says   $line")
        spoken = said.size
    }

    private fun collect(v: View, out: MutableList<String>) {
        // Invisible or fully transparent views are skipped along with everything inside them.
        if (v.visibility != View.VISIBLE || v.alpha == 0f) return
        if (v is TextView && v.text.isNotEmpty()) {
            // Text views without an id are labelled "text"; line breaks become " / " so that each
            // text prints on one line.
            val name = if (v.id > 0) v.resources.getResourceEntryName(v.id) else "text"
            out += "$name: ${v.text.toString().replace("\n", " / ")}"
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    private fun printQr(tv: TvActivity) {
        // Without a network there is no QR image, so this prints a note and returns.
        val link = Device.qrLink(tv) ?: return println("no QR: no network")
        println("\nport   ${android.net.Uri.parse(link).getQueryParameter("port")}")
        println("QR     $link")
    }
}
