/*
 * Drives TvActivity through TvRig's loopback phone link: each test starts the TV, says hello,
 * sends LinkMessages, then polls with until for the screen to catch up before asserting on view
 * text, custom view state and spoken lines. Free-training tests cover the dashboard, avatar
 * drawing, rep stats and reset. Workout tests reuse one three-step plan and feed WorkoutProgress
 * frames to check the layout, rest, demo and end summary. pass advances only the TV's clock, which
 * the tests use for fades and for the disconnect timeout.
 */
package app.galvatro.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.galvatro.analysis.*
import app.galvatro.analysis.ExerciseType.CALF_RAISE
import app.galvatro.analysis.ExerciseType.SQUAT
import app.galvatro.link.LinkMessage
import app.galvatro.link.WorkoutProgress
import app.galvatro.pose.*
import app.galvatro.program.RunPhase
import app.galvatro.program.WorkoutStep
import app.galvatro.ui.*
import kotlin.math.abs
import org.junit.Assert.*
import org.junit.Test

class TvTrainingTest : TvRig() {
    /**
     * These are getters rather than plain vals because `a` reads the lateinit `tv`, which only
     * exists after start(); initialising them when the test class is built would throw.
     */
    private val ring get() = a.findViewById<RingView>(R.id.ring)
    private val bars get() = a.findViewById<BarChartView>(R.id.repBars)
    private val chart get() = a.findViewById<SignalChartView>(R.id.signalChart)
    private val steps get() = a.findViewById<StepBarView>(R.id.stepBar)
    /**
     * The first step's third value, 30, is what the rest ring in workoutFramesPlayStepsRestAndDemo
     * shows as "0:30".
     */
    private val plan = LinkMessage.WorkoutPlan("Leg day", "Three steps", listOf(
        WorkoutStep(SQUAT, 3, 30), WorkoutStep(CALF_RAISE, 2, 0), WorkoutStep(SQUAT, 2, 0)))

    private fun wk(i: Int, ph: RunPhase, counts: List<Int>, rest: Long = 0) = WorkoutProgress(i, ph, counts, rest)

    /**
     * The timer reads "2:05" because elapsedMs 125_000 is 125 s, or 2 min 5 s. The signal 0.734
     * shows as "73%", and the ring's "of 10" matches the 10 that frame() always sends.
     */
    @Test fun framesDriveTheFreeTrainingDashboard() {
        start(); hello()
        send(reps(3), reps(2, CALF_RAISE), frame(t = 1000),
            frame(t = 2000, status = TrackingStatus.PARTIAL),
            frame(t = 12500, signal = 0.734f, phase = Phase.ACTIVE, cue = Cue.GO_DEEPER,
                tallies = mapOf(SQUAT to 3, CALF_RAISE to 2)).copy(elapsedMs = 125_000))
        until { text(R.id.timer) == "2:05" }
        assertFalse(a.findViewById<View>(R.id.waiting).alpha == 1f)
        assertEquals("3" to "of 10", ring.valueText to ring.captionText)
        assertEquals("73%", text(R.id.liveValue))
        assertEquals(listOf(Sample(12500, 0.734f)), chart.samples)
        assertEquals(SQUAT.enter, chart.threshold)
        assertEquals("Go a little deeper", text(R.id.cue))
        assertEquals(0xE6B45309.toInt(), a.findViewById<View>(R.id.cue).backgroundTintList!!.defaultColor)
        assertEquals("Squats 3    Calf raises 2", text(R.id.tallies))
        // Each frame is awaited before the next is sent, so every status or phase maps to its own
        // chip and no chip can be skipped.
        for ((f, chip) in listOf(frame(status = TrackingStatus.NO_PERSON) to "NOT IN VIEW",
            frame(status = TrackingStatus.PARTIAL) to "PARTIAL VIEW", frame() to "READY",
            frame(phase = Phase.ACTIVE) to "DOWN", frame(phase = Phase.RETURN) to "UP")) {
            send(f); until { text(R.id.phase) == chip }
        }
        // None of the loop's frames carries a cue, so after 300 ms of TV clock the earlier "go
        // deeper" cue is expected to have faded out completely.
        pass(300)
        assertEquals(0f, a.findViewById<View>(R.id.cue).alpha)
        // This frame carries no tallies, yet the ring is expected to show 2, which matches the two
        // calf raise reps sent earlier.
        send(frame(ex = CALF_RAISE))
        until { text(R.id.exerciseChip) == "CALF RAISES" }
        assertEquals("Lift" to "Lift per rep", text(R.id.liveLabel) to bars.titleText)
        assertEquals("2", ring.valueText)
    }

    @Test fun stageDrawsAvatarCentredAtTrueSizeAndMirrored() {
        start(); hello()
        val stand = SimCharacter(SQUAT, 1, 0f, false).frame(0)
        val pose = stand.copy(landmarks = stand.landmarks + (Joint.RIGHT_WRIST to Landmark(0.2f, 0.5f, 0f, 1f)))
        val stage = a.findViewById<OverlayView>(R.id.stage)
        fun draw(mirror: Boolean): List<Float> {
            // Each draw sends a different elapsedMs, so waiting for the timer proves that this
            // very frame has been applied before pixels are read.
            send(frame(pose = pose, mirror = mirror).copy(elapsedMs = if (mirror) 2000 else 1000))
            until { text(R.id.timer) == if (mirror) "0:02" else "0:01" }
            val bmp = Bitmap.createBitmap(stage.width, stage.height, Bitmap.Config.ARGB_8888)
            stage.draw(Canvas(bmp))
            val xs = mutableListOf<Int>(); val ys = mutableListOf<Int>()
            for (y in 0 until bmp.height) for (x in 0 until bmp.width)
                if (bmp.getPixel(x, y) == 0xFFB6CFDD.toInt()) { xs += x; ys += y }  // the body's colour
            // Returns the bounding-box centre x and y, the mean x of all body pixels and the
            // body's pixel height.
            return listOf((xs.min() + xs.max()) / 2f, (ys.min() + ys.max()) / 2f, xs.average().toFloat(),
                (ys.max() - ys.min()).toFloat())
        }
        val (cx, cy, mass, height) = draw(false)
        // The stage fits a 480×640 frame into the view, so a normalised y span times 640 times
        // this scale gives the expected height in pixels.
        val scale = minOf(stage.width / 480f, stage.height / 640f)
        val poseHeight = pose.landmarks.values.let { l -> l.maxOf { it.y } - l.minOf { it.y } } * 640 * scale
        assertTrue(abs(cx - stage.width / 2f) < 10 && abs(cy - stage.height / 2f) < 10)
        assertTrue(height in poseHeight..poseHeight * 1.15f)
        // The extra wrist at x 0.2 stretches the box to one side while adding few pixels, so the
        // mean x sits right of the box centre; mirrored, it falls left.
        assertTrue(mass > cx)
        assertTrue(draw(true)[2] < cx)
    }

    @Test fun repsUpdateBarsStatsAndVoice() {
        start(); hello()
        send(frame(), reps(1))
        until { text(R.id.goodValue) == "1/1" }
        send(reps(2))
        until { text(R.id.goodValue) == "1/2" }
        // reps(2) marks rep 1 good and rep 2 not, giving "1/2". Tempo is end minus start, 2000 ms,
        // shown as "2.0s". Best is 0.5 + 2/100, shown as "52%".
        assertEquals("2.0s" to "52%", text(R.id.tempoValue) to text(R.id.bestValue))
        assertEquals(2, bars.reps.size)
        send(reps(10), reps(11), reps(4, CALF_RAISE))
        until { bars.reps.size == 11 }
        pass(500)
        // Speech is expected once per newly counted squat, with the tenth announced as a completed
        // set of 10. The calf raise reps add no line.
        assertEquals(listOf("1", "2", "Set complete! 10 Squats", "11"), spoken)
    }

    @Test fun resetClearsCountsButKeepsTheWorkout() {
        start(); hello()
        send(plan, frame(signal = 0.5f), reps(2))
        until { text(R.id.goodValue) == "1/2" }
        send(LinkMessage.Reset)
        until { text(R.id.goodValue) == "–" }
        assertEquals("0", ring.valueText)
        assertTrue(chart.samples.isEmpty() && bars.reps.isEmpty())
        assertEquals("Leg day", text(R.id.title))
    }

    @Test fun workoutPlanSwitchesToTheWorkoutLayout() {
        start(); hello()
        send(plan)
        until { text(R.id.title) == "Leg day" }
        assertEquals("Three steps", text(R.id.subtitle))
        assertEquals(listOf("Squat", "Calf", "Squat"), steps.labels)
        assertTrue(shown(R.id.stepBar) && shown(R.id.howCard) && shown(R.id.nowNext))
        assertFalse(shown(R.id.statsCard) || shown(R.id.tallies))
        assertEquals(listOf("Leg day. First up, Squats"), spoken)
    }

    @Test fun workoutFramesPlayStepsRestAndDemo() {
        start(); hello()
        send(plan, frame(wk = wk(0, RunPhase.READY, listOf(0))))
        until { text(R.id.nowDetail) == "Start when you're ready" }
        assertEquals("STEP 1 OF 3" to "Up next: Calf raises × 2", text(R.id.nowLabel) to text(R.id.nowNext))
        send(frame(wk = wk(0, RunPhase.ACTIVE, listOf(1))), frame(wk = wk(0, RunPhase.ACTIVE, listOf(2))))
        until { text(R.id.nowDetail) == "1 to go" }
        // Two of step 0's three reps are done, so the bar's progress is 2/3 and the detail reads
        // "1 to go".
        assertEquals(2f / 3, steps.progress)
        send(frame(wk = wk(0, RunPhase.ACTIVE, listOf(3))), frame(wk = wk(1, RunPhase.REST, listOf(3, 0), 29_001)))
        until { text(R.id.nowLabel) == "REST" }
        // The 29_001 ms of rest left is expected to show as "0:30", and the ring's target is that
        // time over the step's 30 s.
        assertEquals(listOf("0:30", "rest"), listOf(ring.valueText, ring.captionText))
        assertEquals(Palette.CYAN to 29_001 / 30_000f, ring.ringColor to ring.progressTarget)
        assertEquals("Up next: Calf raises" to "Then: Squats × 2", text(R.id.nowName) to text(R.id.nowNext))
        assertEquals("NEXT · HOW TO" to CALF_RAISE.howTo, text(R.id.howLabel) to text(R.id.howText))
        assertTrue(shown(R.id.restBadge))
        val demo = a.findViewById<DemoView>(R.id.demo)
        assertEquals(CALF_RAISE, demo.exercise)
        Device.surfaces(demo)
        assertTrue((0 until demo.childCount).any { demo.getChildAt(it) is OverlayView && demo.getChildAt(it).isShown })
        send(frame(wk = wk(1, RunPhase.ACTIVE, listOf(3, 2))), frame(wk = wk(2, RunPhase.READY, listOf(3, 2, 0))))
        until { text(R.id.nowLabel) == "STEP 3 OF 3" }
        assertEquals(listOf("Leg day. First up, Squats", "2", "3. Done!", "Rest. Up next, Calf raises", "Go! Squats"), spoken)
    }

    @Test fun workoutEndShowsSummaryThatOutlastsAPhoneDrop() {
        start(); hello()
        // A WorkoutEnd whose first flag is false returns to free training without a summary.
        send(plan, LinkMessage.WorkoutEnd(false, emptyMap()))
        until { text(R.id.title) == "Free training" }
        assertFalse(shown(R.id.summary))
        send(plan, frame(wk = wk(2, RunPhase.ACTIVE, listOf(3, 2, 2))).copy(elapsedMs = 65_000),
            LinkMessage.WorkoutEnd(true, mapOf(SQUAT to 5, CALF_RAISE to 2)))
        until { shown(R.id.summary) }
        assertEquals("Workout complete!" to "Leg day", text(R.id.summaryTitle) to text(R.id.summarySub))
        // 5 squats plus 2 calf raises gives 7 reps, and the elapsedMs of 65_000 gives 1:05.
        assertEquals("7 reps  ·  1:05", text(R.id.summaryFooter))
        assertEquals(2, a.findViewById<android.view.ViewGroup>(R.id.summaryTiles).childCount)
        assertEquals("Workout complete. Great job!", spoken.last())
        drop()
        // The real-time sleep gives the link time to see the closed socket before the clock moves.
        // The summary must still be up after 5 s of TV time, and the TV must show the disconnect
        // screen by 10.5 s.
        Thread.sleep(300); pass(5000)
        assertFalse(shown(R.id.waiting))
        pass(5500)
        assertEquals("Phone disconnected", text(R.id.waitingTitle))
        assertFalse(shown(R.id.summary))
    }
}
