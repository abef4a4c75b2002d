/*
 * Builds matrices that map an image into a destination size, either by fitting a bitmap into a box
 * or by optionally rotating and then scaling to fill or stretch.
 */
package com.solnevex.mebo_solnevex.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public class BitmapUtils {
    private static final Logger logger = new Logger();

    public static Bitmap scaleBitmap(Bitmap source, int height, int width) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        // The CENTER fit scales both axes by the same factor, so a 200x100 source in a 100x100
        // target becomes 100x50.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

    public static Matrix createTransformMatrix(
            final int imgWidth,
            final int imgHeight,
            final int dstWidth,
            final int dstHeight,
            final int rotationDegree,
            final boolean shouldScale) {

        final Matrix m = new Matrix();

        if (rotationDegree != 0) {
            if (rotationDegree % 90 != 0) {
                logger.warn("Rotation of %d %% 90 != 0", rotationDegree);
            }

            // Rotation is about the image centre. The image is moved so its centre is at the
            // origin, and the final translate puts it at the destination centre.
            m.postTranslate(-imgWidth / 2.0f, -imgHeight / 2.0f);
            m.postRotate(rotationDegree);
        }

        // Width and height swap places for rotations of 90 and 270 degrees.
        final boolean swap = ((Math.abs(rotationDegree) + 90) % 180) == 0;
        final int rotatedWidth = swap ? imgHeight : imgWidth;
        final int rotatedHeight = swap ? imgWidth : imgHeight;

        // Apply scaling if necessary.
        if (rotatedWidth != dstWidth || rotatedHeight != dstHeight) {
            final float scaleFactorX = dstWidth / (float) rotatedWidth;
            final float scaleFactorY = dstHeight / (float) rotatedHeight;

            if (shouldScale) {
                // Using the larger factor covers the whole destination and may crop. A 100x50
                // image into 200x200 uses max(2, 4) = 4.
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                m.postScale(scaleFactor, scaleFactor);
            } else {
                // Each axis is scaled separately, so the aspect ratio is not kept.
                m.postScale(scaleFactorX, scaleFactorY);
            }
        }

        if (rotationDegree != 0) {
            m.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return m;
    }

}
