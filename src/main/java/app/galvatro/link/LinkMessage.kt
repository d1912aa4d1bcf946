package app.galvatro.link

import app.galvatro.analysis.Cue
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Phase
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.TrackingStatus
import app.galvatro.pose.PoseFrame
import app.galvatro.program.RunPhase
import app.galvatro.program.WorkoutStep
import java.net.URLEncoder

/** The messages the phone sends the TV, one JSON line each (see Protocol.kt). */
sealed class LinkMessage {
    data class Hello(val device: String, val token: String, val version: Int, val lang: String = "") : LinkMessage()

    data class Frame(
        val t: Long,
        val exercise: ExerciseType,
        val goal: Int,
        val mirror: Boolean,
        val pose: PoseFrame?,
        val signal: Float,
        val status: TrackingStatus,
        val phase: Phase,
        val cue: Cue?,
        val angle: Float?,
        val elapsedMs: Long,
        val tallies: Map<ExerciseType, Int>,
        val workout: WorkoutProgress?,
    ) : LinkMessage()

    data class Reps(val exercise: ExerciseType, val reps: List<RepRecord>) : LinkMessage()

    object Reset : LinkMessage()

    data class WorkoutPlan(val name: String, val subtitle: String, val steps: List<WorkoutStep>) : LinkMessage()

    data class WorkoutEnd(val completed: Boolean, val totals: Map<ExerciseType, Int>) : LinkMessage()
}

/** A running workout's position: step [index], its phase, reps done per step, rest left. */
data class WorkoutProgress(val index: Int, val phase: RunPhase, val stepCounts: List<Int>, val restRemainingMs: Long)

enum class LinkState { CONNECTING, CONNECTED, DISCONNECTED }

/** What the TV's QR code carries: where its LinkServer listens, the pairing code and its name. */
data class Pairing(val host: String, val port: Int, val code: String, val name: String) {
    fun toUri(): String = "galvatro://pair?host=${enc(host)}&port=$port&code=${enc(code)}&name=${enc(name)}"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
