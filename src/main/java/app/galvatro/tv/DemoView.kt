package app.galvatro.tv

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import app.galvatro.analysis.EngineState
import app.galvatro.analysis.ExerciseType
import app.galvatro.analysis.Phase
import app.galvatro.analysis.TrackingStatus
import app.galvatro.pose.SimCharacter
import app.galvatro.ui.OverlayView
import app.galvatro.ui.Palette
import app.galvatro.ui.RenderMode
import kotlin.math.min

/**
 * Plays the bundled demo clip for the dialled exercise on a TextureView.
 * When no clip is bundled for the exercise it shows the avatar demo instead.
 *
 * Clips are looked up in res/raw under the name demo_<exercise.id>.
 */
class DemoView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    FrameLayout(ctx, attrs), TextureView.SurfaceTextureListener {

    private val texture = TextureView(ctx)
    private val avatar = OverlayView(ctx).apply {
        mode = RenderMode.AVATAR
        setOpaque(true); setFill(false); setAutoFrame(true); setShowGauge(false)
    }
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    var exercise: ExerciseType? = null
        private set
    // The clip id still to be played once the TextureView's surface is available.
    private var pendingClip = 0
    // video intrinsic size, for aspect-preserving scaling
    private var videoW = 0
    private var videoH = 0

    // synthetic motion stream for the avatar fallback
    private var sim: SimCharacter? = null
    private var t = 0L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Advances the simulated clock by a fixed 33 ms per post (about 30 fps), not by real elapsed
     * time. The loop ends once sim is null.
     */
    private val tick = object : Runnable {
        override fun run() {
            val s = sim ?: return
            val frame = s.frame(t)
            val prog = s.progress(t)
            avatar.update(EngineState(frame, TrackingStatus.TRACKING, null, prog,
                if (prog > 0.1f) Phase.ACTIVE else Phase.READY,
                emptyList(), emptyList(), null, t, null, t))
            t += 33
            handler.postDelayed(this, 33)
        }
    }

    init {
        setBackgroundColor(Palette.BG)
        addView(avatar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added after the avatar so it draws on top. show() and showAvatar() keep only one of the
        // two visible.
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        texture.surfaceTextureListener = this
        texture.visibility = GONE
    }

    /**
     * getIdentifier returns 0 when no demo_<id> clip is bundled, which selects the avatar
     * fallback.
     */
    private fun clipId(ex: ExerciseType): Int =
        resources.getIdentifier("demo_" + ex.id, "raw", context.packageName)

    /** Show the demo for [ex] (null = stop any demo). Calls with the
     *  exercise already shown are ignored. */
    fun show(ex: ExerciseType?) {
        if (ex == exercise) return
        exercise = ex
        stopAll()
        if (ex == null) return
        val id = clipId(ex)
        if (id != 0) {
            avatar.visibility = GONE
            texture.visibility = VISIBLE
            pendingClip = id
            // If the surface already exists, play now;
            // otherwise onSurfaceTextureAvailable will, once it's created.
            if (texture.isAvailable) play()
        } else {
            showAvatar(ex)
        }
    }

    private fun play() {
        val st = texture.surfaceTexture ?: return
        val rawId = pendingClip.takeIf { it != 0 } ?: return
        // Drops any previous player and its Surface so only one ever holds the texture.
        releasePlayer()
        val s = Surface(st)
        surface = s
        player = MediaPlayer().apply {
            try {
                setDataSource(context, Uri.parse("android.resource://${context.packageName}/$rawId"))
                setSurface(s)
                isLooping = true
                setVolume(0f, 0f)
                setOnVideoSizeChangedListener { _, w, h -> videoW = w; videoH = h; fit() }
                setOnPreparedListener { it.start() }
                // Returning true marks the error handled, so the completion listener is not
                // called.
                setOnErrorListener { _, _, _ -> showAvatar(exercise); true }
                prepareAsync()
            } catch (_: Exception) { showAvatar(exercise) }
        }
    }

    /** Scale the video to fit inside the view, keeping its aspect ratio. */
    private fun fit() {
        val vw = videoW; val vh = videoH; val w = width; val h = height
        if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) return
        val scale = min(w / vw.toFloat(), h / vh.toFloat())
        texture.setTransform(Matrix().apply {
            // TextureView stretches the video to fill the view, so this shrinks one axis about the
            // centre. For a 640x480 clip in a 1920x1080 view, scale = min(3, 2.25) = 2.25, giving
            // 1440x1080, so x scales by 0.75 and y by 1.
            setScale(vw * scale / w, vh * scale / h, w / 2f, h / 2f)
        })
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); fit() }

    private fun showAvatar(ex: ExerciseType?) {
        // Cancels any pending tick first so repeated calls never run two loops at once.
        stopAll()
        if (ex == null) return
        texture.visibility = GONE
        avatar.visibility = VISIBLE
        avatar.setExercise(ex); avatar.clear()
        sim = SimCharacter(ex, seed = 7, noise = 0f, loop = true)
        t = 0L
        handler.post(tick)
    }

    private fun releasePlayer() {
        runCatching { player?.release() }; player = null
        surface?.release(); surface = null
    }

    private fun stopAll() {
        handler.removeCallbacks(tick)
        sim = null
        pendingClip = 0
        releasePlayer()
    }

    override fun onDetachedFromWindow() { stopAll(); super.onDetachedFromWindow() }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // Surface is ready — start whatever show() asked for before it existed.
        if (pendingClip != 0) play()
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = fit()
    /**
     * Returning true lets the TextureView release the SurfaceTexture, so the player's Surface
     * built on it is released first.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true.also { releasePlayer() }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
