package app.galvatro.tv

import android.app.Activity
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.net.*
import android.speech.tts.TextToSpeech
import android.view.*
import android.widget.ImageView
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device's part around the app, for TvHost and the TV tests. */
object Device {
    /** The active network gets the IPv4 address [ip]. */
    fun network(ip: String) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName(ip), 24))
        })
    }

    /** The voice engine finishes its start, as a device's engine does. */
    fun voice(engine: TextToSpeech) = shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)

    /** A TextureView on screen gets its surface, as on a device with a hardware renderer. */
    fun surfaces(v: View) {
        if (v is TextureView && v.isShown && v.width > 0 && !v.isAvailable) {
            val st = SurfaceTexture(false)
            v.setSurfaceTexture(st)
            v.surfaceTextureListener?.onSurfaceTextureAvailable(st, v.width, v.height)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) surfaces(v.getChildAt(i))
    }

    /** What the pairing QR code on screen reads, as a phone's camera reads it; null without one. */
    fun qrLink(tv: Activity): String? {
        val bmp = (tv.findViewById<ImageView>(R.id.qr).drawable as? BitmapDrawable)?.bitmap ?: return null
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }
}
