package app.galvatro.analysis

import app.galvatro.pose.PoseFrame
import app.galvatro.ui.I18n
import app.galvatro.ui.tr

/**
 * The exercises the coach counts. [id] is the stable lower-case key: workout JSON stores it and
 * the demo clips are bundled as res/raw/demo_<id>. [enter] is the signal level a rep must cross.
 */
enum class ExerciseType(val id: String, val enter: Float) {
    SQUAT("squat", 0.6f),
    CALF_RAISE("calf_raise", 0.5f);

    /** The plural name in the UI language. */
    val plural: String get() = pluralIn(I18n.fa)

    fun pluralIn(fa: Boolean): String = when (this) {
        SQUAT -> if (fa) "اسکوات" else "Squats"
        CALF_RAISE -> if (fa) "بالا بردن پاشنه" else "Calf raises"
    }

    /** Label of this exercise's segment on the step bar. */
    val shortName: String get() = when (this) {
        SQUAT -> tr("Squat", "اسکوات")
        CALF_RAISE -> tr("Calf", "پاشنه")
    }

    /** Label of the live signal this exercise is measured by. */
    val metricName: String get() = when (this) {
        SQUAT -> tr("Depth", "عمق")
        CALF_RAISE -> tr("Lift", "بلندی")
    }

    val howTo: String get() = when (this) {
        SQUAT -> tr("Feet shoulder-width apart. Sit back and down until your thighs are level, " +
            "chest up, then stand tall again.",
            "پاها به عرض شانه. به عقب و پایین بنشینید تا ران‌ها افقی شوند، سینه بالا، سپس صاف بایستید.")
        CALF_RAISE -> tr("Stand tall, feet hip-width apart. Rise onto your toes as high as you " +
            "can, pause, then lower your heels slowly.",
            "صاف بایستید، پاها به عرض لگن. تا جای ممکن روی پنجه بالا بروید، مکث کنید و پاشنه‌ها را آرام پایین بیاورید.")
    }

    /** Phase chip word while going into the rep. */
    val activeVerb: String get() = when (this) {
        SQUAT -> tr("Down", "پایین")
        CALF_RAISE -> tr("Rise", "بالا")
    }

    /** Phase chip word while coming back. */
    val returnVerb: String get() = when (this) {
        SQUAT -> tr("Up", "بالا")
        CALF_RAISE -> tr("Lower", "پایین")
    }

    companion object {
        fun parse(s: String?): ExerciseType? = entries.find { it.id == s }
    }
}

enum class Phase { READY, ACTIVE, RETURN }

enum class TrackingStatus { NO_PERSON, PARTIAL, TRACKING }

enum class CueKind { GOOD, WARN, BAD, INFO }

enum class Cue(val kind: CueKind) {
    GOOD_REP(CueKind.GOOD),
    GO_DEEPER(CueKind.WARN),
    TOO_FAST(CueKind.BAD),
    STEP_BACK(CueKind.INFO);

    /** The chip text in the UI language. */
    val text: String get() = when (this) {
        GOOD_REP -> tr("Good rep!", "آفرین!")
        GO_DEEPER -> tr("Go a little deeper", "کمی عمیق‌تر")
        TOO_FAST -> tr("Too fast, slow down", "خیلی سریع، آرام‌تر")
        STEP_BACK -> tr("Step back so your whole body shows", "عقب بروید تا تمام بدن دیده شود")
    }
}

data class RepRecord(
    val index: Int,
    val startMs: Long,
    val endMs: Long,
    val peakMs: Long,
    val peak: Float,
    val extremeAngle: Float?,
    val good: Boolean,
    val cue: Cue,
) {
    val durationMs: Long get() = endMs - startMs
}

data class Sample(val t: Long, val value: Float)

data class Measurement(val signal: Float, val angle: Float?, val valid: Boolean, val note: String?)

data class EngineState(
    val pose: PoseFrame?,
    val status: TrackingStatus,
    val measurement: Measurement?,
    val signal: Float,
    val phase: Phase,
    val reps: List<RepRecord>,
    val history: List<Sample>,
    val cue: Cue?,
    val elapsedMs: Long,
    val note: String?,
    val timestampMs: Long,
)
