package app.galvatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws a workout's steps as a row of rounded segments with a gap between them and each step's
 * label centred under its segment. Steps before the current one are filled dim green, the current
 * one is filled by its progress in the active colour over the dark track, and later ones show only
 * the track; the current step's label is bright, the others dim.
 */
class StepBarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    internal var labelDp = 12f
        private set
    internal var barDp = 6f
        private set
    internal var activeColor = Palette.GREEN
        private set
    internal var labels: List<String> = emptyList()
        private set
    internal var index = 0
        private set
    internal var progress = 0f
        private set

    private val density = resources.displayMetrics.density
    private val segPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setLabelSizeDp(dp: Float) {
        labelDp = dp
        invalidate()
    }

    fun setBarHeightDp(dp: Float) {
        barDp = dp
        invalidate()
    }

    fun setActiveColor(c: Int) {
        activeColor = c
        invalidate()
    }

    fun set(labels: List<String>, index: Int, progress: Float) {
        this.labels = labels
        this.index = index
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val n = labels.size
        if (n == 0) return
        val barH = barDp * density
        val gap = GAP_DP * density
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val segW = (width - paddingLeft - paddingRight - gap * (n - 1)) / n
        if (segW <= 0f) return
        val r = barH / 2f
        labelPaint.typeface = I18n.typeface(false)
        labelPaint.textSize = labelDp * density
        val labelBase = top + barH + LABEL_GAP_DP * density - labelPaint.ascent()
        for (i in 0 until n) {
            val x0 = left + i * (segW + gap)
            val x1 = x0 + segW
            segPaint.color = if (i < index) DONE else Palette.SURFACE_2
            canvas.drawRoundRect(x0, top, x1, top + barH, r, r, segPaint)
            val p = progress.coerceIn(0f, 1f)
            if (i == index && p > 0f) {
                canvas.save()
                canvas.clipRect(x0, top, x0 + segW * p, top + barH)
                segPaint.color = activeColor
                canvas.drawRoundRect(x0, top, x1, top + barH, r, r, segPaint)
                canvas.restore()
            }
            labelPaint.color = if (i == index) Palette.TEXT else Palette.TEXT_DIM
            canvas.drawText(labels[i], (x0 + x1) / 2f, labelBase, labelPaint)
        }
    }

    private companion object {
        const val GAP_DP = 6f
        const val LABEL_GAP_DP = 6f
        val DONE = 0xFF166534.toInt()
    }
}
