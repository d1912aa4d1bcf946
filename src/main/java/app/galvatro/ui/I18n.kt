package app.galvatro.ui

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import app.galvatro.core.R
import java.util.Locale

/** The UI language (English or Persian) and the Persian fonts. */
object I18n {
    var lang = "en"
        private set
    val fa: Boolean get() = lang == "fa"
    private var app: Context? = null

    /** Takes the app's language: the per-app locale when one is set, else the configuration's. */
    fun sync(context: Context) {
        app = context.applicationContext
        val locale = AppCompatDelegate.getApplicationLocales()[0]
            ?: context.resources.configuration.locales[0]
        lang = if (locale?.language == "fa") "fa" else "en"
    }

    /** Puts the UI language's font on every TextView under [root], keeping each one's weight. */
    fun applyFont(root: View) {
        if (root is TextView) root.typeface = typeface(root.typeface?.isBold == true)
        if (root is ViewGroup) for (i in 0 until root.childCount) applyFont(root.getChildAt(i))
    }

    fun typeface(bold: Boolean): Typeface {
        val ctx = app
        val persian = if (fa && ctx != null)
            ResourcesCompat.getFont(ctx, if (bold) R.font.persian_bold else R.font.persian_regular) else null
        return persian ?: if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /** The face of big counts. */
    fun numberTypeface(): Typeface = typeface(true)
}

fun tr(en: String, fa: String): String = if (I18n.fa) fa else en

fun pct(n: Int): String = "$n%"

/** Addresses and names with digits read left to right, in Latin digits, whatever the locale. */
fun TextView.keepLatinDigits() {
    textDirection = View.TEXT_DIRECTION_LTR
    textLocale = Locale.US
}
