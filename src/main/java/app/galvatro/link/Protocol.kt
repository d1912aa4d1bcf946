/*
 * Converts link messages to one-line JSON strings and back, using short keys, with no I/O.
 * `encode` dispatches on the message subtype and builds a single JSONObject. `decodeLinkMessage`
 * parses a line, dispatches on its "type" field and fills most absent fields with defaults. Pose
 * landmarks travel as a flat array of four numbers per joint in `Joint.entries` order, so both
 * directions rely on the same enum order. Floats are rounded to four decimals before writing, so a
 * decoded value can differ slightly from the one encoded.
 */
package app.galvatro.link

import app.galvatro.analysis.Cue
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Phase
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.TrackingStatus
import app.galvatro.pose.Joint
import app.galvatro.pose.Landmark
import app.galvatro.pose.PoseFrame
import app.galvatro.program.RunPhase
import app.galvatro.program.WorkoutStep
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

/*
 * Wire serialization for the link. Pure translation only, no I/O.
 */

/** Round a float to 4 dp for the wire. */
private fun Float.r4(): Double = (this * 10000.0).roundToLong() / 10000.0

fun LinkMessage.encode(): String = when (this) {
    is LinkMessage.Hello -> JSONObject()
        .put("type", "hello").put("device", device).put("token", token).put("v", version)
        .apply { if (lang.isNotEmpty()) put("lang", lang) }
    is LinkMessage.Frame -> JSONObject().apply {
        put("type", "frame")
        put("t", t); put("ex", exercise.name); put("goal", goal); put("mirror", mirror)
        put("sig", signal.r4()); put("status", status.name); put("phase", phase.name)
        cue?.let { put("cue", it.name) }
        angle?.let { put("angle", it.r4()) }
        put("el", elapsedMs)
        // Empty tallies are omitted; `toTallies` turns a missing "tl" into an empty map, so the
        // two cases decode alike.
        if (tallies.isNotEmpty()) put("tl", tallies.toJson())
        workout?.let { put("wk", JSONObject()
            .put("i", it.index).put("ph", it.phase.name)
            .put("c", JSONArray(it.stepCounts)).put("rest", it.restRemainingMs)) }
        pose?.let { p ->
            put("w", p.imageWidth); put("h", p.imageHeight)
            val arr = JSONArray()
            for (j in Joint.entries) {
                val l = p.landmarks[j]
                // Four zeros keep the four-value stride for an absent joint; the decoder skips
                // entries with zero visibility, so the joint decodes as absent again.
                if (l == null) repeat(4) { arr.put(0) }
                else {
                    arr.put(l.x.r4()); arr.put(l.y.r4()); arr.put(l.z.r4()); arr.put(l.visibility.r4())
                }
            }
            put("lm", arr)
        }
    }
    is LinkMessage.Reps -> JSONObject().apply {
        put("type", "reps"); put("ex", exercise.name)
        put("reps", JSONArray(reps.map { r ->
            JSONObject().put("i", r.index).put("s", r.startMs).put("e", r.endMs)
                .put("pt", r.peakMs).put("p", r.peak.r4())
                .apply { r.extremeAngle?.let { put("a", it.r4()) } }
                .put("g", r.good).put("c", r.cue.name)
        }))
    }
    is LinkMessage.Reset -> JSONObject().put("type", "reset")
    is LinkMessage.WorkoutPlan -> JSONObject().apply {
        put("type", "workout"); put("name", name); put("sub", subtitle)
        put("steps", JSONArray(steps.map { s ->
            JSONObject().put("ex", s.exercise.name).put("reps", s.reps).put("rest", s.restSec)
        }))
    }
    is LinkMessage.WorkoutEnd -> JSONObject().put("type", "workout_end")
        .put("done", completed).put("tl", totals.toJson())
}.toString()

/**
 * Keys are enum names, which the decoder matches back exactly.
 */
private fun Map<ExerciseType, Int>.toJson(): JSONObject = JSONObject().also { o ->
    for ((k, v) in this) o.put(k.name, v)
}

private fun JSONObject?.toTallies(): Map<ExerciseType, Int> {
    if (this == null) return emptyMap()
    val out = mutableMapOf<ExerciseType, Int>()
    for (key in keys()) {
        // Keys that name no `ExerciseType` are skipped instead of failing the whole message.
        val ex = ExerciseType.entries.find { it.name == key } ?: continue
        out[ex] = optInt(key)
    }
    return out
}

/**
 * Matches by exact enum name, so a missing, empty or misspelled name, such as "squat" in lower
 * case, yields the fallback.
 */
private inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
    name?.let { n -> enumValues<E>().find { it.name == n } } ?: fallback

fun decodeLinkMessage(line: String): LinkMessage? = try {
    val o = JSONObject(line)
    when (o.optString("type")) {
        "hello" -> LinkMessage.Hello(
            device = o.optString("device", "Phone"),
            token = o.optString("token", ""),
            version = o.optInt("v", 0),
            lang = o.optString("lang", ""),
        )
        "frame" -> {
            val pose: PoseFrame? = o.optJSONArray("lm")?.let { arr ->
                val map = HashMap<Joint, Landmark>()
                var i = 0
                for (j in Joint.entries) {
                    // Stops when fewer than four values remain; for a 10-value array, the checks
                    // at i=0 and i=4 pass (3 and 7 are below 10) and i=8 fails (11 is not below
                    // 10), so only the first two joints are read.
                    if (i + 3 >= arr.length()) break
                    val vis = arr.getDouble(i + 3).toFloat()
                    // A landmark whose visibility is zero or negative is dropped even when its
                    // coordinates are non-zero.
                    if (vis > 0f) map[j] = Landmark(
                        arr.getDouble(i).toFloat(), arr.getDouble(i + 1).toFloat(),
                        arr.getDouble(i + 2).toFloat(), vis)
                    i += 4
                }
                // The pose timestamp reuses the frame's "t", and a missing "w" or "h" throws,
                // which makes the whole decode return null.
                PoseFrame(o.getLong("t"), o.getInt("w"), o.getInt("h"), map)
            }
            // "t" is read with `getLong`, so a frame without it is rejected; the other fields fall
            // back to defaults.
            LinkMessage.Frame(
                t = o.getLong("t"),
                exercise = enumOr(o.optString("ex"), ExerciseType.SQUAT),
                goal = o.optInt("goal", 10),
                mirror = o.optBoolean("mirror", false),
                pose = pose,
                signal = o.optDouble("sig", 0.0).toFloat(),
                status = enumOr(o.optString("status"), TrackingStatus.NO_PERSON),
                phase = enumOr(o.optString("phase"), Phase.READY),
                cue = Cue.entries.find { it.name == o.optString("cue") },
                angle = if (o.has("angle")) o.getDouble("angle").toFloat() else null,
                elapsedMs = o.optLong("el", 0L),
                tallies = o.optJSONObject("tl").toTallies(),
                workout = o.optJSONObject("wk")?.let { w ->
                    val arr = w.optJSONArray("c") ?: JSONArray()
                    WorkoutProgress(
                        index = w.optInt("i"),
                        phase = enumOr(w.optString("ph"), RunPhase.READY),
                        stepCounts = List(arr.length()) { k -> arr.getInt(k) },
                        restRemainingMs = w.optLong("rest"),
                    )
                },
            )
        }
        "reps" -> {
            val arr = o.optJSONArray("reps") ?: JSONArray()
            LinkMessage.Reps(
                exercise = enumOr(o.optString("ex"), ExerciseType.SQUAT),
                reps = List(arr.length()) { i ->
                    val r = arr.getJSONObject(i)
                    // Every rep field except "a" and "c" is required; one missing key throws and
                    // discards the whole reps message.
                    RepRecord(r.getInt("i"), r.getLong("s"), r.getLong("e"), r.getLong("pt"),
                        r.getDouble("p").toFloat(),
                        if (r.has("a")) r.getDouble("a").toFloat() else null,
                        r.getBoolean("g"),
                        Cue.entries.find { c -> c.name == r.optString("c") }
                            ?: Cue.GOOD_REP)
                },
            )
        }
        "workout" -> {
            val arr = o.optJSONArray("steps") ?: JSONArray()
            LinkMessage.WorkoutPlan(
                name = o.optString("name"),
                subtitle = o.optString("sub"),
                steps = List(arr.length()) { i ->
                    val s = arr.getJSONObject(i)
                    // A step with an unknown exercise yields null from the `List` builder and is
                    // removed by `filterNotNull`, so the plan keeps only recognised steps.
                    WorkoutStep(
                        exercise = ExerciseType.entries.find { it.name == s.optString("ex") }
                            ?: return@List null,
                        reps = s.optInt("reps"),
                        restSec = s.optInt("rest"),
                    )
                }.filterNotNull(),
            )
        }
        "workout_end" -> LinkMessage.WorkoutEnd(
            completed = o.optBoolean("done"),
            totals = o.optJSONObject("tl").toTallies(),
        )
        "reset" -> LinkMessage.Reset
        else -> null
    }
} catch (e: Exception) {
    // Every parse or type error becomes null, so callers cannot tell malformed input from an
    // unknown message type.
    null
}
