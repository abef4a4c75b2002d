/*
 * Keeps a pair of paints with the same text size for outlined text: a white fill and a black
 * fill-and-stroke. setTypeface changes both at once so the glyphs of the two stay matched.
 */
package com.solnevex.mebo_solnevex.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class StrokedTextPaint {
    private final Paint fillPaint = new Paint();

    private final Paint strokePaint;

    public StrokedTextPaint(float textSize) {
        this.fillPaint.setTextSize(textSize);
        this.fillPaint.setColor(Color.WHITE);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setAntiAlias(false);
        this.fillPaint.setAlpha(255);
        this.strokePaint = new Paint();
        this.strokePaint.setTextSize(textSize);
        this.strokePaint.setColor(Color.BLACK);
        this.strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The outline grows with the text, so size 32 gives a stroke width of 4.
        this.strokePaint.setStrokeWidth(textSize / 8.0f);
        this.strokePaint.setAntiAlias(false);
        this.strokePaint.setAlpha(255);
    }

    public void setTypeface(Typeface typeface) {
        this.fillPaint.setTypeface(typeface);
        this.strokePaint.setTypeface(typeface);
    }
}
