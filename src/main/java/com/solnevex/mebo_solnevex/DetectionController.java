/*
 * Singleton that turns one detection into a pending confirmation for a UI label. checkMatch scores
 * the detection's crop and descriptor against the label's stored negative examples. Unless the
 * score lands close to one of them, it keeps a copy, shows the crop in the activity's feedback
 * preview and sets matched. commitMatch then stores that copy as a new example through
 * RecognitionMatcher and force-resets. Otherwise a timer task calls reset(false) 5 s later.
 * setActivity must be called before any match or reset reaches the UI.
 */
package com.solnevex.mebo_solnevex;

import android.graphics.Bitmap;

import com.solnevex.mebo_solnevex.detection.Recognitions;
import com.solnevex.mebo_solnevex.grab.Behavior;
import com.solnevex.mebo_solnevex.grab.ExampleStore;
import com.solnevex.mebo_solnevex.util.BitmapUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DetectionController {

    private static final DetectionController instance= new DetectionController();

    private RecognitionMatcher recognizer;

    private FullscreenActivity activity;

    /**
     * True from an accepted match until a reset; while it is true, checkMatch ignores every new
     * detection.
     */
    public boolean matched = false;
    private String lastLabel = "";
    /**
     * Set by each checkMatch that passes the cooldown, even when it ends without a match.
     */
    private long lastMatchTime = 0;
    /**
     * Start of the 3 s cooldown that checkMatch waits out before it looks at detections again.
     */
    private long lastResetTime = 0;
    /**
     * Copy of the accepted detection, read by commitMatch; null after each reset.
     */
    private Recognitions.Recognition lastResult;
    /** One timer thread runs every scheduled reset. */
    private final Timer timer = new Timer();

    private DetectionController(){
        recognizer = RecognitionMatcher.getInstance();
    }

    public static DetectionController getInstance() {
        return instance;
    }

    public void setActivity(FullscreenActivity a) {
        this.activity =a;
    }

    /**
     * Needs setActivity first, because it hides the preview on the UI thread; it is also called
     * from a timer thread, so it and commitMatch hold the lock. An unforced reset happens only 3 s
     * after the match.
     */
    public synchronized void reset(boolean force)
    {
        if(matched && (force||(System.currentTimeMillis()-lastMatchTime)>3000)){
            lastResetTime = System.currentTimeMillis();
            matched = false;
            lastLabel = "";
            lastResult=null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.hideFeedbackPreview();
                }
            });
        }
    }

    public void checkMatch(Recognitions.Recognition result, String labelUI) {
        if(!matched) {

            // Cooldown: a detection within 3 s of the last reset is dropped without scheduling
            // anything.
            if((System.currentTimeMillis()- lastResetTime)>3000) {
                lastMatchTime = System.currentTimeMillis();

                Bitmap bitmap = result.getCrop();

                if (bitmap != null) {

                    Behavior store = ExampleStore.getInstance();

                    List<byte[]> negativeImages = store.getImages(labelUI, false);
                    List<float[]> negativeSamples = store.getPoints(labelUI, false);
                    List<String> negLabelBuffer = store.getLabels(labelUI, false);
                    List<Float> negScoreBuffer = store.getScores(labelUI, false);

                    // Minimums start at 1000 so the first negative replaces them. With no
                    // negatives every term is 0, the score is 0, and the match is accepted.
                    float posValue = 1000;
                    float minColorRatio = 1000;
                    float posLabelAverage = 0;
                    float posPixelSum = 0;

                    if (negativeImages.isEmpty()) {
                        posValue = 0;
                        minColorRatio = 0;
                    }

                    float[] colorSamples = RecognitionMatcher.sampleColors(result.getCrop());

                    for (int k = 0; k < negativeImages.size(); k++) {

                        float[] bitmapData = negativeSamples.get(k);

                        // Without a descriptor a negative adds nothing, so posValue and
                        // minColorRatio can stay at 1000.
                        if (result.getRawData() != null) {
                            float pixelSum = RecognitionMatcher.pixelDistance(negativeImages.get(k), result.getRawData());
                            posValue = Math.min(posValue, pixelSum);
                            posPixelSum += pixelSum;

                            float colorRatio = 0;
                            float labelAgreement = 0;

                            // Compares only the first three values, the red, green and blue of the
                            // crop's top-left 2x2 sample, unscaled 0..255.
                            for (int l = 0; l < 3; l++) {
                                colorRatio += Math.abs(bitmapData[l] - colorSamples[l]);
                            }

                            minColorRatio = Math.min(minColorRatio, colorRatio);


                            // A matching detector label adds both confidences, e.g. 0.6 + 0.7 =
                            // 1.3, which is then subtracted after weighting by parameters[3].
                            if (result.getTitle().equals(negLabelBuffer.get(k))) {
                                labelAgreement = result.getConfidence() + negScoreBuffer.get(k);
                            }

                            posLabelAverage += labelAgreement;
                        }
                    }

                    // Weights 0 to 2 multiply the nearest pixel distance, the summed pixel
                    // distance and the nearest color gap; weight 3 multiplies the label agreement,
                    // which is subtracted.
                    float[] parameters = ExampleStore.getInstance().getParams(labelUI);
                    posValue = parameters[0] * posValue;
                    posValue += parameters[1] * posPixelSum;
                    posValue += parameters[2] * minColorRatio;
                    posValue -= parameters[3] * posLabelAverage;


                    // A nonzero score below 3.2 means the crop is near a stored negative, so
                    // nothing is shown; exactly 0 is the no-negatives case and passes.
                    if (posValue < 3.2 && posValue != 0) {
                        // Close to a stored false positive: nothing to confirm.
                    } else {
                        this.lastLabel = labelUI;
                        lastResult = new Recognitions.Recognition(result);


                        Bitmap objBitmap = BitmapUtils.scaleBitmap(bitmap, activity.feedbackPreview.getHeight(), activity.feedbackPreview.getWidth());
                        activity.showFeedbackPreview(objBitmap);

                        matched = true;
                    }
                }

                // Scheduled on every check that passes the cooldown, matched or not; reset(false)
                // changes nothing unless matched is set.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        reset(false);
                    }
                }, 5000);

            }

        }
    }

    /**
     * bin is passed as addExample's positive flag. The example is stored only when matched and the
     * copy has a descriptor; the forced reset runs either way but acts only when matched.
     */
    public synchronized void commitMatch(boolean bin)
    {
        if(matched && lastResult.getRawData()!=null)
        {
            recognizer.addExample(lastResult.getCrop(), lastResult.getRawData(), lastResult.getTitle(), lastResult.getConfidence(), lastLabel, bin);
        }

        reset(true);
    }

}
