/*
 * Handles a water bin target in two detection modes. detect maps each frame's detections to
 * normalised boxes; with placeEnabled it scores the boxes by position, motion and confidence and
 * keeps the best one, and with pickupEnabled it crops boxes and asks the matcher for the marked
 * target. Both indices go into a new Result. While autonomous mode is on, BinLoopThread calls
 * explore about every 100 ms, which drives a fixed pattern and wiggles when the view stops
 * changing. The two mode flags are static, so they are shared by every use of the class.
 */
package com.solnevex.mebo_solnevex.grab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solnevex.mebo_solnevex.FrameDetector;
import com.solnevex.mebo_solnevex.RecognitionMatcher;
import com.solnevex.mebo_solnevex.Robot;
import com.solnevex.mebo_solnevex.detection.Recognitions.Recognition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class WaterBinBehavior extends Behavior {

    private static Robot robot = Robot.getInstance();
    private static FrameDetector mapper = FrameDetector.getInstance();
    private static RecognitionMatcher classifier = RecognitionMatcher.getInstance();
    /**
     * Read by detect and by BinLoopThread; setActive and stop change only pickupEnabled.
     */
    public static boolean pickupEnabled = false;
    public static boolean placeEnabled = false;
    private static final WaterBinBehavior instance = new WaterBinBehavior();
    private String[] targetNames = {"Water Bin Target"};
    /**
     * Indices in the last published items list, -1 for none; each keeps its previous value while
     * its mode is off, and that value is published as it stands.
     */
    public int placeTarget = -1;
    public int pickupTarget = -1;
    /**
     * Box of the previous scored pick, used to favour a box that moved little between frames.
     */
    private RectF lastPlaceBounds = null;
    private Bitmap croppedBitmap = null;
    long lastStepTime = 0;
    int stepX = 15, stepY = 30;
    /**
     * All ten entries are {30, 30}, so every exploring step drives the same values.
     */
    int[][] patterns = new int[][]{
            {stepY, stepY}, {stepY, stepY}, {stepY, stepY}, {stepY, stepY}, {stepY, stepY}, {stepY, stepY}, {stepY, stepY}, {stepY, stepY}, {stepY, stepY}, {stepY, stepY},
    };
    int patternIndex = 0;
    @Override
    public void setActivity(Activity activity) {
        // Each call starts a new BinLoopThread, which ends when autonomous mode ends.
        new BinLoopThread(WaterBinBehavior.this).start();
    }

    @Override
    public List<Recognition> detect(Bitmap bitmap, Bitmap bitmap2, List<Recognition> objects, boolean show) {
        List<Recognition> detectorResults = new LinkedList<>();
        List<Recognition> resultsCopy = new ArrayList<>();
        List<Bitmap> patches = new ArrayList<>();
        ArrayList<Integer> indicesInResults = new ArrayList<>();
        // Mapping and crop selection follow FollowBehavior.detect, gated by pickupEnabled instead
        // of active; here the crop goes only to the copy sent to the matcher.
        for (int i = objects.size() - 1; i>=0; i--) {
            Recognition object = objects.get(i);
            RectF location = object.getLocation();
            if (object.getConfidence() > 0) {
                Matrix mapping = mapper.getCanvasToFrameMatrix();
                mapping.mapRect(location);
                RectF locationN = new RectF(location.left / bitmap.getWidth(), location.top / bitmap.getHeight(),
                        location.right / bitmap.getWidth(), location.bottom / bitmap.getHeight());
                object.setLocation(location);
                object.setBoundingBox(locationN);
                object.setIndex(Color.WHITE);
                detectorResults.add(object);
                if (pickupEnabled && (resultsCopy.size() < 10  && (!(locationN.width() < 0.1) || i<=10) )) {
                    if (show) object.setIndex(Color.RED);
                    croppedBitmap = Bitmap.createBitmap((int) (location.width() * 1.1f), (int) (location.height() * 1.1f), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(croppedBitmap);
                    Rect previewRect = new Rect();
                    Rect bitmapRect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
                    RectF expand = FrameDetector.expandRect(location, bitmap.getWidth(), bitmap.getHeight(), 0.05f);
                    expand.round(previewRect);
                    canvas.drawBitmap(bitmap2, previewRect, bitmapRect, null);
                    Recognition object2 = new Recognition(object.getId(), object.getTitle(), object.getConfidence(), object.getLocation());
                    object2.setBoundingBox(object.getBoundingBox());
                    object2.setCrop(croppedBitmap);
                    patches.add(croppedBitmap);
                    resultsCopy.add(object2);
                    indicesInResults.add(detectorResults.size() - 1);
                }
            }
        }
        mapper.results =  detectorResults;
        if (placeEnabled) {
            // Reference point (0.5, 0.6) in normalised frame coordinates. lowestScore holds the
            // best score so far, and its start of -10000 lets the first box that passes the filter
            // be taken.
            double[] center = new double[]{0.5, 0.6};
            int targetIdx = -1;
            double lowestScore = -10000;
            for (int i = 0; i < mapper.results.size(); i++) {
                RectF box = mapper.results.get(i).getBoundingBox();
                float boxArea = box.width() * box.height();
                // Only boxes inside x 0.2 to 0.8 and y 0.1 to 0.7, at most 0.2 wide, at most 0.4
                // in area and with confidence of at least 0.15 are scored.
                if (box.top < 0.1 || box.left < 0.2 || box.right > 0.8 || box.bottom > 0.7 || box.width() > 0.2 || boxArea > 0.4 || mapper.results.get(i).getConfidence() < 0.15f)
                    continue;
                for (int j = 0; j < mapper.results.size(); j++) {
                    if (mapper.results.get(j).getBoundingBox().width() < 0.3 && mapper.results.get(j).getBoundingBox().width() < 0.3) {
                        if (mapper.results.get(j).getBoundingBox().contains(box)) {
                            continue;
                        }
                    }
                }
                // Sum of each edge's distance from the reference point: a box from (0.45, 0.5) to
                // (0.55, 0.65) gives 0.05 + 0.1 + 0.05 + 0.05 = 0.25.
                double centerDist = (Math.abs(box.left - center[0]) + Math.abs(box.top - center[1])
                        + Math.abs(box.right - center[0]) + Math.abs(box.bottom - center[1]));
                double motionDist = 0;
                // On the first pick there is no earlier box, so motion adds nothing.
                if (lastPlaceBounds != null) {
                    motionDist = (Math.abs(lastPlaceBounds.bottom - box.bottom) + Math.abs(lastPlaceBounds.top - box.top)
                            + Math.abs(lastPlaceBounds.right - box.right) + Math.abs(lastPlaceBounds.left - box.left));
                }

                // prefer confident boxes near the expected spot that stay close to the previous pick
                double score = -centerDist - 2 * motionDist + mapper.results.get(i).getConfidence().floatValue() * 2;
                // With that box, a confidence of 0.8 and no earlier pick, the score is -0.25 + 1.6
                // = 1.35; because the comparison is strict, ties keep the earlier box.
                if (score > lowestScore) {
                    targetIdx = i;
                    lowestScore = score;
                }
            }

            if (targetIdx != -1) {
                mapper.results.get(targetIdx).setIndex(Color.GREEN);
                // Keeps the box object itself, and the next frame measures motion from it.
                lastPlaceBounds = mapper.results.get(targetIdx).getBoundingBox();
            }
            // Assigned even when no box passed the filter, so -1 is published in that case.
            pickupTarget = targetIdx;
        }
        if (pickupEnabled) {
            int[] predictions = classifier.recognizeImage(resultsCopy, patches, targetNames[0]);
            int targetIdx = -1;
            for (int i = 0; i < patches.size(); i++) {
                // The last crop predicted as 1 decides, and with no match placeTarget becomes -1.
                if (predictions[i] == 1) targetIdx = indicesInResults.get(i);
            }
            placeTarget = targetIdx;
            if (placeTarget != -1) {
                mapper.results.get(placeTarget).setIndex(Color.BLUE);
            }
        }
        // The Result is filled completely, with both indices, before it is assigned to result.
        Result newResult = new Result();
        newResult.items = mapper.results;
        newResult.targetIndices.put("Pickup Target", pickupTarget);
        newResult.targetIndices.put("Place Target", placeTarget);
        result = newResult;
        return detectorResults;
    }

    /**
     * Only targetNames[0], the name that is marked and classified, and "Place Target" get lists
     * here. Lookups under any other name return null.
     */
    private WaterBinBehavior() {
        wristUdPosition = 67;
        imageData.put(targetNames[0], new ArrayList<byte[]>());
        imageData.put("Place Target", new ArrayList<byte[]>());
        labels.put(targetNames[0], new ArrayList<String>());
        labels.put("Place Target", new ArrayList<String>());
        points.put(targetNames[0], new ArrayList<float[]>());
        points.put("Place Target", new ArrayList<float[]>());
        scores.put(targetNames[0], new ArrayList<Float>());
        scores.put("Place Target", new ArrayList<Float>());
        bounds.put(targetNames[0], new ArrayList<RectF>());
        bounds.put("Place Target", new ArrayList<RectF>());
        savedImageData.put(targetNames[0], new ArrayList<byte[]>());
        savedImageData.put("Place Target", new ArrayList<byte[]>());
        savedLabels.put(targetNames[0], new ArrayList<String>());
        savedLabels.put("Place Target", new ArrayList<String>());
        savedPoints.put(targetNames[0], new ArrayList<float[]>());
        savedPoints.put("Place Target", new ArrayList<float[]>());
        savedScores.put(targetNames[0], new ArrayList<Float>());
        savedScores.put("Place Target", new ArrayList<Float>());
    }

    public static WaterBinBehavior getInstance() {
        return instance;
    }

    @Override
    public float getScore(Recognition recognition, String name) {
        // Only a box whose centre y is above 0.7 scores: a centre y of 0.85 gives 0.15, and
        // anything at or below 0.7 gives 0.
        return Math.max(0, recognition.getBoundingBox().centerY() - 0.7f);
    }

    @Override
    public void setActive(Boolean active, String name) {
        // The name is ignored, and placeEnabled is left unchanged.
        pickupEnabled = active;
    }

    @Override
    public String[] getMarkingCategories() {
        return targetNames;
    }

    @Override
    public String[] getTargetNames() {
        return targetNames;
    }

    @Override
    public boolean isActive() {
        // True while either mode is on.
        return placeEnabled || pickupEnabled;
    }

    @Override
    public void update() {

    }

    @Override
    public void stop() {
        // Clears only pickupEnabled; placeEnabled keeps its value.
        pickupEnabled = false;
    }

    @Override
    public float[] getParams(String name) {
        // The same values for any name, just as getThreshold returns 2.55 for any name.
        return new float[]{10, 10, 0.1f, 0.5f, 2f, 4f};
    }

    @Override
    public float getThreshold(String name) {
        return 2.55f;
    }


    /**
     * Drives the next pattern entry and advances the index modulo 10. If the view has not changed
     * for over 2 s, it also turns back and forth twice, which blocks the caller for 8 s; an
     * interrupt during those sleeps propagates to BinLoopThread.
     */
    public void explore() throws InterruptedException {
        status = "Exploring";
        robot.drive(patterns[patternIndex]);
        patternIndex = (patternIndex+1) % patterns.length;

        // nothing has changed for a while: turn back and forth in a random direction
        if (System.currentTimeMillis() - FrameDetector.lastChangeTime > 2000) {
            // nextInt(2) is 0 or 1, so direction is -1 or 1; with 1 the drives are {-30, -15} and
            // then {15, 30}, and with -1 both are negated.
            int direction = new Random().nextInt(2) * 2 - 1;
            for (int i = 0; i<2; i++) {
                robot.drive(new int[]{-stepY * direction, -stepX * direction});
                Thread.sleep(2000);
                robot.drive(new int[]{stepX * direction, stepY * direction});
                Thread.sleep(2000);
            }
        }
    }
}
