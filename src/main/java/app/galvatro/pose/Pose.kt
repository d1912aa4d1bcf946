package app.galvatro.pose

/** Body points of a pose. The order is the wire order of "lm" in the link protocol. */
enum class Joint {
    HEAD,
    LEFT_SHOULDER, RIGHT_SHOULDER,
    LEFT_ELBOW, RIGHT_ELBOW,
    LEFT_WRIST, RIGHT_WRIST,
    LEFT_HIP, RIGHT_HIP,
    LEFT_KNEE, RIGHT_KNEE,
    LEFT_ANKLE, RIGHT_ANKLE,
    LEFT_HEEL, RIGHT_HEEL,
    LEFT_TOE, RIGHT_TOE,
}

/** A body point; x and y are fractions (0..1) of the image's width and height. */
data class Landmark(val x: Float, val y: Float, val z: Float, val visibility: Float)

data class PoseFrame(
    val timestampMs: Long,
    val imageWidth: Int,
    val imageHeight: Int,
    val landmarks: Map<Joint, Landmark>,
)
