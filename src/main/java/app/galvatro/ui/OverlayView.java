/*
 * A view that turns a PoseFrame of normalised landmarks into a scaled avatar drawing. The
 * configuration setters and update() only store values and call invalidate(). update() copies the
 * pose, signal and phase out of an EngineState, and clear() resets them, so the next draw paints
 * nothing but the optional background. onDraw first maps each present landmark into view pixels,
 * filling the shared xs, ys and has arrays, then derives from those points one size unit that
 * scales all strokes. Limbs, torso, head and gauge are then painted back to front, and the small
 * helpers read the arrays filled in that pass.
 */
package app.galvatro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.galvatro.analysis.EngineState;
import app.galvatro.analysis.ExerciseType;
import app.galvatro.analysis.Phase;
import app.galvatro.pose.Joint;
import app.galvatro.pose.Landmark;
import app.galvatro.pose.PoseFrame;

import static app.galvatro.pose.Joint.*;

/**
 * Draws the latest pose as a filled avatar figure: a round head, a filled shoulders-to-hips torso
 * and thick round-capped limbs, all sized from the figure's shoulder width or height so it reads at
 * any scale; the arms carry a thin dark outline so they stay visible over the torso. The pose
 * image keeps its aspect ratio and is fitted inside the view or made to cover it; optionally the
 * figure is centred, mirrored, painted over a dark background, and accompanied by a vertical gauge
 * of the signal with a tick at the exercise's enter threshold. The body is light slate, tinted
 * green while a rep is under way.
 */
public class OverlayView extends View {
    private static final int BODY = 0xFFB6CFDD;
    private static final int BODY_ACTIVE = 0xFF86E3A8;
    private static final Joint[] JOINTS = Joint.values();
    /**
     * Leg segments come first and arm segments start at FIRST_ARM; each arm is an upper/lower pair
     * so the arm loop in onDraw can step by two.
     */
    private static final Joint[][] LIMBS = {
        {LEFT_HIP, LEFT_KNEE}, {RIGHT_HIP, RIGHT_KNEE},
        {LEFT_KNEE, LEFT_ANKLE}, {RIGHT_KNEE, RIGHT_ANKLE},
        {LEFT_ANKLE, LEFT_HEEL}, {RIGHT_ANKLE, RIGHT_HEEL},
        {LEFT_HEEL, LEFT_TOE}, {RIGHT_HEEL, RIGHT_TOE},
        {LEFT_SHOULDER, LEFT_ELBOW}, {LEFT_ELBOW, LEFT_WRIST},
        {RIGHT_SHOULDER, RIGHT_ELBOW}, {RIGHT_ELBOW, RIGHT_WRIST},
    };
    /**
     * Index in LIMBS of the first arm segment: segments before it are drawn under the torso,
     * segments from it on are drawn over the torso.
     */
    private static final int FIRST_ARM = 8;
    /**
     * Stroke width of each LIMBS entry as a fraction of the size unit, in the same order as LIMBS.
     */
    private static final float[] LIMB_WIDTH = {0.36f, 0.36f, 0.28f, 0.28f, 0.17f, 0.17f,
        0.17f, 0.17f, 0.26f, 0.21f, 0.26f, 0.21f};

    private RenderMode mode = RenderMode.AVATAR;
    private boolean opaque;
    private boolean fill;
    private boolean autoFrame;
    private boolean showGauge = true;
    private boolean mirror;
    private ExerciseType exercise = ExerciseType.SQUAT;
    private PoseFrame pose;
    private float signal;
    private Phase phase = Phase.READY;

    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Per-joint view coordinates indexed by Joint ordinal, reused on each draw; an entry holds a
     * value for the current pass only where has[] is true.
     */
    private final float[] xs = new float[JOINTS.length];
    private final float[] ys = new float[JOINTS.length];
    private final boolean[] has = new boolean[JOINTS.length];
    private final Path torso = new Path();
    private final Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gauge = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        body.setStrokeCap(Paint.Cap.ROUND);
        body.setStrokeJoin(Paint.Join.ROUND);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeCap(Paint.Cap.ROUND);
        // The outline uses the background colour, which gives the arms a dark rim where they cross
        // the torso.
        outline.setColor(Palette.BG);
        gauge.setStrokeCap(Paint.Cap.ROUND);
    }

    public RenderMode getMode() { return mode; }

    public void setMode(RenderMode mode) { this.mode = mode; invalidate(); }

    public void setOpaque(boolean opaque) { this.opaque = opaque; invalidate(); }

    public void setFill(boolean fill) { this.fill = fill; invalidate(); }

    public void setAutoFrame(boolean autoFrame) { this.autoFrame = autoFrame; invalidate(); }

    public void setShowGauge(boolean showGauge) { this.showGauge = showGauge; invalidate(); }

    public void setMirror(boolean mirror) { this.mirror = mirror; invalidate(); }

    public void setExercise(ExerciseType exercise) { this.exercise = exercise; invalidate(); }

    public void update(EngineState state) {
        pose = state.getPose();
        signal = state.getSignal();
        phase = state.getPhase();
        invalidate();
    }

    public void clear() {
        pose = null;
        signal = 0f;
        phase = Phase.READY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (opaque) canvas.drawColor(Palette.BG);
        PoseFrame p = pose;
        int w = getWidth(), h = getHeight();
        // Without a pose, or before layout, nothing more is drawn; the opaque background has
        // already been painted by this point.
        if (p == null || w == 0 || h == 0) return;
        // Image sizes are floored at 1 so the scale never divides by zero.
        float iw = Math.max(1, p.getImageWidth()), ih = Math.max(1, p.getImageHeight());
        // With fill the image covers the view (larger ratio, edges cropped); otherwise it fits
        // inside (smaller ratio). A 480x640 image in a 1080x1080 view gives s = 1.6875 to fit or
        // 2.25 to fill.
        float s = fill ? Math.max(w / iw, h / ih) : Math.min(w / iw, h / ih);
        // These offsets centre the scaled image; they are negative where filling crops it.
        float ox = (w - iw * s) / 2f, oy = (h - ih * s) / 2f;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < JOINTS.length; i++) {
            Landmark l = p.getLandmarks().get(JOINTS[i]);
            has[i] = l != null;
            if (l == null) continue;
            // Mirroring flips x inside the image before scaling, so the figure turns about the
            // image's centre line.
            xs[i] = ox + (mirror ? 1f - l.getX() : l.getX()) * iw * s;
            ys[i] = oy + l.getY() * ih * s;
            minX = Math.min(minX, xs[i]); maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]); maxY = Math.max(maxY, ys[i]);
        }
        // No landmark was present, so the bounds still hold their starting values.
        if (minX > maxX) return;
        float shoulders = has(LEFT_SHOULDER) && has(RIGHT_SHOULDER) ? (float) Math.hypot(
            x(LEFT_SHOULDER) - x(RIGHT_SHOULDER), y(LEFT_SHOULDER) - y(RIGHT_SHOULDER)) : 0f;
        // The size unit is the shoulder width or 22% of the figure's height, whichever is larger,
        // so a side-on pose with its shoulders close together still gets thick limbs.
        float unit = Math.max(shoulders, (maxY - minY) * 0.22f);
        // A figure collapsed to a point falls back to 5% of the view's smaller side.
        if (unit < 1f) unit = Math.min(w, h) * 0.05f;
        float headR = unit * 0.4f;
        // The bounds are widened to include the top of the head circle, so auto-framing centres
        // the whole figure.
        if (has(HEAD)) minY = Math.min(minY, y(HEAD) - headR);

        canvas.save();
        // Moves the centre of the figure's bounding box to the centre of the view.
        if (autoFrame) canvas.translate(w / 2f - (minX + maxX) / 2f, h / 2f - (minY + maxY) / 2f);
        boolean moving = phase == Phase.ACTIVE || phase == Phase.RETURN;
        body.setColor(moving ? BODY_ACTIVE : BODY);
        body.setStyle(Paint.Style.STROKE);
        // Legs are drawn before the torso so the torso covers their tops at the hips.
        for (int i = 0; i < FIRST_ARM; i++) segment(canvas, i, unit, body, 0f);
        drawTorso(canvas, unit);
        // Both outlined segments of an arm are drawn before its body strokes, so the outline shows
        // only as a rim and the elbow stays seamless.
        for (int i = FIRST_ARM; i < LIMBS.length; i += 2) {
            segment(canvas, i, unit, outline, unit * 0.12f);
            segment(canvas, i + 1, unit, outline, unit * 0.12f);
            segment(canvas, i, unit, body, 0f);
            segment(canvas, i + 1, unit, body, 0f);
        }
        if (has(HEAD)) {
            if (has(LEFT_SHOULDER) && has(RIGHT_SHOULDER)) {
                body.setStrokeWidth(unit * 0.2f);
                canvas.drawLine(x(HEAD), y(HEAD), (x(LEFT_SHOULDER) + x(RIGHT_SHOULDER)) / 2f,
                    (y(LEFT_SHOULDER) + y(RIGHT_SHOULDER)) / 2f, body);
            }
            body.setStyle(Paint.Style.FILL);
            canvas.drawCircle(x(HEAD), y(HEAD), headR, body);
        }
        // The gauge is drawn after restore so that auto-framing does not move it.
        canvas.restore();
        if (showGauge) drawGauge(canvas, w, h);
    }

    private void drawTorso(Canvas canvas, float unit) {
        // The torso needs all four corners; if any corner is missing it is skipped while the limbs
        // still draw.
        if (!has(LEFT_SHOULDER) || !has(RIGHT_SHOULDER) || !has(RIGHT_HIP) || !has(LEFT_HIP)) return;
        torso.rewind();
        torso.moveTo(x(LEFT_SHOULDER), y(LEFT_SHOULDER));
        torso.lineTo(x(RIGHT_SHOULDER), y(RIGHT_SHOULDER));
        torso.lineTo(x(RIGHT_HIP), y(RIGHT_HIP));
        torso.lineTo(x(LEFT_HIP), y(LEFT_HIP));
        torso.close();
        // A fill plus a thick stroke with the round joins set in the constructor widens the
        // quadrilateral and rounds its corners.
        body.setStyle(Paint.Style.FILL_AND_STROKE);
        body.setStrokeWidth(unit * 0.45f);
        canvas.drawPath(torso, body);
        // Puts back the stroke style that segment() and the neck line rely on.
        body.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws LIMBS[i] with the given paint, widened by extra; nothing is drawn unless both ends are
     * present.
     */
    private void segment(Canvas canvas, int i, float unit, Paint paint, float extra) {
        Joint a = LIMBS[i][0], b = LIMBS[i][1];
        if (!has(a) || !has(b)) return;
        paint.setStrokeWidth(unit * LIMB_WIDTH[i] + extra);
        canvas.drawLine(x(a), y(a), x(b), y(b), paint);
    }

    private void drawGauge(Canvas canvas, int w, int h) {
        // The gauge is a vertical bar 8 dp wide and 40% of the view's height, centred vertically
        // and placed 24 dp in from the right edge.
        float gw = 8f * density, gh = h * 0.4f;
        float gx = w - 24f * density, top = (h - gh) / 2f, bottom = top + gh;
        float v = Math.max(0f, Math.min(1f, signal));
        gauge.setStrokeWidth(gw);
        gauge.setColor(Palette.SURFACE_2);
        canvas.drawLine(gx, top, gx, bottom, gauge);
        // The fill turns green once the signal reaches the exercise's enter level, for example 0.6
        // for a squat.
        gauge.setColor(v >= exercise.getEnter() ? Palette.GREEN : Palette.CYAN);
        // A zero signal draws no fill, since a round-capped line of zero length would still show
        // as a dot.
        if (v > 0f) canvas.drawLine(gx, bottom, gx, bottom - gh * v, gauge);
        // The tick marks the enter level on the same scale; at 0.6 it sits 60% of the way up and
        // reaches one gauge width to each side.
        float ty = bottom - gh * exercise.getEnter();
        gauge.setStrokeWidth(2f * density);
        gauge.setColor(Palette.TEXT);
        canvas.drawLine(gx - gw, ty, gx + gw, ty, gauge);
    }

    /**
     * The answer holds only after onDraw's landmark pass for the current pose.
     */
    private boolean has(Joint j) { return has[j.ordinal()]; }

    private float x(Joint j) { return xs[j.ordinal()]; }

    private float y(Joint j) { return ys[j.ordinal()]; }
}
