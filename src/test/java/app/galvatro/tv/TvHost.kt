package app.galvatro.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * The TV device, played by Robolectric: starts TvActivity on a 1080p landscape television with a
 * network at -Dtv.ip (default 127.0.0.1) and a ready voice engine, prints the QR link, then runs
 * the screen in real time for -Dtv.seconds, printing what it shows and says and writing
 * target/tv.png each second. A line on standard input presses the remote's centre key.
 * Left out of the normal test run: mvn test -Dtest=TvHost -Dtv.seconds=120
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvHost {
    private var tts: TextToSpeech? = null
    private var spoken = 0

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName(System.getProperty("tv.ip", "127.0.0.1")), 24))
        })
        ShadowTextToSpeech.addLanguageAvailability(Locale("fa", "IR"))
        var tv = Robolectric.buildActivity(TvActivity::class.java).setup()
        printQr(tv.get())
        val keys = LinkedBlockingQueue<String>()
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (AppCompatDelegate.getApplicationLocales() != locales) {
                locales = AppCompatDelegate.getApplicationLocales()
                RuntimeEnvironment.setQualifiers("+" + locales[0]!!.language)
                tv = tv.recreate()
                printQr(tv.get())
            }
            readyVoice()
            keys.poll()?.let {
                tv.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
                tv.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            val root = tv.get().window.decorView
            giveSurfaces(root)
            val shown = mutableListOf<String>().also { collect(root, it) }
            (shown - texts.toSet()).forEach { println("shows  $it") }
            texts = shown
            if (now - shot >= 1000) {
                shot = now
                val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(png))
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
        if (engine !== tts) {
            tts = engine; spoken = 0
            shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        val said = shadowOf(engine).spokenTextList
        for (line in said.drop(spoken)) println("says   $line")
        spoken = said.size
    }

    /** A TextureView on screen gets its surface, as on a device with a hardware renderer. */
    private fun giveSurfaces(v: View) {
        if (v is TextureView && v.isShown && v.width > 0 && !v.isAvailable) {
            val st = SurfaceTexture(false)
            v.setSurfaceTexture(st)
            v.surfaceTextureListener?.onSurfaceTextureAvailable(st, v.width, v.height)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) giveSurfaces(v.getChildAt(i))
    }

    private fun collect(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE || v.alpha == 0f) return
        if (v is TextView && v.text.isNotEmpty()) {
            val name = if (v.id > 0) v.resources.getResourceEntryName(v.id) else "text"
            out += "$name: ${v.text.toString().replace("\n", " / ")}"
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    private fun printQr(tv: TvActivity) {
        val bmp = (tv.findViewById<ImageView>(R.id.qr).drawable as? BitmapDrawable)?.bitmap
        if (bmp == null) { println("no QR: no network"); return }
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(
            RGBLuminanceSource(bmp.width, bmp.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        println("port   ${android.net.Uri.parse(link).getQueryParameter("port")}")
        println("QR     $link")
    }
}
