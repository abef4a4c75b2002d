/*
 * Holds the most recent set of recognition boxes in frame coordinates and paints them onto a
 * canvas. trackResults replaces the whole list, while draw and getTrackedRects read it; every
 * method locks the same instance, so a draw never sees a half-replaced list. draw needs
 * setFrameConfiguration first: until width and height are non-zero it paints nothing. The
 * frame-to-canvas matrix is rebuilt on each draw from the canvas's current size, so a resized view
 * needs no extra call.
 */
package com.solnevex.mebo_solnevex.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.solnevex.mebo_solnevex.detection.Recognitions.Recognition;
import com.solnevex.mebo_solnevex.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the boxes of the last frame's recognitions, in frame coordinates, and draws them with
 * their title and confidence. Written from one thread and read from another, so access is
 * synchronized.
 */
public class BoxOverlay {

    /**
     * One box in frame coordinates. classIndex is the recognition's index, a colour; -1 (white)
     * means not offered for marking.
     */
    public static class TrackedRect {
        public RectF rect;
        /**
         * ORed with 0xFF000000 when drawn, so only its low 24 bits pick the colour; -1 has every
         * bit set and so draws white.
         */
        public int classIndex;
        public String label;
        /**
         * A fraction, shown multiplied by 100 and rounded; 0 when the recognition carried none.
         */
        public float confidence;
    }

    private static final float TEXT_SIZE_DIP = 18;

    /**
     * Guarded by this instance's lock and replaced as a whole by trackResults.
     */
    private final List<TrackedRect> trackedObjects = new ArrayList<>();

    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint textStrokePaint = new Paint();

    /**
     * Zero until setFrameConfiguration runs, which draw treats as nothing to show.
     */
    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;

    public BoxOverlay(final Context context) {
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);
        boxPaint.setStrokeJoin(Paint.Join.ROUND);
        boxPaint.setAntiAlias(true);

        final float textSizePx =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, context.getResources().getDisplayMetrics());
        textPaint.setTextSize(textSizePx);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        // A black outline keeps the label readable on any background.
        textStrokePaint.setTextSize(textSizePx);
        textStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // An eighth of the text size, so the outline grows with the font: a 36 px text gets a 4.5
        // px outline.
        textStrokePaint.setStrokeWidth(textSizePx / 8.0f);
        textStrokePaint.setColor(Color.BLACK);
        textStrokePaint.setAntiAlias(true);
    }

    /**
     * Size of the frames whose coordinates the recognitions carry, and their rotation relative to
     * the canvas drawn on.
     */
    public synchronized void setFrameConfiguration(final int width, final int height, final int sensorOrientation) {
        frameWidth = width;
        frameHeight = height;
        this.sensorOrientation = sensorOrientation;
    }

    /**
     * Replaces the tracked boxes with the given recognitions, whose locations are already mapped
     * into frame coordinates.
     */
    public synchronized void trackResults(final List<Recognition> results) {
        // Clearing first means an empty results list removes every box from the next draw.
        trackedObjects.clear();
        for (final Recognition result : results) {
            final TrackedRect tracked = new TrackedRect();
            tracked.rect = result.getLocation();
            tracked.classIndex = result.getIndex();
            tracked.label = result.getTitle();
            // getConfidence can be null, and unboxing null would throw; such a recognition shows
            // as 0%.
            tracked.confidence = result.getConfidence() != null ? result.getConfidence() : 0f;
            trackedObjects.add(tracked);
        }
    }

    /**
     * Draws every tracked box in its index colour, made opaque, with "title confidence%" at its top
     * left. Frame coordinates are scaled (and rotated) onto the canvas.
     */
    public synchronized void draw(final Canvas canvas) {
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        // Rebuilt on every call so a change in canvas size takes effect at the next draw.
        final Matrix frameToCanvas =
                BitmapUtils.createTransformMatrix(
                        frameWidth, frameHeight, canvas.getWidth(), canvas.getHeight(), sensorOrientation, false);
        for (final TrackedRect tracked : trackedObjects) {
            // Copied before mapping because mapRect changes its argument in place; mapping the
            // stored rect would overwrite its frame coordinates.
            final RectF box = new RectF(tracked.rect);
            frameToCanvas.mapRect(box);
            // For example, classIndex 0x00FF0000 becomes 0xFFFF0000, opaque red.
            boxPaint.setColor(tracked.classIndex | 0xFF000000);
            canvas.drawRect(box, boxPaint);

            // Locale.US keeps ASCII digits; title "cup" with confidence 0.873 gives "cup 87%".
            final String text = String.format(Locale.US, "%s %.0f%%", tracked.label, tracked.confidence * 100f);
            textPaint.setColor(tracked.classIndex | 0xFF000000);
            // Above the box when there is room, else just inside its top.
            final float baseline = box.top - boxPaint.getStrokeWidth() > textPaint.getTextSize()
                    ? box.top - boxPaint.getStrokeWidth()
                    : box.top + textPaint.getTextSize();
            // The outline is drawn first so the coloured fill lands on top of it.
            canvas.drawText(text, box.left, baseline, textStrokePaint);
            canvas.drawText(text, box.left, baseline, textPaint);
        }
    }

    /**
     * Copies of the tracked boxes, in frame coordinates.
     */
    public synchronized List<TrackedRect> getTrackedRects() {
        // Each rect is copied so callers can keep or change them without touching the list guarded
        // by this lock.
        final List<TrackedRect> copies = new ArrayList<>();
        for (final TrackedRect tracked : trackedObjects) {
            final TrackedRect copy = new TrackedRect();
            copy.rect = new RectF(tracked.rect);
            copy.classIndex = tracked.classIndex;
            copy.label = tracked.label;
            copy.confidence = tracked.confidence;
            copies.add(copy);
        }
        return copies;
    }
}
