/*
 * Checks SimCharacter, the synthetic pose source. A rep must visibly bend the body, and every
 * frame must hold all joints, visible and inside the image. Progress must peak exactly once per
 * fixed period, and frames must depend only on time, seed and noise. The helpers turn normalised
 * landmarks back into pixel space to measure joint angles.
 */
package app.galvatro.pose

import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.ExerciseType.*
import app.galvatro.pose.Joint.*
import kotlin.math.*
import org.junit.Assert.*
import org.junit.Test

class SimCharacterTest {
    /**
     * Scales x and z by the image width and y by its height, so angles are measured without the
     * aspect ratio squashing them.
     */
    private fun pt(f: PoseFrame, j: Joint) = f.landmarks.getValue(j).run { listOf(x * f.imageWidth, y * f.imageHeight, z * f.imageWidth) }
    private fun angle(f: PoseFrame, a: Joint, b: Joint, c: Joint): Double {
        val (p, q, r) = listOf(a, b, c).map { pt(f, it) }
        val u = p.zip(q) { i, k -> (i - k).toDouble() }; val w = r.zip(q) { i, k -> (i - k).toDouble() }
        // Gives the angle at b between the rays to a and c as acos(u·w / (|u||w|)) in degrees; for
        // example, perpendicular rays give 90.
        return Math.toDegrees(acos(u.zip(w) { i, k -> i * k }.sum() / sqrt(u.sumOf { it * it } * w.sumOf { it * it })))
    }
    private fun y(f: PoseFrame, j: Joint) = f.landmarks.getValue(j).y
    /**
     * A peak is a millisecond whose progress is at least the previous one's and above the next
     * one's, so a flat top counts once, at its last millisecond.
     */
    private fun peaks(c: SimCharacter, until: Long) = (1 until until).filter { c.progress(it) >= c.progress(it - 1) && c.progress(it) > c.progress(it + 1) }

    private fun sim(ex: ExerciseType = SQUAT, seed: Int = 1, noise: Float = 0.01f, loop: Boolean = true) = SimCharacter(ex, seed, noise, loop)

    @Test fun repMovesTheBody() {
        val sq = sim(noise = 0f)
        val (a, b) = sq.frame(0) to sq.frame(peaks(sq, 5000)[0])
        // At rest the knee is nearly straight, over 160°, and at the first peak it bends below
        // 110°.
        assertTrue(angle(a, LEFT_HIP, LEFT_KNEE, LEFT_ANKLE) > 160 && angle(b, LEFT_HIP, LEFT_KNEE, LEFT_ANKLE) < 110)
        assertTrue(angle(a, LEFT_SHOULDER, LEFT_HIP, LEFT_KNEE) - angle(b, LEFT_SHOULDER, LEFT_HIP, LEFT_KNEE) > 40)
        // Image y grows downward, so a hip that sits lower at the bottom of the squat has a larger
        // y.
        assertTrue(y(b, LEFT_HIP) - y(a, LEFT_HIP) > 0.05)
        val cr = sim(CALF_RAISE, noise = 0f)
        val (c, d) = cr.frame(0) to cr.frame(peaks(cr, 5000)[0])
        assertTrue(y(c, LEFT_HEEL) - y(d, LEFT_HEEL) > 0.02)
        for (ex in listOf(SQUAT, CALF_RAISE)) for (t in 0L..6000L step 50) {
            // Even noise of 0.5 must leave every joint present, visible and within the frame.
            val f = sim(ex, 3, 0.5f).frame(t)
            assertEquals(Joint.entries.toSet(), f.landmarks.keys)
            assertTrue(f.landmarks.values.all { it.visibility > 0 && it.x in 0f..1f && it.y in 0f..1f })
        }
    }

    @Test fun progressRepeatsOncePerRepAndFramesAreRepeatable() {
        val s = sim()
        val pk = peaks(s, 12000)
        val period = pk[1] - pk[0]
        // The period comes from the first two peaks, and every later gap between peaks must equal
        // it.
        assertTrue(pk.size >= 3 && pk.zipWithNext().all { (x, y) -> y - x == period })
        assertTrue(pk.all { s.progress(it) > 0.999f } && s.progress(0) == 0f && s.progress(period.toLong()) == 0f)
        assertEquals(s.frame(1234), sim().frame(1234))
        assertNotEquals(s.frame(1234), sim(seed = 2).frame(1234))
        // Without noise, the pose after a whole number of periods equals the starting pose.
        assertEquals(sim(noise = 0f).frame(0).landmarks, sim(noise = 0f).frame(1000L * period).landmarks)
        val once = sim(noise = 0f, loop = false)
        assertEquals(listOf(pk[0]), peaks(once, 12000))
        // With loop false, only one peak occurs and the character then holds its starting pose. A
        // negative time gives a timestamp of 0.
        assertEquals(once.frame(0).landmarks, once.frame(period + pk[0].toLong()).landmarks)
        assertEquals(0L, once.frame(-5).timestampMs)
    }
}
