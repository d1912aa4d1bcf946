/*
 * Runs the TV side of a phone-to-TV link: it opens a LinkServer, shows a QR code holding this TV's
 * address, port and a stored pairing code, and then draws whatever the paired phone sends. Server
 * callbacks are posted onto the main handler, and onMessage sends each message to a handler for
 * frames, reps, reset, workout plan or workout end. The screen has three modes that share this
 * class's fields: the waiting or idle card, the free-training dashboard, and workout playback
 * driven by the plan. A once-a-second watchdog and the summary expiry time decide when the screen
 * falls back to the waiting card. Voice cues go through speak, which stays silent until
 * TextToSpeech has initialised and while voice is turned off.
 */
package app.galvatro.tv

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import app.galvatro.analysis.Cue
import app.galvatro.analysis.CueKind
import app.galvatro.analysis.EngineState
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Measurement
import app.galvatro.analysis.Phase
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.Sample
import app.galvatro.analysis.TrackingStatus
import app.galvatro.link.LinkMessage
import app.galvatro.link.LinkServer
import app.galvatro.link.Pairing
import app.galvatro.program.RunPhase
import app.galvatro.tv.databinding.ActivityTvBinding
import app.galvatro.ui.I18n
import app.galvatro.ui.Palette
import app.galvatro.ui.RenderMode
import app.galvatro.ui.keepLatinDigits
import app.galvatro.ui.pct
import app.galvatro.ui.tr

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.net.Inet4Address
import java.security.SecureRandom
import java.util.Locale

import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The TV screen. It shows a pairing QR code; the paired phone then sends
 * everything this screen displays — pose and workout frames, reps, workout
 * plans and their end.
 *
 * It analyses nothing itself: the readings are drawn as sent.
 */
class TvActivity : AppCompatActivity() {
  private lateinit var b: ActivityTvBinding
  private var exercise = ExerciseType.SQUAT
  /**
   * Replaced by every frame's goal; the free-training ring, its caption and the set-complete
   * announcement all read it.
   */
  private var goal = 10
  // Reps per exercise, so switching exercise and back keeps each count.
  private val repsByExercise = HashMap<ExerciseType, List<RepRecord>>()
  /**
   * Signal samples from tracking frames only, kept to a sliding 10 s window ending at the newest
   * frame time.
   */
  private val history = ArrayDeque<Sample>()
  /**
   * -1 means no frame has arrived yet, so the restart check in onFrame is skipped for the first
   * frame.
   */
  private var lastT = -1L
  /**
   * The cue last drawn; the cue chip is re-animated only when a frame's cue differs from this one.
   */
  private var lastCue: Cue? = null
  /**
   * Keeps the set-complete line to one announcement per exercise; it is cleared by RESET or by a
   * change of exercise.
   */
  private var goalAnnounced = false
  // Voice coaching on the TV (EN/FA).
  private var tts: TextToSpeech? = null
  /**
   * Set by the asynchronous TTS init callback; until it is true, speak does nothing.
   */
  private var ttsReady = false
  /**
   * True only when the UI is in Persian and the engine reports a fa-IR voice; speak uses it to
   * choose the Persian or the English string.
   */
  private var ttsPersian = false
  /**
   * Toggled by the remote's centre or Enter key in onKeyDown.
   */
  private var voiceOn = true
  // Pairing server + connection-status feed from the phone.
  private var server: LinkServer? = null
  /**
   * Overwritten with the value LinkServer.start returns, and that value is what the QR code
   * advertises.
   */
  private var port = 47820
  /**
   * Non-null means a phone is treated as present; the watchdog and the deferred showWaiting both
   * check it.
   */
  private var phoneName: String? = null
  /**
   * Wall-clock time of the last frame. HELLO resets it to 0, which lets the watchdog show the idle
   * card until frames begin.
   */
  private var lastFrameAt = 0L
  /**
   * Makes the waiting-card fade in showDashboard run once per connection; showIdle and showWaiting
   * clear it.
   */
  private var dashboardShown = false
  // The phone's workout plan while one is running (null = free training), the
  // last frame's position/elapsed time (for the summary), step-transition state
  // for voice cues, and the expiry of the post-workout summary card.
  private var plan: LinkMessage.WorkoutPlan? = null
  /**
   * -1 marks that no step has been seen yet, so the first workout frame never triggers a "Go!"
   * cue; startWorkout has already named the first exercise.
   */
  private var lastIndex = -1
  private var lastRunPhase: RunPhase? = null
  /**
   * The step rep count from the previous workout frame; each count is spoken only when it rises
   * above this value.
   */
  private var lastSpokenCount = 0
  /**
   * Elapsed time from the latest frame; the summary footer prints it.
   */
  private var lastElapsed = 0L
  /**
   * Wall-clock time at which the summary card's 10 s ends; showWaiting waits until then before it
   * replaces the screen.
   */
  private var summaryUntil = 0L
  /**
   * All LinkServer callbacks and the delayed tasks run through this handler, so fields and views
   * are only touched on the UI thread.
   */
  private val main = Handler(Looper.getMainLooper())

  private val tvName: String by lazy {
    // Falls back to "TV" when the global device_name setting is absent.
    Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) ?: "TV"
  }

  // The QR carries a pairing code, so only a phone that can read this screen
  // can pair. Persist one random code: reconnects reuse it; clearing storage
  // rotates it.
  private val pairingCode: String by lazy {
    // The code is stored in private prefs, so it stays the same across restarts until app data is
    // cleared.
    val prefs = getSharedPreferences("tv", MODE_PRIVATE)
    prefs.getString("pair_code", null) ?: run {
      val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
      val rng = SecureRandom()
      // Sixteen picks from a 32-symbol alphabet give 32^16 = 2^80 possible codes.
      val code = (1..16).map { alphabet[rng.nextInt(alphabet.length)] }.joinToString("")
      // apply() writes to disk in the background; the value is returned straight away for this
      // session.
      prefs.edit().putString("pair_code", code).apply()
      code
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Sync I18n before the views hydrate so text comes up in the right language.
    I18n.sync(this)
    b = ActivityTvBinding.inflate(layoutInflater)
    setContentView(b.root)
    // Kiosk-style: full-bleed, never let the panel sleep.
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    WindowCompat.getInsetsController(window, window.decorView).apply {
      hide(WindowInsetsCompat.Type.systemBars())
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    b.stage.setMode(RenderMode.AVATAR)
    b.stage.setOpaque(true)   // the TV is just a mirror — it never sees through
    b.stage.setFill(false)    // the figure stays its true size, not upscaled to the pane
    b.stage.setAutoFrame(true) // so it always sits centred in view, whatever its size
    // TV-distance text sizes.
    b.signalChart.setLabelSizeDp(14f)
    b.repBars.setLabelSizeDp(14f)
    // The up-next / rest bar reads from the sofa too: bigger letters, so the name
    // of the next exercise and the segmented bar aren't tiny dashes at this range.
    b.stepBar.setLabelSizeDp(14f)
    b.stepBar.setBarHeightDp(10f)

    // Initialisation is asynchronous. The callback picks Persian when the UI is Persian and fa-IR
    // is available (result ≥ 0; a null tts counts as LANG_NOT_SUPPORTED). Example: a Persian UI
    // with no fa-IR voice gets Locale.US, and since ttsPersian stays false, speak uses the English
    // strings.
    tts = TextToSpeech(this) { status ->
      ttsReady = status == TextToSpeech.SUCCESS
      if (!ttsReady) return@TextToSpeech
      val fa = Locale("fa", "IR")
      ttsPersian = I18n.fa && (tts?.isLanguageAvailable(fa) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= 0
      tts?.language = if (ttsPersian) fa else if (I18n.fa) Locale.US else Locale.getDefault()
    }
    // Sets the exercise-dependent titles and chart threshold before renderEmpty draws the zero
    // state with them.
    applyExercise(ExerciseType.SQUAT)
    renderEmpty()
    showFreeLayout()
    // At start summaryUntil is 0, so this shows the setup card at once with its default title.
    showWaiting(null)
    I18n.applyFont(b.root)
    b.address.keepLatinDigits()  // "192.168.1.23" must not mirror under Persian locale
    b.phoneBadge.keepLatinDigits()
  }

  override fun onStart() {
    super.onStart()
    // A new server is built on every start, using the pairing code as its token. Its status and
    // message callbacks are posted to the main handler, whatever thread LinkServer calls them
    // from.
    val s = LinkServer(
      token = pairingCode,
      onClient = { connected, peer -> main.post { onClient(connected, peer) } },
      onMessage = { msg -> main.post { onMessage(msg) } },
    )
    // Must come before showPairingCode, because the QR code embeds the port that start returns.
    port = s.start()
    server = s
    showPairingCode()
    // The watchdog reposts itself every second until onStop removes it.
    main.post(watchdog)
  }

  override fun onStop() {
    // The watchdog is removed before the server stops, so it won't keep checking a dead link while
    // the activity is hidden.
    main.removeCallbacks(watchdog)
    server?.stop()
    server = null
    super.onStop()
  }

  override fun onDestroy() {
    // TTS is released only here, so the voice survives stop and start cycles.
    tts?.shutdown()
    super.onDestroy()
  }

  // --------------------------------------------------------------- pairing code

  private fun showPairingCode() {
    val ip = localIp()
    // Without an IPv4 address there is nothing a phone could connect to, so the QR is cleared and
    // Wi-Fi setup is asked for instead.
    if (ip == null) {
      b.qr.setImageDrawable(null)
      b.address.setText(tr("Connect this TV to Wi-Fi to pair a phone",
                            "برای اتصال گوشی، این تلویزیون را به وای‌فای وصل کنید"))
      return
    }
    // The URI holds the address, port, pairing code and TV name; it appears only in the QR image.
    val url = Pairing(ip, port, pairingCode, tvName).toUri()
    b.qr.setImageBitmap(qrBitmap(url, 720))
    b.address.setText("$tvName  ·  $ip")
    // The pairing link carries the pairing code, so it stays out of the log.
    Log.i(TAG, "listening on $port")
  }

  /**
   * Renders the QR matrix as a size×size bitmap with black for set modules and white elsewhere.
   */
  private fun qrBitmap(text: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(
      text, BarcodeFormat.QR_CODE, size, size,
      mapOf(EncodeHintType.MARGIN to 1)   // a one-module quiet zone is enough on a screen
    )
    val pixels = IntArray(size * size)
    for (i in pixels.indices) {
      // Index i is row-major, as createBitmap expects: column i % size, row i / size. With size
      // 720, i = 1441 gives column 1, row 2.
      pixels[i] = if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
  }

  private fun localIp(): String? {
    // Returns the first IPv4 address of the active network, or null when there is no network or
    // only IPv6 addresses.
    val cm = getSystemService(ConnectivityManager::class.java) ?: return null
    val props = cm.getLinkProperties(cm.activeNetwork) ?: return null
    return props.linkAddresses.map { it.address }
      .firstOrNull { it is Inet4Address }?.hostAddress
  }

  // ------------------------------------------------------------- phone messages

  private fun onClient(connected: Boolean, peer: String?) {
    Log.i(TAG, "phone ${if (connected) "connected from $peer" else "disconnected"}")
    // A connect event only gets logged here; the card changes once HELLO or a FRAME arrives.
    if (!connected) {
      // The phone dropped: update the waiting card even when no HELLO had
      // arrived yet.
      showWaiting(tr("Phone disconnected", "اتصال گوشی قطع شد"))
    }
  }

  private fun onMessage(msg: LinkMessage) {
    when (msg) {
      is LinkMessage.Hello -> {
        // A HELLO in another supported language switches the TV's language
        // to the phone's.
        if ((msg.lang == "en" || msg.lang == "fa") && msg.lang != I18n.lang) {
          Log.i(TAG, "LANG ${msg.lang}")
          AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(msg.lang),
          )
          return
        }
        phoneName = msg.device
        lastFrameAt = 0L  // a fresh connection starts with no stale FRAME timestamp
        b.phoneBadge.text = "📱 ${msg.device}"
        // Shows the connected-but-idle card until the first FRAME swaps in the dashboard.
        showIdle(msg.device)
        Log.i(TAG, "HELLO ${msg.device} v${msg.version}")
      }
      is LinkMessage.Frame -> onFrame(msg)
      is LinkMessage.Reps -> onReps(msg)
      LinkMessage.Reset -> {
        // Clears every exercise's counts and the signal history but leaves any running workout
        // plan alone.
        repsByExercise.clear(); history.clear(); lastCue = null; goalAnnounced = false
        b.stage.clear(); renderEmpty()
        Log.i(TAG, "RESET")
      }
      is LinkMessage.WorkoutPlan -> startWorkout(msg)
      is LinkMessage.WorkoutEnd -> endWorkout(msg)
    }
  }

  private fun onFrame(f: LinkMessage.Frame) {
    lastFrameAt = System.currentTimeMillis()
    lastElapsed = f.elapsedMs
    // A FRAME implies a live phone: if we somehow missed the HELLO, still show
    // the dashboard instead of staying on the waiting card.
    if (phoneName == null) phoneName = tr("Phone", "گوشی")
    showDashboard()
    // Changing exercise reloads that exercise's stored reps through applyExercise and starts a
    // fresh history and goal announcement.
    if (f.exercise != exercise) {
      applyExercise(f.exercise); history.clear(); goalAnnounced = false
    }
    goal = f.goal
    // Rebuild the last 10 s of signal history from the frames.
    if (lastT >= 0 && f.t < lastT - 500) history.clear()  // pass restarted
    lastT = f.t
    // Only tracking frames add samples, and the window is trimmed only when a sample is added.
    if (f.status == TrackingStatus.TRACKING) {
      history.addLast(Sample(f.t, f.signal))
      // Example: at f.t = 25000, samples older than 15000 are dropped.
      while (history.isNotEmpty() && history.first().t < f.t - 10_000L) {
        history.removeFirst()
      }
    }
    b.stage.setMirror(f.mirror)
    val reps = repsByExercise[exercise].orEmpty()
    // A Measurement is built only while tracking; otherwise the stage gets null and draws without
    // one.
    val state = EngineState(
      f.pose, f.status,
      if (f.status == TrackingStatus.TRACKING)
        Measurement(f.signal, f.angle, true, null) else null,
      f.signal, f.phase, reps,
      history.toList(), f.cue, f.elapsedMs, null,
      f.t,
    )
    renderStage(state)

    // Example: 125000 ms gives 125 s and the timer reads "2:05".
    val s = f.elapsedMs / 1000
    b.timer.text = "%d:%02d".format(s / 60, s % 60)
    b.tallies.text = f.tallies.entries.joinToString("    ") { "${it.key.plural} ${it.value}" }
    // With a plan and workout data the workout view renders. With a plan but no workout data
    // neither view updates. With no plan, the free view renders.
    if (plan != null && f.workout != null) renderWorkout(f) else if (plan == null) renderFree(state)
  }

  private fun onReps(m: LinkMessage.Reps) {
    // The incoming list replaces the stored one; comparing sizes before and after is how a new rep
    // is detected.
    val before = repsByExercise[m.exercise]?.size ?: 0
    repsByExercise[m.exercise] = m.reps
    // Reps for other exercises are stored silently; only the shown exercise updates the bars,
    // stats, pulse and voice.
    if (m.exercise != exercise) return
    b.repBars.setReps(m.reps)
    updateStats()
    if (m.reps.size > before) {
      Log.i(TAG, "REP ${m.exercise} ${m.reps.size}")
      // Pulses the ring up to 108% over 110 ms, then eases it back over 200 ms.
      b.ring.animate().scaleX(1.08f).scaleY(1.08f).setDuration(110).withEndAction {
        b.ring.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
      }.start()
      // Free training only; during a workout, renderWorkout speaks counts from the frame's
      // stepCounts.
      if (plan == null) {
        // Example: with goal 10, the tenth rep speaks "Set complete! 10 …" and every later rep
        // speaks just its number.
        if (m.reps.size >= goal && !goalAnnounced) {
          goalAnnounced = true
          speak("Set complete! ${m.reps.size} ${m.exercise.pluralIn(false)}",
                "ست تمام شد! ${m.reps.size} ${m.exercise.pluralIn(true)}")
        } else speak("${m.reps.size}", "${m.reps.size}")
      }
    }
  }

  // ------------------------------------------------------- free-training layout

  /** Restore the exercise-dashboard layout (from setup, summary, or a workout). */
  private fun showFreeLayout() {
    // Called on startup, at workout end and when a phone drops mid-workout; it undoes every
    // visibility change startWorkout makes.
    b.title.setText(tr("Free training", "تمرین آزاد"))
    b.subtitle.setText(tr("Every exercise counted separately", "هر تمرین جداگانه شمرده می‌شود"))
    b.stepBar.visibility = View.INVISIBLE  // keeps its height — the header must not jump
    b.statsCard.visibility = View.VISIBLE
    b.howCard.visibility = View.GONE
    b.nowNext.visibility = View.GONE
    b.tallies.visibility = View.VISIBLE
    b.restBadge.visibility = View.GONE
    b.demo.show(null)
  }

  /** The ring reads the selected exercise's count (not everything performed). */
  private fun renderFree(s: EngineState) {
    // Counts only the shown exercise's reps, even if other exercises have stored counts.
    val reps = repsByExercise[exercise]?.size ?: 0
    b.nowLabel.text = tr("REPS", "تکرار")
    b.nowLabel.setTextColor(Palette.GREEN)
    b.nowName.text = exercise.plural
    b.nowDetail.text = tr("Goal $goal", "هدف $goal")
    b.ring.setColor(Palette.GREEN)
    b.ring.setValue("$reps")
    b.ring.setCaption(tr("of $goal", "از $goal"))
    // max(1, goal) keeps a goal of 0 from dividing by zero; 7 of 10 gives 0.7.
    b.ring.setProgress(reps.toFloat() / max(1, goal))
    b.liveValue.text =
      pct((max(0f, s.signal) * 100).roundToInt())
    b.signalChart.setData(s.history, repsByExercise[exercise].orEmpty(), exercise.enter, s.timestampMs)
  }

  // ---------------------------------------------------------- workout playback

  private fun startWorkout(p: LinkMessage.WorkoutPlan) {
    plan = p
    // Clearing the transition state makes the first workout frame count as a transition without
    // giving it a "Go!".
    lastIndex = -1
    lastRunPhase = null
    lastSpokenCount = 0
    b.summary.visibility = View.GONE
    // Workout layout: title+subtitle header, the segmented step bar, the
    // Now/How-to cards and the status strip; free training's stats are hidden.
    b.title.text = p.name
    b.subtitle.text = p.subtitle
    b.stepBar.visibility = View.VISIBLE
    b.statsCard.visibility = View.GONE
    b.howCard.visibility = View.VISIBLE
    b.nowNext.visibility = View.VISIBLE
    b.tallies.visibility = View.GONE
    // The bar starts on step 0 with no progress until the first workout frame.
    b.stepBar.set(p.steps.map { it.exercise.shortName }, 0, 0f)
    Log.i(TAG, "WORKOUT ${p.name} (${p.steps.size} steps)")
    // Announce the workout and its first exercise.
    val first = p.steps.firstOrNull()?.exercise
    // With an empty step list, the exercise name is left blank after the workout name.
    speak("${p.name}. First up, ${first?.pluralIn(false) ?: ""}",
          "${p.name}. اول، ${first?.pluralIn(true) ?: ""}")
  }

  private fun renderWorkout(f: LinkMessage.Frame) {
    val plan = plan ?: return
    val w = f.workout ?: return
    // A step index outside the plan leaves the workout view unchanged for this frame.
    val step = plan.steps.getOrNull(w.index) ?: return
    // A missing count for this step is treated as 0.
    val stepCount = w.stepCounts.getOrElse(w.index) { 0 }
    val resting = w.phase == RunPhase.REST

    // Segmented bar: the active step is cyan while resting, green otherwise.
    b.stepBar.setActiveColor(
      if (resting) Palette.CYAN else Palette.GREEN
    )
    // Example: 6 of 12 reps gives 0.5; during rest the active segment shows 0.
    b.stepBar.set(plan.steps.map { it.exercise.shortName }, w.index,
      if (resting) 0f else stepCount.toFloat() / step.reps.coerceAtLeast(1))

    // Rest badge on: the big ring becomes the countdown.
    b.restBadge.visibility = if (resting) View.VISIBLE else View.GONE
    if (resting) {
      // Rest comes after the previous step, so its length comes from step index−1's restSec; at
      // index 0 there is no previous step and 30 s is used.
      val restLen = plan.steps.getOrNull(w.index - 1)?.restSec?.let { it * 1000L } ?: 30_000L
      // Rounds up so the countdown never shows 0:00 early: 29001 ms shows 0:30, and 1 ms shows
      // 0:01.
      val leftSec = (w.restRemainingMs + 999) / 1000
      b.nowLabel.text = tr("REST", "استراحت")
      b.nowLabel.setTextColor(Palette.CYAN)
      b.nowName.text = tr("Up next: ", "بعدی: ") + step.exercise.plural
      b.nowDetail.text = tr("× ${step.reps}  ·  start anytime",
                            "× ${step.reps}  ·  هر وقت خواستید شروع کنید")
      b.ring.setColor(Palette.CYAN)
      b.ring.setValue("%d:%02d".format(leftSec / 60, leftSec % 60))
      b.ring.setCaption(tr("rest", "استراحت"))
      // The ring drains as rest runs down; 15000 ms left of 30000 gives 0.5.
      b.ring.setProgress(w.restRemainingMs.toFloat() / restLen.coerceAtLeast(1), false)
    } else {
      b.nowLabel.text = tr("STEP ${w.index + 1} OF ${plan.steps.size}", "مرحله ${w.index + 1} از ${plan.steps.size}")
      b.nowLabel.setTextColor(Palette.GREEN)
      b.nowName.text = step.exercise.plural
      // Before the first rep of a READY step the screen prompts the user to start; after that it
      // shows the reps left, clamped so overshooting shows 0.
      b.nowDetail.text = if (w.phase == RunPhase.READY && stepCount == 0)
        tr("Start when you're ready", "هر وقت آماده بودید شروع کنید")
      else tr("${(step.reps - stepCount).coerceAtLeast(0)} to go",
              "${(step.reps - stepCount).coerceAtLeast(0)} تکرار مانده")
      b.ring.setColor(Palette.GREEN)
      b.ring.setValue("$stepCount")
      b.ring.setCaption(tr("of ${step.reps}", "از ${step.reps}"))
      b.ring.setProgress(stepCount.toFloat() / step.reps.coerceAtLeast(1))
    }

    // The demo pane shows this step's exercise; during rest that is the
    // upcoming one, with "NEXT" in its header.
    b.howLabel.text = if (resting) tr("NEXT · HOW TO", "بعدی · روش انجام")
                      else tr("HOW TO", "روش انجام")
    b.howName.text = step.exercise.plural
    b.howText.text = step.exercise.howTo
    b.demo.show(step.exercise)

    // Status strip: the step after this one ("Then: …" during rest).
    val next = plan.steps.getOrNull(w.index + 1)
    val afterStr = next?.let { it.exercise.plural + " × ${it.reps}" }
    b.nowNext.text = if (resting)
      tr("Then: ", "سپس: ") + (afterStr ?: tr("finish", "پایان"))
    else tr("Up next: ", "بعدی: ") + (afterStr ?: tr("finish!", "پایان!"))

    // Voice cues: announce rest and each new step on a transition; otherwise
    // count the reps of the current step.
    if (w.index != lastIndex || w.phase != lastRunPhase) {
      if (resting && lastRunPhase != RunPhase.REST)
        speak("Rest. Up next, ${step.exercise.pluralIn(false)}",
              "استراحت. بعدی، ${step.exercise.pluralIn(true)}")
      else if (w.index != lastIndex && lastIndex >= 0 && !resting)
        speak("Go! ${step.exercise.pluralIn(false)}", "شروع! ${step.exercise.pluralIn(true)}")
      lastIndex = w.index
      lastRunPhase = w.phase
    } else if (stepCount > lastSpokenCount && stepCount > 0) {
      if (stepCount == step.reps) speak("$stepCount. Done!", "$stepCount. تمام!")
      else speak("$stepCount", "$stepCount")
    }
    // Updated on every frame, so when a new step starts back at 0 the baseline drops with it and
    // counting starts again at 1.
    lastSpokenCount = stepCount
  }

  /** The phone ended the workout: show the session summary until it fades out. */
  private fun endWorkout(m: LinkMessage.WorkoutEnd) {
    val p = plan
    // The plan is cleared and the free layout restored before the checks, so even an empty end
    // exits workout mode.
    plan = null
    showFreeLayout()
    // No summary is shown without a plan, or when nothing was done and the workout wasn't
    // completed.
    if (p == null || (m.totals.isEmpty() && !m.completed)) return
    b.summaryTitle.text = if (m.completed)
      tr("Workout complete!", "تمرین تمام شد!") else tr("Workout ended", "تمرین پایان یافت")
    b.summarySub.text = p.name
    b.summaryTiles.removeAllViews()
    // One equal-width tile per exercise in the totals, each showing the count above the name.
    for ((ex, n) in m.totals) {
      val tile = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.card_bg)
        backgroundTintList = ColorStateList.valueOf(Palette.SURFACE_2)
        setPadding(dp(12), dp(14), dp(12), dp(14))
        addView(TextView(this@TvActivity).apply {
          text = "$n"; textSize = 44f; setTextColor(Palette.TEXT)
          gravity = Gravity.CENTER; typeface = I18n.numberTypeface()
        })
        addView(TextView(this@TvActivity).apply {
          text = ex.plural; textSize = 16f; setTextColor(Palette.TEXT_DIM)
          gravity = Gravity.CENTER
          typeface = I18n.typeface(false)
        })
      }
      b.summaryTiles.addView(tile, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
        marginStart = dp(6); marginEnd = dp(6)
      })
    }
    // The footer time comes from the last frame, because the end message carries no duration.
    val s = lastElapsed / 1000
    b.summaryFooter.text = tr("${m.totals.values.sum()} reps", "${m.totals.values.sum()} تکرار") +
      "  ·  %d:%02d".format(s / 60, s % 60)
    // Must match the 10 s fade delay below; showWaiting uses it to hold off, and the watchdog
    // skips while the summary is visible.
    summaryUntil = System.currentTimeMillis() + 10_000
    b.summary.alpha = 0f
    b.summary.visibility = View.VISIBLE
    b.summary.animate().alpha(1f).setDuration(300).start()
    if (m.completed)
      speak("Workout complete. Great job!", "تمرین تمام شد. عالی بود!")
    else speak("Workout ended", "تمرین پایان یافت")
    main.postDelayed({
      b.summary.animate().alpha(0f).setDuration(300).withEndAction {
        b.summary.visibility = View.GONE
      }.start()
    }, 10_000)
    Log.i(TAG, "WORKOUT_END ${m.completed} ${m.totals}")
  }

  /**
   * Example: at density 2.0, dp(12) is 24 px.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).roundToInt()

  private fun speak(en: String, fa: String) {
    if (!voiceOn || !ttsReady) return
    // QUEUE_FLUSH cuts off any speech in progress, so a fast count always says the latest number.
    tts?.speak(if (ttsPersian) fa else en, TextToSpeech.QUEUE_FLUSH, null, "rep")
  }

  /**
   * Also redraws the rep bars and stats from that exercise's stored reps, so switching back shows
   * its old count.
   */
  private fun applyExercise(e: ExerciseType) {
    exercise = e
    b.stage.setExercise(e)
    b.exerciseChip.text = e.plural.uppercase()
    b.liveLabel.text = e.metricName
    b.bestLabel.text = tr("Best", "بهترین")
    b.repBars.setTitle(tr("${e.metricName} per rep", "${e.metricName} هر تکرار"))
    b.signalChart.setTitle(tr("${e.metricName} over time", "${e.metricName} در طول زمان"))
    b.repBars.setReps(repsByExercise[e].orEmpty())
    updateStats()
  }

  private fun renderEmpty() {
    // Uses the current goal, which is 10 before any frame arrives.
    b.ring.setValue("0"); b.ring.setCaption(tr("of $goal", "از $goal")); b.ring.setProgress(0f, false)
    b.liveValue.text = pct(0)
    b.tempoValue.text = "–"; b.goodValue.text = "–"; b.bestValue.text = "–"
    b.timer.text = "0:00"; b.phase.text = tr("READY", "آماده"); b.tallies.text = ""
    b.cue.animate().alpha(0f).setDuration(150).start()
    b.signalChart.setData(emptyList(), emptyList(), exercise.enter, 0)
    b.repBars.setReps(emptyList())
  }

  private fun updateStats() {
    val reps = repsByExercise[exercise].orEmpty()
    if (reps.isEmpty()) {
      b.tempoValue.text = "–"; b.goodValue.text = "–"; b.bestValue.text = "–"
    } else {
      // Tempo is the mean rep duration; reps of 1800 and 2200 ms show "2.0s". Best is the highest
      // peak as a percentage.
      b.tempoValue.text = tr("%.1fs", "%.1f ث").format(reps.map { it.durationMs }.average() / 1000.0)
      b.goodValue.text = "${reps.count { it.good }}/${reps.size}"
      b.bestValue.text = pct((reps.maxOf { it.peak } * 100).roundToInt())
    }
  }

  private fun renderStage(s: EngineState) {
    b.stage.update(s)
    // Tracking status wins over phase: a partial or missing body shows the view warning whatever
    // the phase is.
    val (phaseText, chipColor) = when {
      s.status == TrackingStatus.NO_PERSON -> tr("NOT IN VIEW", "خارج از کادر") to Color.parseColor("#334155")
      s.status == TrackingStatus.PARTIAL -> tr("PARTIAL VIEW", "دید ناقص") to Color.parseColor("#334155")
      s.phase == Phase.READY -> tr("READY", "آماده") to Color.parseColor("#0C4A6E")
      s.phase == Phase.ACTIVE -> exercise.activeVerb.uppercase() to Color.parseColor("#92400E")
      else -> exercise.returnVerb.uppercase() to Color.parseColor("#14532D")
    }
    b.phase.text = phaseText
    b.phase.backgroundTintList = ColorStateList.valueOf(chipColor)

    // Compared with !=, so a repeated equal cue doesn't fade back in on every frame.
    if (s.cue != lastCue) {
      lastCue = s.cue
      if (s.cue == null) {
        b.cue.animate().alpha(0f).setDuration(200).start()
      } else {
        b.cue.text = s.cue.text
        b.cue.backgroundTintList = ColorStateList.valueOf(when (s.cue.kind) {
          CueKind.GOOD -> Color.parseColor("#E6166534")
          CueKind.WARN -> Color.parseColor("#E6B45309")
          CueKind.BAD -> Color.parseColor("#E6B91C1C")
          CueKind.INFO -> Color.parseColor("#E61E293B")
        })
        b.cue.alpha = 0f
        b.cue.animate().alpha(1f).setDuration(180).start()
      }
    }
  }

  /** First FRAME from the phone: swap the waiting card for the dashboard. */
  private fun showDashboard() {
    if (dashboardShown) return
    dashboardShown = true
    // Any running card animation is cancelled before the fade-out starts.
    b.waiting.animate().cancel()
    b.waiting.animate().alpha(0f).setDuration(250).withEndAction {
      b.waiting.visibility = View.GONE
    }.start()
  }

  /** Phone paired but idle: show the waiting card with the connected device. */
  private fun showIdle(device: String) {
    // Clearing the flag lets the next FRAME fade the card out again.
    dashboardShown = false
    // Cancelling the fade-out means its end action can't hide the card that is being shown here.
    b.waiting.animate().cancel()
    b.waitingTitle.text = tr("Connected to $device", "متصل به $device")
    b.waitingSteps.text = tr(
      "Start free training or a workout on your phone.\n" +
        "Place the phone so your whole body is in view.\n" +
        "To use another phone, scan this code with it.",
      "تمرین آزاد یا یک تمرین را روی گوشی شروع کنید.\n" +
        "گوشی را طوری بگذارید که تمام بدن شما دیده شود.\n" +
        "برای استفاده از گوشی دیگر، این کد را با آن اسکن کنید.",
    )
    b.waiting.alpha = 1f
    b.waiting.visibility = View.VISIBLE
  }

  /** Phone dropped: show the QR setup card again. */
  private fun showWaiting(reason: String?) {
    // Don't clobber a fresh workout summary: if the phone drops while the
    // summary is up, defer this screen swap until the summary has had its time.
    val summaryLeft = summaryUntil - System.currentTimeMillis()
    // Example: if the phone drops with 4 s of summary left, the swap runs 4000 ms later. phoneName
    // is cleared now, so the deferred call is skipped if a HELLO arrives in the meantime.
    if (summaryLeft > 0) {
      phoneName = null
      main.postDelayed({ if (phoneName == null) showWaiting(reason) }, summaryLeft)
      return
    }
    phoneName = null
    dashboardShown = false
    b.waiting.animate().cancel()
    b.waitingTitle.text = reason ?: tr("Ready when you are", "هر وقت آماده بودید")
    b.waitingSteps.text = tr(
      "1.  Open GalvaTro on your phone\n" +
        "2.  Tap  Pair TV  and scan this code\n" +
        "3.  Place the phone so your whole body is in view",
      "۱.  گالواترو را روی گوشی باز کنید\n" +
        "۲.  «تلویزیون» را بزنید و این کد را اسکن کنید\n" +
        "۳.  گوشی را طوری بگذارید که تمام بدن شما دیده شود",
    )
    b.waiting.alpha = 1f
    b.waiting.visibility = View.VISIBLE
    // The stage is cleared so the last pose doesn't linger behind the setup card.
    b.stage.clear()
    if (plan != null) { plan = null; showFreeLayout() }  // phone lost mid-workout
  }

  /**
   * Checked every second: a connected phone that has sent no frame for 3 s,
   * outside a workout and with no summary showing, falls back to the idle card.
   */
  private val watchdog = object : Runnable {
    override fun run() {
      // Each condition has a reason: workouts may pause between frames, and the summary needs its
      // time on screen, so only free training without a summary falls back after 3 s of silence.
      if (phoneName != null && plan == null &&
        b.summary.visibility != View.VISIBLE &&
        System.currentTimeMillis() - lastFrameAt > 3000) {
        showIdle(phoneName ?: "")
      }
      main.postDelayed(this, 1000)
    }
  }

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    // Centre and Enter toggle voice; every other key gets the default handling.
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
      voiceOn = !voiceOn
      Toast.makeText(
        this,
        if (voiceOn) tr("Voice counting on", "شمارش صوتی روشن") else tr("Voice counting off", "شمارش صوتی خاموش"),
        Toast.LENGTH_SHORT,
      ).show()
      // Confirms aloud only when turning voice on, since speak is silent while voiceOn is false.
      if (voiceOn) speak("Voice on", "صدا روشن")
      return true
    }
    return super.onKeyDown(keyCode, event)
  }

  private companion object { const val TAG = "GalvaTroTV" }
}
