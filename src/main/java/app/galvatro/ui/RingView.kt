/*
 * A view that shows one value as a progress ring with centred text. setColor, setValue and
 * setCaption store their colour or text and redraw. setProgress records the requested fraction in
 * progressTarget and moves the drawn fraction, shown, toward it either at once or through a
 * ValueAnimator whose updates write shown and invalidate. onDraw reads only shown, so the arc
 * follows the animation while progressTarget already holds the final value.
 */
package app.galvatro.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.min

/**
 * Draws a progress ring: a thick dark circular track with an arc in the ring's colour running
 * clockwise from 12 o'clock over the progress fraction, the value in large bold text at the centre
 * and a smaller caption below it. Progress changes glide over about 300 ms unless asked not to.
 */
class RingView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    internal var ringColor = Palette.GREEN
        private set
    internal var valueText = ""
        private set
    internal var captionText = ""
        private set
    internal var progressTarget = 0f
        private set

    /**
     * The fraction actually drawn; it differs from progressTarget while an animation runs.
     */
    private var shown = 0f
    private val oval = RectF()
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Palette.SURFACE_2
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.TEXT
        textAlign = Paint.Align.CENTER
    }
    private val captionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.TEXT_DIM
        textAlign = Paint.Align.CENTER
    }
    private val animator = ValueAnimator().apply {
        duration = 300
        interpolator = DecelerateInterpolator()
        addUpdateListener { shown = it.animatedValue as Float; invalidate() }
    }

    fun setColor(c: Int) {
        ringColor = c
        invalidate()
    }

    fun setValue(s: String) {
        valueText = s
        invalidate()
    }

    fun setCaption(s: String) {
        captionText = s
        invalidate()
    }

    fun setProgress(p: Float) = setProgress(p, true)

    fun setProgress(p: Float, animate: Boolean) {
        val target = p.coerceIn(0f, 1f)
        // Skips a restart when the same target is already animating or already shown, so repeated
        // calls with an unchanged value don't restart the glide.
        val same = p == progressTarget && (animator.isRunning || shown == target)
        // Stores the raw, unclamped value; only the target and the drawn fraction are clamped.
        progressTarget = p
        if (!animate) {
            animator.cancel()
            shown = target
        } else if (!same) {
            animator.cancel()
            // Animates from the current drawn fraction, so an interrupted glide carries on from
            // where it stopped instead of jumping.
            animator.setFloatValues(shown, target)
            animator.start()
        }
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Cancelling on detach stops the animator's updates from invalidating a view that is no
        // longer shown.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0f) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // The stroke is 8% of the square's side, and the radius keeps the stroke inside the
        // square: a 200 px square gives a 16 px stroke and a 92 px radius.
        val stroke = size * 0.08f
        val r = (size - stroke) / 2f
        track.strokeWidth = stroke
        canvas.drawCircle(cx, cy, r, track)
        if (shown > 0f) {
            arc.strokeWidth = stroke
            arc.color = ringColor
            oval.set(cx - r, cy - r, cx + r, cy + r)
            // A start of -90 degrees begins the sweep at 12 o'clock, and a positive sweep runs
            // clockwise.
            canvas.drawArc(oval, -90f, 360f * shown.coerceIn(0f, 1f), false, arc)
        }

        // The diameter of the free area inside the ring, used to size both texts.
        val inner = 2f * (r - stroke)
        valuePaint.typeface = I18n.numberTypeface()
        valuePaint.textSize = inner * 0.36f
        val fit = valuePaint.measureText(valueText)
        // Shrinks the value text so it spans at most 80% of the inner diameter.
        if (fit > inner * 0.8f) valuePaint.textSize *= inner * 0.8f / fit
        captionPaint.typeface = I18n.typeface(false)
        captionPaint.textSize = inner * 0.12f
        val hasCaption = captionText.isNotEmpty()
        // Places the value's baseline so the text sits near the centre, raised by part of the
        // caption size when a caption is drawn beneath it.
        val valueBase = cy + valuePaint.textSize * 0.36f - if (hasCaption) captionPaint.textSize * 0.6f else 0f
        canvas.drawText(valueText, cx, valueBase, valuePaint)
        if (hasCaption) canvas.drawText(captionText, cx, valueBase + captionPaint.textSize * 1.5f, captionPaint)
    }
}
