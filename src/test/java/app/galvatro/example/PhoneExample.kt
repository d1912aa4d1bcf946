package app.galvatro.example

import app.galvatro.analysis.*
import app.galvatro.link.*
import app.galvatro.pose.SimCharacter
import app.galvatro.program.RunPhase
import app.galvatro.program.WorkoutStep
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The phone side, as an example of the link library's use: pairs with a TV, streams a short set
 * of free-training squats, then plays a two-step workout with a rest, ends it and closes.
 *
 * mvn exec:java -Dexec.args="HOST PORT CODE [en|fa]"
 */
fun main(args: Array<String>) {
    val (host, port, code) = args
    val lang = args.getOrElse(3) { "" }
    var link = connect(host, port.toInt(), code, lang)
    if (lang.isNotEmpty()) {
        // A TV that takes the phone's language restarts its screen, which ends this first link.
        Thread.sleep(3000)
        link.close()
        link = connect(host, port.toInt(), code, lang)
    }
    Thread.sleep(1500)

    println("free training: 5 squats")
    val squat = ExerciseType.SQUAT
    link.stream(squat, 5, 0L) { _, _ -> null }
    Thread.sleep(1500)

    val steps = listOf(WorkoutStep(squat, 3, 5), WorkoutStep(ExerciseType.CALF_RAISE, 3, 0))
    println("workout: ${steps.size} steps")
    link.send(LinkMessage.WorkoutPlan("Leg day", "Squats and calf raises", steps))
    val counts = MutableList(steps.size) { 0 }
    var elapsed = 0L
    steps.forEachIndexed { i, step ->
        if (i > 0) {
            val rest = steps[i - 1].restSec * 1000L
            val standing = SimCharacter(steps[i - 1].exercise, seed = 3, noise = 0.003f, loop = false)
            for (left in rest downTo 1 step 100) {
                link.send(LinkMessage.Frame(elapsed, steps[i - 1].exercise, step.reps, true,
                    standing.frame(elapsed), 0f, TrackingStatus.TRACKING, Phase.READY, null, null,
                    elapsed, emptyMap(), WorkoutProgress(i, RunPhase.REST, counts.toList(), left)))
                elapsed += 100; Thread.sleep(100)
            }
        }
        var moving = false
        elapsed = link.stream(step.exercise, step.reps, elapsed) { n, phase ->
            counts[i] = n
            moving = moving || phase != Phase.READY
            WorkoutProgress(i, if (moving) RunPhase.ACTIVE else RunPhase.READY, counts.toList(), 0)
        }
    }
    Thread.sleep(500)
    link.send(LinkMessage.WorkoutEnd(true, steps.associate { it.exercise to it.reps }))
    println("workout end")
    Thread.sleep(2000)
    link.close()
}

private fun connect(host: String, port: Int, code: String, lang: String): LinkClient {
    val connected = CountDownLatch(1)
    val link = LinkClient(host, port, LinkMessage.Hello("Example phone", code, 1, lang)) { state, err ->
        println("link: $state ${err ?: ""}")
        if (state == LinkState.CONNECTED) connected.countDown()
    }
    link.connect()
    check(connected.await(5, TimeUnit.SECONDS)) { "could not connect to $host:$port" }
    return link
}

/**
 * Streams frames of [ex] at 15 fps from [start] until [goal] reps are done, sending the growing
 * reps list as each completes; [workout] gives each frame's workout state from the count and
 * the phase.
 * Returns the elapsed time at the end.
 */
private fun LinkClient.stream(ex: ExerciseType, goal: Int, start: Long,
                              workout: (Int, Phase) -> WorkoutProgress?): Long {
    val sim = SimCharacter(ex, seed = 3, noise = 0.003f, loop = true)
    val reps = mutableListOf<RepRecord>()
    var t = 0L; var prev = 0f; var peak = 0f; var peakT = 0L; var repStart = 0L
    while (reps.size < goal) {
        val p = sim.progress(t)
        if (p > peak) { peak = p; peakT = t }
        if (prev < 0.05f && p >= 0.05f) repStart = t
        if (prev >= 0.05f && p < 0.05f && peak >= ex.enter) {
            reps += RepRecord(reps.size + 1, start + repStart, start + t, start + peakT, peak, null,
                true, Cue.GOOD_REP)
            send(LinkMessage.Reps(ex, reps.toList()))
            peak = 0f
        }
        val phase = if (p < 0.1f) Phase.READY else if (p >= prev) Phase.ACTIVE else Phase.RETURN
        val cue = if (reps.isNotEmpty() && start + t - reps.last().endMs < 1200) Cue.GOOD_REP else null
        send(LinkMessage.Frame(start + t, ex, goal, true, sim.frame(t), p, TrackingStatus.TRACKING,
            phase, cue, null, start + t, mapOf(ex to reps.size), workout(reps.size, phase)))
        prev = p; t += 66; Thread.sleep(66)
    }
    return start + t
}
