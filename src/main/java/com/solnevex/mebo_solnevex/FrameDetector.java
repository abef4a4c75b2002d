/*
 * Singleton that runs the object detector on camera frames and draws its boxes. initialize loads
 * the model from assets and allocates a 320x320 input bitmap. It also builds the matrix from
 * preview coordinates into that bitmap, plus its inverse; it must run before processFrame.
 * processFrame copies each frame, scales it into the input bitmap, runs detection and passes the
 * results through ExampleStore.detect; the overlay then draws the tracked boxes onto the copy,
 * which is returned. onFrame samples the red channel on a 50-pixel grid and records the time of
 * the last large change in lastChangeTime.
 */
package com.solnevex.mebo_solnevex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Size;
import android.util.TypedValue;
import android.widget.Toast;

import com.solnevex.mebo_solnevex.detection.Classifier;
import com.solnevex.mebo_solnevex.detection.Recognitions;
import com.solnevex.mebo_solnevex.detection.TfDetector;
import com.solnevex.mebo_solnevex.overlay.BoxOverlay;
import com.solnevex.mebo_solnevex.grab.ExampleStore;
import com.solnevex.mebo_solnevex.util.BitmapUtils;
import com.solnevex.mebo_solnevex.util.Logger;
import com.solnevex.mebo_solnevex.util.StrokedTextPaint;

import java.io.IOException;
import java.util.List;

public class FrameDetector {
    private static final Logger logger = new Logger();

    /**
     * Float model on the CPU; the instance exists from class load, but the model is only loaded by
     * initialize.
     */
    private static final FrameDetector instance = new FrameDetector(Classifier.Model.FLOAT, Classifier.Device.CPU);

    /**
     * Maps preview-sized coordinates onto the 320x320 detector input; canvasToFrameMatrix is its
     * inverse.
     */
    private Matrix frameToCanvasMatrix;
    private Matrix canvasToFrameMatrix;

    private StrokedTextPaint textRenderer;
    private BoxOverlay overlay;

    private Integer orientation;

    /**
     * Set for the length of processFrame; a call that finds it set returns null instead of a
     * bitmap.
     */
    private boolean busy = false;

    protected int previewWidth = 0;
    protected int previewHeight = 0;

    private Bitmap outputBitmap = null;
    private Bitmap frameBitmap = null;
    /**
     * The previous frame given to onFrame, compared pixel by pixel with the next one.
     */
    private Bitmap lastFrame = null;

    private long frameCount = 0;

    private Recognitions detector;

    public List<Recognitions.Recognition> results;

    private Classifier.Model modelType;

    private Classifier.Device deviceType;

    /**
     * Time of the last frame whose sampled red difference exceeded 2000; static, so it can be read
     * without the instance.
     */
    public static long lastChangeTime =0;

    private FrameDetector(Classifier.Model model, Classifier.Device deviceType){
        modelType = model;
        this.deviceType = deviceType;
    }

    /**
     * Grows b by fraction a of its width on the left and right and of its height at the top and
     * bottom, clamped to 0..maxWidth and 0..maxHeight. For example, a 100-wide box at left 10 with
     * a = 0.2 gets eWidth 20 and a new left of max(0, -10) = 0.
     */
    public static RectF expandRect(RectF b, int maxWidth, int maxHeight, float a)
    {
        float eWidth = b.width()*a;
        float eHeight = b.height()*a;

        float left = Math.max(0,b.left-eWidth);
        float right = Math.min(maxWidth,b.right+eWidth);
        float top = Math.max(0,b.top-eHeight);
        float bottom = Math.min(maxHeight, b.bottom+eHeight);

        return new RectF(left,top, right, bottom);
    }

    public static float getMinConfidence() {
        return 0.05f;
    }

    public static FrameDetector getInstance(){
        return instance;
    }

    protected Bitmap processFrame(Bitmap frame, boolean marking) {
        // Drop the frame while the previous one is still being processed.
        if (busy) {
            return null;
        }
        this.busy = true;
        ++frameCount;

        // The frame itself is left untouched; this mutable ARGB_8888 copy receives the overlay and
        // is the bitmap returned.
        outputBitmap = frame.copy(Bitmap.Config.ARGB_8888, true);

        // Draws the copy into the reused 320x320 bitmap through frameToCanvasMatrix, so the
        // detector always gets a fixed-size input.
        final Canvas canvas = new Canvas(frameBitmap);
        canvas.drawBitmap(outputBitmap, frameToCanvasMatrix, null);
        List<Recognitions.Recognition> results = ((TfDetector) detector).recognizeImage(frameBitmap);

        // The original frame, the copy and the raw results go to ExampleStore.detect; the list it
        // returns is what gets tracked and drawn.
        results = ExampleStore.getInstance().detect(frame, outputBitmap, results, marking);

        // Tracking comes before drawing, so the boxes drawn on the copy are the results of this
        // frame.
        overlay.trackResults(results);
        final Canvas canvasTwo = new Canvas(outputBitmap);
        overlay.draw(canvasTwo);

        this.busy = false;
        return outputBitmap;
    }

    public Matrix getCanvasToFrameMatrix(){
        return canvasToFrameMatrix;
    }

    public void onFrame(Bitmap bitmap){
        if(lastFrame!=null){
            if(lastFrame!=null && bitmap!=null && lastFrame.getWidth()==bitmap.getWidth() && lastFrame.getHeight()==bitmap.getHeight()){
                long sum=0;
                // Samples every 50th column and row; a 640x480 frame gives 13 x 10 = 130 points.
                for(int i =0;i<lastFrame.getWidth();i+=50){
                    for(int j =0;j<lastFrame.getHeight();j+=50)
                    {
                        sum+=Math.abs(Color.red(lastFrame.getPixel(i,j))-Color.red(bitmap.getPixel(i,j)));
                    }
                }
                // Across 130 points, a sum of 2000 averages about 15 red levels per point.
                if(sum>2000)
                {
                    lastChangeTime = System.currentTimeMillis();
                }
            }
        }
        // Stored even when the sizes differed, so the next frame is compared with this one.
        lastFrame = Bitmap.createBitmap(bitmap);
    }

    public void initialize(final Size size, Activity activity) {

        // A 10 dp text size, converted to pixels for the screen's density.
        final float textSizePx =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
        textRenderer = new StrokedTextPaint(textSizePx);
        textRenderer.setTypeface(Typeface.MONOSPACE);

        overlay = new BoxOverlay(activity);

        // On failure the detector stays unset, and the user sees a short toast.
        try {
            detector =
                    TfDetector.create(
                            activity.getAssets(),
                            "detect.tflite",
                            "file:///android_asset/labelmap.txt",
                            modelType,
                            deviceType);
        } catch (final IOException e) {
            e.printStackTrace();
            logger.error(e, "Exception initializing classifier!");
            Toast toast =
                    Toast.makeText(
                            activity.getApplicationContext(), "GeneralDetector could not be initialized", Toast.LENGTH_SHORT);
            toast.show();
        }

        previewWidth = size.getWidth();
        previewHeight = size.getHeight();

        // Orientation is fixed at 0, so no rotation is passed to the transform.
        orientation = 0;
        logger.info("Camera orientation relative to screen canvas: %d", orientation);

        logger.info("Initializing at size %dx%d", previewWidth, previewHeight);
        outputBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        frameBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        // Maps the preview size onto the 320 x 320 input.
        frameToCanvasMatrix = BitmapUtils.createTransformMatrix(previewWidth, previewHeight, 320, 320,orientation,false);

        canvasToFrameMatrix = new Matrix();
        // Filled in place by invert and returned by getCanvasToFrameMatrix.
        frameToCanvasMatrix.invert(canvasToFrameMatrix);
        overlay.setFrameConfiguration(
                previewWidth,
                previewHeight,
                (this.orientation));
    }


    public BoxOverlay getTracker() {
        return this.overlay;
    }
}
