// Stand-in for the third-party arc seek bar widget triggertrap.seekarc.SeekArc, written from how
// DeviceDashboardFragment uses it: a 270 degree arc, open at the bottom, whose progress runs
// clockwise from the lower left; a thumb drawable marks the progress end and the user drags it.
package triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, float progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float strokeWidth;
    private float progress;
    private int max = 100;
    private int gradientStart;
    private int gradientEnd;
    private Drawable thumb;
    private OnSeekArcChangeListener listener;

    /**
     * Unlike the published SeekArc widget, which reads its start angle, sweep, rotation, arc
     * widths and colours from the view's XML attributes, this stub passes the attributes only to
     * View and reads none of them itself. The arc is always 270 degrees starting at 135, and the
     * stroke is 8 dp.
     */
    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = 8 * context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        updateProgress(progress, false);
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        invalidate();
    }

    /** Colours at the start and at the end of the progress arc; 0 and 0 leave it invisible. */
    public void setProgressGradient(int startColor, int endColor) {
        gradientStart = startColor;
        gradientEnd = endColor;
        invalidate();
    }

    public void setDashedStroke() {
        DashPathEffect dashes = new DashPathEffect(new float[] { strokeWidth / 2, strokeWidth }, 0);
        arcPaint.setPathEffect(dashes);
        progressPaint.setPathEffect(dashes);
        invalidate();
    }

    public void setSolidStroke() {
        arcPaint.setPathEffect(null);
        progressPaint.setPathEffect(null);
        invalidate();
    }

    private void updateProgress(float value, boolean fromUser) {
        progress = Math.max(0, Math.min(value, max));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float progressSweep() {
        return max > 0 ? SWEEP_ANGLE * progress / max : 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = strokeWidth + (thumb != null ? thumb.getIntrinsicWidth() / 2f : 0);
        float radius = Math.min(w, h) / 2f - inset;
        arcRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);

        // The gradient runs round the circle from the arc's start, so it is rotated there.
        SweepGradient gradient = new SweepGradient(arcRect.centerX(), arcRect.centerY(),
                new int[] { gradientStart, gradientEnd }, new float[] { 0, SWEEP_ANGLE / 360 });
        Matrix rotation = new Matrix();
        rotation.setRotate(START_ANGLE, arcRect.centerX(), arcRect.centerY());
        gradient.setLocalMatrix(rotation);
        progressPaint.setShader(gradient);
        canvas.drawArc(arcRect, START_ANGLE, progressSweep(), false, progressPaint);

        if (thumb != null) {
            double angle = Math.toRadians(START_ANGLE + progressSweep());
            int x = Math.round(arcRect.centerX() + (float) (arcRect.width() / 2 * Math.cos(angle)));
            int y = Math.round(arcRect.centerY() + (float) (arcRect.height() / 2 * Math.sin(angle)));
            int halfW = thumb.getIntrinsicWidth() / 2;
            int halfH = thumb.getIntrinsicHeight() / 2;
            thumb.setBounds(x - halfW, y - halfH, x + halfW, y + halfH);
            thumb.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Turns a touch point into whole steps of progress along the arc; touches in the bottom gap
     * are ignored.
     */
    private void updateFromTouch(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - arcRect.centerY(), x - arcRect.centerX()));
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart <= SWEEP_ANGLE) {
            updateProgress(Math.round(max * fromStart / SWEEP_ANGLE), true);
        }
    }
}
