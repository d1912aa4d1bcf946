/*
 * A view that plots a list of rep records as a bar chart. Callers set the title, label size and
 * reps through the setters, and each setter stores its value and requests a redraw. setReps also
 * builds the rep-number labels once, so onDraw only indexes them. onDraw uses the label size for
 * both the title and the numbers, then lays the bars out in equal slots across the padded width
 * and skips some number labels when the slots are too narrow to hold them all.
 */
package app.galvatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.galvatro.analysis.RepRecord
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draws one bar per rep under a title at the top-left: each bar's height is the rep's peak (0..1)
 * of the plot height, green for a good rep and amber otherwise, with the rep number under it. With
 * no reps only the title and the baseline are drawn.
 */
class BarChartView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    internal var titleText = ""
        private set
    internal var labelDp = 12f
        private set
    internal var reps: List<RepRecord> = emptyList()
        private set

    private val density = resources.displayMetrics.density
    private var numbers: List<String> = emptyList()
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Palette.TEXT }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Palette.TEXT_DIM
        textAlign = Paint.Align.CENTER
    }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Palette.SURFACE_2 }

    fun setTitle(s: String) {
        titleText = s
        invalidate()
    }

    fun setLabelSizeDp(dp: Float) {
        labelDp = dp
        invalidate()
    }

    fun setReps(list: List<RepRecord>) {
        reps = list
        // Labels are 1-based and match reps by index, so onDraw can use numbers[i] for reps[i]
        // without building strings on each frame.
        numbers = List(list.size) { "${it + 1}" }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val textPx = labelDp * density
        titlePaint.typeface = I18n.typeface(true)
        titlePaint.textSize = textPx
        numberPaint.typeface = I18n.typeface(false)
        numberPaint.textSize = textPx * 0.85f
        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        canvas.drawText(titleText, left, paddingTop - titlePaint.ascent(), titlePaint)

        // The plot starts two label heights below the top padding, which leaves room for the title
        // line.
        val top = paddingTop + textPx * 2f
        // The baseline sits 1.6 number heights above the bottom padding so the rep numbers fit
        // beneath it.
        val base = height - paddingBottom - numberPaint.textSize * 1.6f
        basePaint.strokeWidth = max(1f, density)
        canvas.drawLine(left, base, right, base, basePaint)
        val n = reps.size
        // With no reps, or a view too short to have any plot area, only the title and baseline are
        // drawn.
        if (n == 0 || base <= top) return
        val slot = (right - left) / n
        // Bars take 62% of their slot, capped at 40 dp; for example, 300 px shared by 10 reps
        // gives 30 px slots and 18.6 px bars at density 1.
        val barW = min(slot * 0.62f, 40f * density)
        val radius = min(barW / 2f, 4f * density)
        // Only every n-th rep is numbered so labels don't overlap: n is the width a two-digit
        // label plus 4 dp needs, divided by the slot width and rounded up. A 20 px need with 8 px
        // slots gives ceil(2.5) = 3, so reps 3, 6, 9 and so on are numbered; wide slots give 1,
        // which numbers every rep.
        val every = max(1, ceil((numberPaint.measureText("00") + 4f * density) / slot).toInt())
        for (i in 0 until n) {
            val rep = reps[i]
            val cx = left + slot * (i + 0.5f)
            // The peak is clamped to 0..1, and a bar is never shorter than 2 dp, so a rep with
            // zero peak still shows.
            val barH = max(2f * density, (base - top) * rep.peak.coerceIn(0f, 1f))
            barPaint.color = if (rep.good) Palette.GREEN else Palette.AMBER
            canvas.drawRoundRect(cx - barW / 2f, base - barH, cx + barW / 2f, base, radius, radius, barPaint)
            if ((i + 1) % every == 0) {
                canvas.drawText(numbers[i], cx, base - numberPaint.ascent() + 4f * density, numberPaint)
            }
        }
    }
}
