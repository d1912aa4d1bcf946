/*
 * Checks the link wire format. Every LinkMessage encodes to one JSON line that decodeLinkMessage
 * turns back into an equal value. Unknown enum names or map keys fall back to a default or are
 * dropped, and input that cannot form a message decodes to null. A Pairing's URI must carry its
 * four values through percent-encoding.
 */
package app.galvatro.link

import app.galvatro.analysis.*
import app.galvatro.analysis.ExerciseType.*
import app.galvatro.pose.*
import app.galvatro.program.*
import app.galvatro.link.LinkMessage.*
import java.net.*
import org.junit.Assert.*
import org.junit.Test

class ProtocolTest {
    /**
     * Only visibility changes between landmarks, so a test can place joints above or below the
     * decoder's visibility cut.
     */
    private fun lm(v: Float) = Landmark(0.1234f, 0.5f, -0.0625f, v)
    private fun frame(pose: PoseFrame?, wk: WorkoutProgress? = null) = Frame(1500L, CALF_RAISE, 12, true, pose,
        0.4321f, TrackingStatus.TRACKING, Phase.RETURN, Cue.TOO_FAST, 87.5f, 9000L, mapOf(SQUAT to 3), wk)

    @Test fun everyMessageIsOneLineAndDecodesEqual() {
        // Leaving LEFT_HEEL out makes the round trip also cover a pose with a missing joint.
        val pose = PoseFrame(1500L, 480, 640, Joint.entries.filter { it != Joint.LEFT_HEEL }.associateWith { lm(0.99f) })
        // The device name holds a newline, which encode must escape so that the message stays on
        // one line.
        for (m in listOf(Hello("Pixel\n8", "t0k", 2, "fa"), Hello("P", "t", 1),
            frame(pose, WorkoutProgress(1, RunPhase.REST, listOf(10, 4), 2500L)),
            Frame(7L, SQUAT, 10, false, null, 0f, TrackingStatus.NO_PERSON, Phase.READY, null, null, 0L, emptyMap(), null),
            Reps(CALF_RAISE, listOf(RepRecord(1, 100, 2100, 900, 0.875f, 41.25f, true, Cue.GOOD_REP),
                RepRecord(2, 2400, 3000, 2700, 0.3f, null, false, Cue.GO_DEEPER))),
            Reset, WorkoutPlan("Legs", "Day 1", listOf(WorkoutStep(SQUAT, 12, 45))),
            WorkoutEnd(true, mapOf(CALF_RAISE to 20)))) {
            val line = m.encode()
            assertFalse(line, line.contains('\n'))
            assertEquals(m, decodeLinkMessage(line))
        }
    }

    @Test fun decodingIsTolerant() {
        // Unknown names fall back: the exercise to SQUAT, the status to NO_PERSON, the phase and
        // the workout phase to READY, and the cue to null. LUNGE here is treated like an unknown
        // name, and its tally entry is dropped.
        val f = decodeLinkMessage("""{"type":"frame","t":5,"ex":"LUNGE","status":"?","phase":"?","cue":"?","tl":{"SQUAT":2,"LUNGE":1},"wk":{"ph":"?"}}""") as Frame
        assertEquals(listOf(SQUAT, TrackingStatus.NO_PERSON, Phase.READY, null, mapOf(SQUAT to 2), RunPhase.READY),
            listOf(f.exercise, f.status, f.phase, f.cue, f.tallies, f.workout!!.phase))
        // In workout totals, tally keys that name no exercise are dropped.
        assertEquals(mapOf(SQUAT to 1), (decodeLinkMessage("""{"type":"workout_end","tl":{"SQUAT":1,"X":2}}""") as WorkoutEnd).totals)
        // In a rep, an unknown exercise becomes SQUAT, an unknown cue becomes GOOD_REP, and the
        // one field absent from the object decodes as null.
        val r = decodeLinkMessage("""{"type":"reps","ex":"X","reps":[{"i":1,"s":0,"e":1,"pt":0,"p":0.5,"g":true,"c":"X"}]}""") as Reps
        assertEquals(Reps(SQUAT, listOf(RepRecord(1, 0, 1, 0, 0.5f, null, true, Cue.GOOD_REP))), r)
        // A step with an unknown exercise is dropped rather than defaulted to SQUAT.
        assertEquals(listOf(WorkoutStep(SQUAT, 5, 10)), (decodeLinkMessage("""{"type":"workout","steps":[{"ex":"X"},{"ex":"SQUAT","reps":5,"rest":10}]}""") as WorkoutPlan).steps)
        val pose = PoseFrame(1500L, 480, 640, mapOf(Joint.HEAD to lm(0.00004f), Joint.LEFT_SHOULDER to lm(0.5f)))
        // HEAD, with visibility near zero, does not survive encode and decode, while LEFT_SHOULDER
        // at 0.5 does.
        assertEquals(setOf(Joint.LEFT_SHOULDER), (decodeLinkMessage(frame(pose).encode()) as Frame).pose!!.landmarks.keys)
        // Seven numbers hold one full landmark of four values and part of a second; only the
        // complete first one, HEAD, is kept.
        val short = decodeLinkMessage("""{"type":"frame","t":1,"w":4,"h":4,"lm":[0.5,0.5,0,1,0.5,0.5,0]}""") as Frame
        assertEquals(setOf(Joint.HEAD), short.pose!!.landmarks.keys)
        // Each of these decodes to null: broken JSON, an unknown type, a frame with no time, a
        // frame with an empty landmark array, and a rep missing its progress value.
        for (bad in listOf("{", """{"type":"x"}""", """{"type":"frame"}""", """{"type":"frame","t":1,"lm":[]}""",
            """{"type":"reps","reps":[{"i":1,"s":0,"e":1,"pt":0,"g":true}]}""")) assertNull(bad, decodeLinkMessage(bad))
    }

    @Test fun pairingUriCarriesAllFourValues() {
        // The code holds a space, an ampersand, an equals sign and a plus, and the name has
        // non-Latin script. The query only splits back into these four values if each one is
        // percent-encoded.
        val p = Pairing("192.168.1.20", 47821, "12 34&x=+", "Living room تلویزیون")
        val u = URI(p.toUri())
        assertEquals("galvatro", u.scheme)
        val q = u.rawQuery.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals(mapOf("host" to p.host, "port" to "47821", "code" to p.code, "name" to p.name), q)
    }
}
