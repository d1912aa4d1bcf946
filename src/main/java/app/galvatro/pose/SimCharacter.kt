package app.galvatro.pose

import app.galvatro.analysis.ExerciseType
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Synthetic motion for the avatar demo: a full standing figure seen from the front that does
 * [exercise] in a steady rhythm (one rep every 2.4 s: a 2 s cosine-eased rep, then a short
 * standing pause), reported the way a pose tracker would. x and y are fractions of a 480x640
 * portrait image; z uses the units of x, negative toward the camera, with the feet at z ≈ 0.
 * [noise] adds a small repeatable per-joint jitter of that amplitude, depending only on [seed],
 * the joint and t. With [loop] false one rep plays from t = 0 and then the figure stands still.
 */
class SimCharacter(
    private val exercise: ExerciseType,
    private val seed: Int,
    private val noise: Float,
    private val loop: Boolean,
) {
    /** The pose at [t] ms (negative t is taken as 0, timestamp included). */
    fun frame(t: Long): PoseFrame {
        val tt = max(t, 0L)
        val p = progress(tt).toDouble()
        val squat = exercise == ExerciseType.SQUAT
        val reach = if (squat) p else 0.0
        // Angles: foot roll about the toes, shin tilt forward, knee (hip-knee-ankle),
        // torso lean forward, arm raised forward.
        val roll = rad(if (squat) 0.0 else 35 * p)
        val shin = rad(if (squat) lerp(4.0, 38.0, p) else 4.0)
        val knee = rad(if (squat) lerp(175.0, 90.0, p) else 175.0)
        val thigh = shin + knee - PI
        val lean = rad(if (squat) lerp(2.0, 38.0, p) else 2.0)
        val arm = rad(lerp(6.0, 88.0, reach))
        // Side-view chain in pixels: f = forward (toward the camera), u = height above the floor.
        fun onFoot(df: Double, du: Double) =
            doubleArrayOf(TOE_F + df * cos(roll) + du * sin(roll), -df * sin(roll) + du * cos(roll))
        val toe = doubleArrayOf(TOE_F, 0.0)
        val heel = onFoot(-TOE_F - HEEL_B, 0.0)
        val ankle = onFoot(-TOE_F, ANKLE_H)
        val kneeP = along(ankle, SHIN, shin)
        val hip = along(kneeP, THIGH, thigh)
        val shoulder = along(hip, TORSO, lean)
        val head = along(shoulder, NECK, lean * 0.6)
        val elbow = along(shoulder, UPPER, PI - arm)
        val wrist = along(elbow, FORE, PI - arm)
        val footX = if (squat) 34.0 else 30.0
        val spread = if (squat) 12 * p else 0.0
        // Per side: joint, its sideways offset from the body's centre line, its side-view point.
        val side = listOf(
            Triple(0, 48.0, shoulder), Triple(1, 54.0 - 6 * reach, elbow),
            Triple(2, 58.0 - 10 * reach, wrist), Triple(3, HIP_X, hip),
            Triple(4, (footX + HIP_X) / 2 + spread, kneeP), Triple(5, footX, ankle),
            Triple(6, footX, heel), Triple(7, footX + 6, toe),
        )
        val out = LinkedHashMap<Joint, Landmark>()
        out[Joint.HEAD] = landmark(Joint.HEAD, 0.0, head, tt)
        for ((i, dx, pt) in side) {
            // The figure faces the camera, so its left side is on the image's right.
            out[LEFT[i]] = landmark(LEFT[i], dx, pt, tt)
            out[RIGHT[i]] = landmark(RIGHT[i], -dx, pt, tt)
        }
        return PoseFrame(tt, W.toInt(), H.toInt(), out)
    }

    /** 0 standing .. 1 at the deepest point of the rep at [t] ms. */
    fun progress(t: Long): Float {
        val tt = max(t, 0L)
        if (!loop && tt >= REP_MS) return 0f
        val c = tt % PERIOD_MS
        if (c >= REP_MS) return 0f
        return ((1 - cos(2 * PI * c / REP_MS)) / 2).toFloat()
    }

    private fun landmark(j: Joint, dx: Double, pt: DoubleArray, t: Long): Landmark {
        val x = (CX + dx) / W + jitter(j, 0, t)
        val y = (FLOOR - pt[1]) / H + jitter(j, 1, t)
        val z = -pt[0] / W + jitter(j, 2, t)
        val xy = { v: Double -> v.coerceIn(0.0, 1.0).toFloat() }
        return Landmark(xy(x), xy(y), z.toFloat(), 0.99f)
    }

    /** Smooth value noise: hashed values at knots every [KNOT_MS] ms, eased in between. */
    private fun jitter(j: Joint, axis: Int, t: Long): Double {
        if (noise == 0f) return 0.0
        val k = t / KNOT_MS
        val f = (t % KNOT_MS).toDouble() / KNOT_MS
        val s = f * f * (3 - 2 * f)
        return noise * (hash(j, axis, k) * (1 - s) + hash(j, axis, k + 1) * s)
    }

    /** A value in -1..1 from seed, joint, axis and knot (SplitMix64 finaliser). */
    private fun hash(j: Joint, axis: Int, k: Long): Double {
        var h = seed * -7046029254386353131L + (j.ordinal * 3 + axis) * -4658895280553007687L + k
        h = (h xor (h ushr 30)) * -4658895280553007687L
        h = (h xor (h ushr 27)) * -7723592293110705685L
        h = h xor (h ushr 31)
        return (h ushr 11).toDouble() / (1L shl 53) * 2 - 1
    }
}

private const val W = 480.0
private const val H = 640.0
private const val CX = 240.0
private const val FLOOR = 596.0
private const val TOE_F = 40.0
private const val HEEL_B = 12.0
private const val ANKLE_H = 22.0
private const val SHIN = 110.0
private const val THIGH = 110.0
private const val TORSO = 170.0
private const val NECK = 75.0
private const val UPPER = 90.0
private const val FORE = 90.0
private const val HIP_X = 28.0
private const val REP_MS = 2000L
private const val PERIOD_MS = 2400L
private const val KNOT_MS = 150L

private val LEFT = arrayOf(
    Joint.LEFT_SHOULDER, Joint.LEFT_ELBOW, Joint.LEFT_WRIST, Joint.LEFT_HIP,
    Joint.LEFT_KNEE, Joint.LEFT_ANKLE, Joint.LEFT_HEEL, Joint.LEFT_TOE,
)
private val RIGHT = arrayOf(
    Joint.RIGHT_SHOULDER, Joint.RIGHT_ELBOW, Joint.RIGHT_WRIST, Joint.RIGHT_HIP,
    Joint.RIGHT_KNEE, Joint.RIGHT_ANKLE, Joint.RIGHT_HEEL, Joint.RIGHT_TOE,
)

private fun rad(deg: Double) = deg * PI / 180
private fun lerp(a: Double, b: Double, p: Double) = a + (b - a) * p

/** The side-view point [len] px from [from] in direction [a] (radians from up, forward +). */
private fun along(from: DoubleArray, len: Double, a: Double) =
    doubleArrayOf(from[0] + len * sin(a), from[1] + len * cos(a))
