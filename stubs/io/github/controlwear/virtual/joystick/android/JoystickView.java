/*
 * Stand-in for the JoystickView library (io.github.controlwear:virtual-joystick-android), which no
 * package registry serves to this build. Written from its one caller,
 * FullscreenActivity.createJoystickListener: a view that reports the knob's angle and strength.
 */
package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round base with a knob that follows the finger. Every move reports the angle (0-359 degrees,
 * counter-clockwise from the right, so up is 90) and the strength (0-100, the knob's distance from
 * the centre as a share of the base radius). Releasing recentres the knob and reports (0, 0).
 */
public class JoystickView extends View {

    /**
     * Receives the knob's position on every touch move and (0, 0) on release.
     */
    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener listener;
    // knob offset from the centre in pixels
    private float knobX;
    private float knobY;

    public JoystickView(Context context) {
        this(context, null);
    }

    public JoystickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Colours are fixed here and the attribute set is only passed on to View, whereas the
     * library's view reads its own JV_ attributes for colours and sizes.
     */
    public JoystickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        basePaint.setColor(Color.argb(110, 255, 255, 255));
        knobPaint.setColor(Color.argb(220, 60, 140, 230));
    }

    /**
     * Here onMove fires only on touch events. The library's view also repeats the current angle
     * and strength on a timer, every 50 ms by default, while the knob is held.
     */
    public void setOnMoveListener(OnMoveListener listener) {
        this.listener = listener;
    }

    /** The base radius: the knob centre stops there, and strength 100 is reached there. */
    private float baseRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.75f;
    }

    private float knobRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.25f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                float distance = (float) Math.hypot(dx, dy);
                float radius = baseRadius();
                if (distance > radius && distance > 0) {
                    dx = dx * radius / distance;
                    dy = dy * radius / distance;
                    distance = radius;
                }
                knobX = dx;
                knobY = dy;
                // screen y grows downward, so it is negated to make up 90 degrees
                int angle = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
                angle = (angle + 360) % 360;
                int strength = radius > 0 ? Math.round(distance * 100 / radius) : 0;
                invalidate();
                if (listener != null) {
                    listener.onMove(angle, strength);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = 0;
                knobY = 0;
                invalidate();
                if (listener != null) {
                    listener.onMove(0, 0);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, baseRadius(), basePaint);
        canvas.drawCircle(cx + knobX, cy + knobY, knobRadius(), knobPaint);
    }
}
