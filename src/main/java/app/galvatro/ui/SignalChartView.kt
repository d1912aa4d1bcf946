/*
 * A view that charts recent signal samples and rep peaks against time. setData supplies the whole
 * picture at once: sample history, rep records, threshold and the current time. Each setter
 * requests a redraw. onDraw maps a fixed window ending at nowMs onto the plot width and 0..1 onto
 * its height through two local helpers. It then draws the baseline, the dashed threshold, the
 * sample path and the peak dots in that order, so the dots sit on top of the line.
 */
package app.galvatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.galvatro.analysis.RepRecord
import app.galvatro.analysis.Sample
import kotlin.math.max

/**
 * Draws the live signal over the last 10 seconds under a title at the top-left: time runs left to
 * right up to the latest time given, the signal from 0 at the bottom to 1 at the top. The samples
 * form a cyan line, a dashed line marks the rep threshold, and a dot marks each rep's peak that
 * falls in the window, green for a good rep and amber otherwise.
 */
class SignalChartView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    internal var titleText = ""
        private set
    internal var labelDp = 12f
        private set
    internal var samples: List<Sample> = emptyList()
        private set
    internal var reps: List<RepRecord> = emptyList()
        private set
    internal var threshold = 0f
        private set
    internal var nowMs = 0L
        private set

    private val density = resources.displayMetrics.density
    private val line = Path()
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Palette.TEXT }
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.SURFACE_2
        strokeWidth = max(1f, density)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.CYAN
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.TEXT_DIM
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        pathEffect = DashPathEffect(floatArrayOf(6f * density, 5f * density), 0f)
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTitle(s: String) {
        titleText = s
        invalidate()
    }

    fun setLabelSizeDp(dp: Float) {
        labelDp = dp
        invalidate()
    }

    fun setData(history: List<Sample>, reps: List<RepRecord>, threshold: Float, nowMs: Long) {
        samples = history
        this.reps = reps
        this.threshold = threshold
        this.nowMs = nowMs
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val textPx = labelDp * density
        titlePaint.typeface = I18n.typeface(true)
        titlePaint.textSize = textPx
        canvas.drawText(titleText, paddingLeft.toFloat(), paddingTop - titlePaint.ascent(), titlePaint)

        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        // The plot area begins two label heights below the top padding, under the title.
        val top = paddingTop + textPx * 2f
        val bottom = height - paddingBottom - 4f * density
        if (bottom <= top || right <= left) return
        // Start of the window: x() maps it to the left edge and nowMs to the right edge. With
        // nowMs = 25000, a sample at 20000 lands halfway across.
        val start = nowMs - WINDOW_MS
        fun x(t: Long) = left + (right - left) * (t - start) / WINDOW_MS.toFloat()
        // Values outside 0..1 are pinned to the plot's top or bottom edge instead of being drawn
        // outside it.
        fun y(v: Float) = bottom - (bottom - top) * v.coerceIn(0f, 1f)

        canvas.drawLine(left, bottom, right, bottom, basePaint)
        val ty = y(threshold)
        canvas.drawLine(left, ty, right, ty, dashPaint)

        // The path is reused between draws; rewind clears it for this pass.
        line.rewind()
        var first = true
        for (s in samples) {
            // Samples outside the window are skipped rather than clipped, and the first kept
            // sample starts the path.
            if (s.t < start || s.t > nowMs) continue
            if (first) line.moveTo(x(s.t), y(s.value)) else line.lineTo(x(s.t), y(s.value))
            first = false
        }
        // No path is drawn when no sample falls in the window.
        if (!first) canvas.drawPath(line, linePaint)

        for (rep in reps) {
            // Dots use each rep's peak time and value, so a rep whose peak has left the window
            // loses its dot.
            if (rep.peakMs < start || rep.peakMs > nowMs) continue
            dotPaint.color = if (rep.good) Palette.GREEN else Palette.AMBER
            canvas.drawCircle(x(rep.peakMs), y(rep.peak), 4.5f * density, dotPaint)
        }
    }

    private companion object {
        /**
         * Length of the visible time window; samples and rep peaks older than this are not drawn.
         */
        const val WINDOW_MS = 10_000L
    }
}
