/*
 * Tests the TV screen through TvRig's helpers: the pairing card and its QR code, hello
 * authentication by code, a switch to Persian, a phone drop during a workout, the frame watchdog,
 * and voice toggling from the remote. Texts are read from view ids, and until polls for an
 * expected screen state.
 */
package app.galvatro.tv

import android.graphics.Typeface
import android.net.Uri
import android.view.*
import android.widget.*
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import app.galvatro.analysis.ExerciseType.SQUAT
import app.galvatro.link.*
import app.galvatro.program.RunPhase
import app.galvatro.program.WorkoutStep
import app.galvatro.ui.tr
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class TvPairingTest : TvRig() {
    @Test fun startsWithAppCompatThemeAndBoundLayout() {
        start()
        assertNull(a.supportActionBar)
        val root = a.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
        assertTrue(root is FrameLayout && root.findViewById<View>(R.id.dashboard) != null)
    }

    @Test fun pairingCardShowsQrOfThisTvOrAsksForWifi() {
        // With no network the QR image is absent and the card asks for Wi-Fi, but a pairing code
        // is still generated and saved.
        start(ip = null)
        assertNull(a.findViewById<ImageView>(R.id.qr).drawable)
        assertEquals("Connect this TV to Wi-Fi to pair a phone", text(R.id.address))
        val code = a.getSharedPreferences("tv", 0).getString("pair_code", null)!!
        assertTrue(code.matches(Regex("[A-HJ-NP-Z2-9]{16}")))
        tv.pause().stop().destroy()
        // A restart with the default network keeps the saved code; the QR must then encode this
        // IP, the bound port, that same code and the name "TV".
        start()
        assertEquals("Ready when you are", text(R.id.waitingTitle))
        assertTrue(text(R.id.waitingSteps).contains("Tap  Pair TV  and scan this code"))
        assertEquals("TV  ·  127.0.0.1", text(R.id.address))
        val link = Device.qrLink(a)!!
        assertEquals(Pairing("127.0.0.1", Uri.parse(link).getQueryParameter("port")!!.toInt(), code, "TV").toUri(), link)
    }

    @Test fun helloWithTheCodeConnectsAndAWrongCodeChangesNothing() {
        start()
        hello("Mallory", code = "WRONGCODE0000000")
        // A short real sleep lets the server read and reject the line; the waiting card must still
        // show its initial title afterwards.
        Thread.sleep(300); pass(10)
        assertEquals("Ready when you are", text(R.id.waitingTitle))
        hello("Pixel 8")
        until { text(R.id.waitingTitle) == "Connected to Pixel 8" }
        assertEquals("📱 Pixel 8", text(R.id.phoneBadge))
    }

    @Test fun helloInPersianSwitchesTheTvToPersian() {
        start()
        hello(lang = "fa")
        until { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fa" }
        // The test recreates the activity itself, as TvHost does when the app's locales change.
        tv = tv.recreate()
        assertEquals("هر وقت آماده بودید", text(R.id.waitingTitle))
        assertTrue(text(R.id.waitingSteps).contains("گالواترو"))
        assertEquals("سلام", tr("hello", "سلام"))
        // Persian text uses the bundled persian_regular font rather than the default typeface.
        val font = ResourcesCompat.getFont(a, app.galvatro.core.R.font.persian_regular)
        assertEquals(font, a.findViewById<TextView>(R.id.waitingSteps).typeface)
        assertNotEquals(Typeface.DEFAULT, font)
    }

    @Test fun phoneDropEndsTheWorkoutAndShowsThePairingCard() {
        start()
        hello()
        send(LinkMessage.WorkoutPlan("Legs", "2 steps", listOf(WorkoutStep(SQUAT, 5, 30))),
            frame(wk = WorkoutProgress(0, RunPhase.ACTIVE, listOf(1), 0)))
        until { text(R.id.nowLabel) == "STEP 1 OF 1" }
        drop()
        until { text(R.id.waitingTitle) == "Phone disconnected" }
        // After the drop the pairing card and the stats card show, the how-to card hides, and the
        // title returns to free training.
        assertTrue(shown(R.id.waiting) && shown(R.id.statsCard) && !shown(R.id.howCard))
        assertEquals("Free training", text(R.id.title))
    }

    @Test fun watchdogShowsIdleCardWhenFramesStop() {
        start()
        hello()
        send(frame())
        until { !shown(R.id.waiting) }
        // The card is still hidden after the first pass(2000) and shown after the second, so the
        // watchdog's timeout falls between the two.
        pass(2000)
        assertTrue(!shown(R.id.waiting))
        pass(2000)
        assertTrue(shown(R.id.waiting))
        assertEquals("Connected to Pixel", text(R.id.waitingTitle))
    }

    @Test fun centreAndEnterKeysToggleVoice() {
        start()
        hello()
        // Voice starts on, so the first centre press turns it off, and nothing is spoken when the
        // rep is counted.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals("Voice counting off", ShadowToast.getTextOfLatestToast())
        send(frame(), reps(1))
        until { text(R.id.goodValue) == "1/1" }
        assertTrue(spoken.isEmpty())
        // Enter toggles voice like the centre key, and turning it back on speaks one confirmation.
        a.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals("Voice counting on", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Voice on"), spoken)
    }
}
