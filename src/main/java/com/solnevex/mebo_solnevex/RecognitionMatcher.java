/*
 * Singleton that picks which detections match the examples stored in ExampleStore for a user
 * label. recognizeImage runs the quantized classifier over a batch of crops to get byte
 * descriptors. It scores each detection against the label's positive examples, by descriptor,
 * color, aspect ratio and detector label, and against its negatives. At most one detection is
 * marked: the best under the label's threshold after a penalty for moving or resizing relative to
 * recent picks, which are kept per label, up to three. addExample appends to the store's parallel
 * per-label lists and saves them through ResultSaver.
 */
package com.solnevex.mebo_solnevex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Size;
import android.util.TypedValue;

import com.solnevex.mebo_solnevex.detection.Classifier;
import com.solnevex.mebo_solnevex.detection.Recognitions;
import com.solnevex.mebo_solnevex.grab.ExampleStore;
import com.solnevex.mebo_solnevex.util.Logger;
import com.solnevex.mebo_solnevex.util.StrokedTextPaint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecognitionMatcher {
    private static final Logger logger = new Logger();
    /**
     * Quantized model on the CPU; recreateClassifier refuses only GPU with quantized, so this pair
     * is built.
     */
    private static final RecognitionMatcher instance = new RecognitionMatcher(Classifier.Model.QUANTIZED, Classifier.Device.CPU);

    private StrokedTextPaint textRenderer;

    private Integer cameraOrientation;

    private Classifier.Model modelType;
    private Classifier.Device device;

    private Classifier classifier;

    /**
     * Per label, the latest picks, newest last and trimmed to three by recognizeImage; they are
     * the reference positions for the next call.
     */
    private Map<String, List<Recognitions.Recognition>> recognitionHistory= new HashMap<>();

    /**
     * Context handed to ResultSaver whenever examples are saved; set through setActivity.
     */
    private Activity activity;

    /**
     * Builds the classifier with 4 threads and the given batch size; the preview size is only
     * logged. If creation fails the classifier stays null, recognizeImage returns null and the
     * bitmap-based addExample does nothing.
     */
    public void initialize(final Size previewSize, Activity activity, int batchSize) {

        final float textSizePx =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
        textRenderer = new StrokedTextPaint(textSizePx);
        textRenderer.setTypeface(Typeface.MONOSPACE);

        recreateClassifier(modelType, device, 4, batchSize, activity);

        if (classifier == null) {
            logger.error("No classifier on preview!");
            return;
        }

        int previewWidth = previewSize.getWidth();
        int previewHeight = previewSize.getHeight();

        cameraOrientation = 0;
        logger.info("Camera orientation relative to screen canvas: %d", cameraOrientation);

        logger.info("Initializing at size %dx%d", previewWidth, previewHeight);
    }

    /**
     * Closes any previous classifier first, so at most one is open; for GPU with a quantized model
     * it leaves the classifier null.
     */
    private void recreateClassifier(Classifier.Model model, Classifier.Device device, int numThreads, int batchSize, Activity activity) {

        if (classifier != null) {
            logger.debug("Closing classifier.");
            classifier.close();
            classifier = null;
        }
        if (device == Classifier.Device.GPU && model == Classifier.Model.QUANTIZED) {
            logger.debug("Not creating classifier: GPU doesn't support quantized models.");
            return;
        }
        try {
            logger.debug("Creating classifier (model=%s, device=%s, numThreads=%d)", model, device, numThreads);
            classifier = Classifier.create(activity, model, device, numThreads, batchSize);
        } catch (IOException e) {
            logger.error(e, "Failed to create classifier.");
        }
    }

    /**
     * Descriptor i is paired with results[i]; returns an array with 1 at the chosen index and 0
     * elsewhere, or null without a classifier. Each scored result also gets its descriptor, color
     * embedding and score set, and possibly a red index.
     */
    public int[] recognizeImage(List<Recognitions.Recognition> results, List<Bitmap> bitmapList, String name) {
        int[] posOut = null;
        if (classifier != null) {

            // One descriptor per input bitmap; only the [i][0][0] slice of each is used.
            byte[][][][] descriptions = classifier.recognizeImage(bitmapList);

            posOut= new int[descriptions.length];

            // The lists for one label are parallel by index: descriptor, color samples, detector
            // label, detector score and, for positives only, bounds.
            List<byte[]> bitmapBuffer = ExampleStore.getInstance().getImages(name, true);
            List<float[]> positiveSamples = ExampleStore.getInstance().getPoints(name, true);
            List<String> labelBuffer = ExampleStore.getInstance().getLabels(name, true);
            List<Float> scoreBuffer = ExampleStore.getInstance().getScores(name, true);
            List<RectF> boundingBox = ExampleStore.getInstance().getBounds(name);


            List<byte[]> negativeImages = ExampleStore.getInstance().getImages(name, false);
            List<float[]> negativeSamples = ExampleStore.getInstance().getPoints(name, false);
            List<String> negLabelBuffer = ExampleStore.getInstance().getLabels(name, false);
            List<Float> negScoreBuffer = ExampleStore.getInstance().getScores(name, false);


            // Only indices present in both the descriptors and the results are scored.
            for (int i = 0; i < descriptions.length && i< results.size(); i++) {

                float[] parameters= ExampleStore.getInstance().getParams(name);

                // Cloned so the result keeps its own copy of the descriptor.
                results.get(i).setRawData(descriptions[i][0][0].clone());

                float[] colorSamples = sampleColors(results.get(i).getCrop());
                results.get(i).setEmbedding(colorSamples);

                float posValue =0;

                // Width over height of the detection, compared below with each stored positive's
                // bounds.
                float aspectRatio =
                        results.get(i).getLocation().width()/results.get(i).getLocation().height();

                float posPixelSum = 0;
                float posColorRatio = 0;
                float posAspectRatio =0;
                float posAverage=0;

                // With no positives posValue stays 0; otherwise it starts at 1000 and ends as the
                // nearest positive's pixel distance.
                if(!bitmapBuffer.isEmpty()){
                    posValue =1000;
                }

                for (int k = 0; k < bitmapBuffer.size(); k++) {

                    float[] bitmapData = positiveSamples.get(k);

                    float colorRatio = 0;

                    float pixelSum = pixelDistance(bitmapBuffer.get(k), descriptions[i][0][0]);
                    posValue = Math.min(posValue, pixelSum);
                    posPixelSum += pixelSum;

                    colorRatio = colorDistance(bitmapData, colorSamples);
                    posColorRatio += colorRatio;

                    // Aspect-ratio gap; a stored 100x50 box (2.0) against a detection ratio of 1.5
                    // adds 0.5.
                    posAspectRatio+= Math.abs((boundingBox.get(k).width()/boundingBox.get(k).height()) - aspectRatio);

                    float averagePos=0;
                    // Agreement counts only when the detector labels match: the two confidences
                    // summed, e.g. 0.8 + 0.6 = 1.4.
                    if(results.get(i).getTitle().equals(labelBuffer.get(k)))
                    {averagePos = results.get(i).getConfidence() +scoreBuffer.get(k);

                    }
                    posAverage+=averagePos;
                }

                // The sums become means over the positives, while posValue stays a minimum.
                if(bitmapBuffer.size()>0) {
                    posPixelSum /= bitmapBuffer.size();
                    posColorRatio /= bitmapBuffer.size();
                    posAspectRatio /= bitmapBuffer.size();
                    posAverage /= bitmapBuffer.size();
                }

                // Ends as the lowest weighted score against any negative; it stays 1000 when there
                // are none.
                float falsePositiveValue = 1000;

                //FALSE POSITIVE
                for (int k = 0; k < negativeImages.size(); k++) {

                    float[] bitmapData = negativeSamples.get(k);

                    float  negative_k = 0;

                    float colorRatio=0;

                    float negAvgK=0;

                    float pixelSum = pixelDistance(negativeImages.get(k),descriptions[i][0][0]);

                    colorRatio = colorDistance(bitmapData, colorSamples);

                    if (results.get(i).getTitle().equals(negLabelBuffer.get(k))) {
                        negAvgK = results.get(i).getConfidence() + negScoreBuffer.get(k);
                    }

                    // Same weights as the positive score, without the summed-distance term.
                    negative_k+=pixelSum*parameters[0];
                    negative_k+= colorRatio*parameters[2];
                    negative_k-=negAvgK*parameters[3];

                    falsePositiveValue = Math.min(falsePositiveValue, negative_k);
                }

                // Lower is better. With every weight 1, a nearest distance of 0.2, a mean of 0.3,
                // a color gap of 0.1 and agreement of 1.4 give 0.2 + 0.3 + 0.1 - 1.4 = -0.8.
                float posValueS = posValue*parameters[0];
                posValueS += posPixelSum*parameters[1];
                posValueS += posColorRatio*parameters[2];
                posValueS -= posAverage*parameters[3];
                // Mean aspect-ratio gaps beyond 0.8 cost 5 per unit; a gap of 1.0 adds (1.0 - 0.8)
                // * 5 = 1.0.
                posValueS +=  Math.max(0, posAspectRatio-0.8f)*5;
                // Adds the store's own score for this result, weighted by parameters[5].
                posValueS +=  ExampleStore.getInstance().getScore(results.get(i), name)*parameters[5];


                results.get(i).setScore(posValueS);


                // Near a negative (nonzero weighted score below 2.5). The score 100 equals
                // bestScore's start, so with a non-negative history penalty it cannot be picked.
                if(falsePositiveValue <2.5 && falsePositiveValue != 0) {
                    results.get(i).setIndex(Color.RED);
                    results.get(i).setScore(100f);
                }
            }

            // Picks the lowest score plus history penalty among results under the label's
            // threshold; anything not under 100 in total is never picked.
            double bestScore = 100.f;
            int iMin = -1;

            for(int i =0;i<results.size();i++)
            {

                Recognitions.Recognition res = results.get(i);
                List<Recognitions.Recognition> history = recognitionHistory.get(name);

                float eDistF=0;
                float sizeF=0;

                if(history!=null)
                {
                    // Older entries weigh less: the n-th entry adds n to the divisor.
                    float weightSum=0;
                    int K=1;

                    for(Recognitions.Recognition f :history){
                        if(f!=null) {
                            weightSum+=K;

                            float pixelDistance = pixelDistance(res.getRawData(), f.getRawData());

                            float colorDistance = colorDistance(f.getEmbedding(), res.getEmbedding());

                            float confidenceK = 0;
                            if (res.getTitle().equals(f.getTitle())) {
                                confidenceK = res.getConfidence();
                                confidenceK += f.getConfidence();
                            }

                            // Center distance is summed as |dx| + |dy|; centers 10 px apart
                            // horizontally and 5 px vertically add 15.
                            eDistF += Math.abs(res.getBoundingBox().centerX() - f.getBoundingBox().centerX());
                            eDistF += Math.abs(res.getBoundingBox().centerY() - f.getBoundingBox().centerY());

                            sizeF += Math.abs(res.getBoundingBox().height() - f.getBoundingBox().height());
                        }
                        // K advances even past null entries, but only non-null entries add to
                        // weightSum.
                        K++;
                    }
                    // Three history entries give a divisor of 1 + 2 + 3 = 6, so a total center
                    // distance of 60 becomes 10.
                    if(weightSum>0){
                        eDistF/=weightSum;
                        sizeF/=weightSum;
                    }
                }

                // A height change counts five times as much as center movement, and both are
                // scaled by parameters[4]; with no history the penalty is 0.
                float historyPenalty = (sizeF*5 + eDistF)*ExampleStore.getInstance().getParams(name)[4];

                // Only a result whose own score is under the label's threshold competes; the
                // penalty is used only for ranking.
                if(results.get(i).getScore()<ExampleStore.getInstance().getThreshold(name)){

                    if(results.get(i).getScore()+historyPenalty<bestScore)
                    {
                        bestScore=results.get(i).getScore()+historyPenalty;
                        iMin = i;
                    }
                }

            }
            // The pick is copied into its label's history; with no pick the history is left
            // unchanged.
            if(iMin!=-1) {
                posOut[iMin] = 1;

                if (!recognitionHistory.containsKey(name)) {
                    recognitionHistory.put(name, new ArrayList<Recognitions.Recognition>());
                }
                recognitionHistory.get(name).add(new Recognitions.Recognition(results.get(iMin)));
            }




            // Drops from the front, so every label keeps only its newest three picks.
            for(String key : recognitionHistory.keySet()){
                while(recognitionHistory.get(key).size()>3)
                    recognitionHistory.get(key).remove(0);
            }

            return posOut;
        }
        else
            return null;
    }



    private RecognitionMatcher(Classifier.Model model, Classifier.Device deviceType){
        modelType= model;
        device = deviceType;
    }

    /**
     * Root-mean-square difference of two descriptors read as unsigned bytes scaled to 0..1.
     * Identical arrays give 0; a single-byte pair of 255 and 0 gives 1.0. The length comes from A,
     * and an empty A gives NaN.
     */
    public static float pixelDistance(byte[] A, byte[] B)
    {
        int x = A.length;
        float pixelSum=0;

        for(int i =0;i<x;i++){

            // The 0xFF mask reads each byte as 0..255 instead of signed -128..127.
            int a = 0xFF & A[i];
            int b = 0xFF & B[i];

            float aColor = (float)a/255;
            float bColor = (float)b/255;

            pixelSum+=Math.pow((aColor-bColor), 2);
        }

        pixelSum/= x;

        return (float)Math.sqrt(pixelSum);
    }

    /**
     * Sum over A's channels of absolute differences divided by 255, so 12 channels give 0..12; one
     * channel at 255 against 0 adds 1.
     */
    public static float colorDistance(float[] A, float[] B)
    {
        float v= 0;
        for(int k=0;k<A.length;k++)
        {
            v+=Math.abs(A[k]-B[k])/255;
        }
        return v;
    }


    /**
     * Scales without filtering to 2x2. Returns 12 values, 0..255 each: red, green and blue of
     * (0,0), (0,1), (1,0) and (1,1), in that order.
     */
    public static float[] sampleColors(Bitmap bitmap)
    {
        Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap,
                2, 2, false);
        int colorSamples[] = new int[4];

        colorSamples[0] = bitmapResize.getPixel(0,0);
        colorSamples[1] = bitmapResize.getPixel(0,1);
        colorSamples[2] = bitmapResize.getPixel(1, 0);
        colorSamples[3] = bitmapResize.getPixel(1,1);

        float[] descA = new float[12];

        for(int i =0;i<4;i++)
        {
            descA[i*3+0]    = Color.red(colorSamples[i]);
            descA[i*3+1]  = Color.green(colorSamples[i]);
            descA[i*3+2]   = Color.blue(colorSamples[i]);
        }

        return descA;
    }


    public static RecognitionMatcher getInstance(){
        return instance;
    }

    public void clearHistory()
    {
        recognitionHistory.clear();
    }

    public void setActivity(Activity a) {
        this.activity=a;
    }


    /**
     * Computes the descriptor itself, so it does nothing without a classifier.
     */
    public void addExample(final Bitmap bitmap,  String name, float score, RectF bounds, String label, boolean positive){
        if(classifier !=null) {
            List<Bitmap> bmps = new ArrayList<Bitmap>();
            // Ten references to the same bitmap fill the batch; only the first output is kept.
            for(int i =0;i<10;i++)
                bmps.add(bitmap);

            byte [] descriptors = classifier.recognizeImage(bmps)[0][0][0];
            float[] colors= sampleColors(bitmap);

            List<byte[]> bitmapBuffer = ExampleStore.getInstance().getImages(label,positive);
            bitmapBuffer.add(descriptors.clone());

            ExampleStore.getInstance().getPoints(label, positive).add(colors);
            ExampleStore.getInstance().getLabels(label, positive).add(name);
            ExampleStore.getInstance().getScores(label, positive).add(score);
            // Bounds are kept per label for the positives only, so they stay parallel to them.
            if (positive)
                ExampleStore.getInstance().getBounds(label).add(bounds);

            //update store
            ResultSaver.saveResults(this.activity, label, positive);
        }
    }

    /**
     * Takes a precomputed descriptor, so no classifier is needed. A positive's bounds are the
     * crop's size, which has the aspect ratio of its box.
     */
    public void addExample(final Bitmap bitmap,  byte[] descriptor, String name, float score, String label, boolean positive){

        float[] colors= sampleColors(bitmap);

        List<byte[]> bitmapBuffer = ExampleStore.getInstance().getImages(label, positive);
        // Cloned so later changes to the caller's array do not reach the store.
        bitmapBuffer.add(descriptor.clone());

        ExampleStore.getInstance().getPoints(label, positive).add(colors);
        ExampleStore.getInstance().getLabels(label, positive).add(name);
        ExampleStore.getInstance().getScores(label, positive).add(score);
        // A 120x60 crop stores bounds 0,0,120,60, whose 2.0 aspect ratio recognizeImage compares
        // with each detection.
        if (positive)
            ExampleStore.getInstance().getBounds(label).add(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));

        //update store
        ResultSaver.saveResults(this.activity, label, positive);

    }

    /**
     * Clears all history, then gives each label an empty list, so the next recognizeImage adds no
     * movement penalty for them.
     */
    public void resetLabels(String[] allLabels) {
        clearHistory();

        for (String label : allLabels) {
            recognitionHistory.put(label, new ArrayList<Recognitions.Recognition>());
        }
    }
}
