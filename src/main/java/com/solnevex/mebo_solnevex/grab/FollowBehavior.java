/*
 * Follows one marked target with the robot. detect maps each frame's detections to normalised
 * boxes, crops some of them, asks the matcher which crop is the marked target, and publishes the
 * detections and the target's index as a new Result. runFollowLoop, on another thread, reads that
 * Result every 100 ms and drives: it turns towards the target, drives forward when the target is
 * small and centred, only turns when it is close, and cycles an exploring pattern after the target
 * has been gone for a while. The active flag gates the matching and is set by the loop, setActive
 * and stop.
 */
package com.solnevex.mebo_solnevex.grab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.Toast;

import com.solnevex.mebo_solnevex.FrameDetector;
import com.solnevex.mebo_solnevex.FullscreenActivity;
import com.solnevex.mebo_solnevex.RecognitionMatcher;
import com.solnevex.mebo_solnevex.Robot;
import com.solnevex.mebo_solnevex.detection.Recognitions.Recognition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FollowBehavior extends Behavior {

    static Robot robot = Robot.getInstance();
    /**
     * instance is created during class initialization, before mapper and classifier below are
     * assigned, so the constructor must not use those two.
     */
    private static FollowBehavior instance = new FollowBehavior();
    private static FrameDetector mapper = FrameDetector.getInstance();
    private static RecognitionMatcher classifier = RecognitionMatcher.getInstance();
    /**
     * Index in the last published items list of the matched target, or -1.
     */
    private int lastTargetIndex = -1;
    boolean active = false;
    String[] targetNames = {"Follow Target"};
    /**
     * Count of loop passes left before exploring resumes once the target is lost; it is set to 70
     * on a close sighting, which is at least 7 s at 100 ms a pass.
     */
    int stepCounter = 0;
    private Bitmap previewBitmap = null;
    RectF bounds2;
    /**
     * Window of the target's normalised box areas; sizeSum is kept equal to their sum so the mean
     * needs no loop.
     */
    List<Float> sizeHistory = new ArrayList<>();
    float sizeSum = 0;
    long lastWaitTime = 0;
    int stepX = 15, stepY = 30;
    /**
     * Ten entries of {15, 30} followed by ten of {-30, -15}; stepX and stepY are declared above,
     * so they already hold their values when this array is built.
     */
    int[][] patterns = new int[][]{
            {stepX, stepY}, {stepX, stepY}, {stepX, stepY}, {stepX, stepY}, {stepX, stepY}, {stepX, stepY}, {stepX, stepY}, {stepX, stepY}, {stepX, stepY}, {stepX, stepY},
            {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX}, {-stepY, -stepX},
    };
    int patternIndex = 0;
    long lastPatternTime = 0;

    /**
     * Blocks until FullscreenActivity.autonomous goes false and keeps active true for that time.
     * Each pass sleeps 100 ms first, so it makes at most ten drive decisions a second.
     */
    static void runFollowLoop(FollowBehavior behavior) throws InterruptedException {
        behavior.active = true;
        while (FullscreenActivity.autonomous) {
            Thread.sleep(100);
            // nothing has changed for a while: wiggle to get a new view
            if (behavior.stepCounter == 0 && System.currentTimeMillis() - FrameDetector.lastChangeTime > 2000) {
                // The wiggle blocks for 4 s, during which no result is read.
                robot.drive(new int[]{-behavior.stepY, -behavior.stepX});
                Thread.sleep(2000);
                robot.drive(new int[]{behavior.stepX, behavior.stepY});
                Thread.sleep(2000);
            }
            Log.d("Follow", "ctr: " + behavior.stepCounter);
            // result is read once a pass, so the check, the match and the box come from one
            // published result.
            Result current = behavior.result;
            if (current.targetIndices.get("Follow Target") != -1) {
                Log.d("Follow", "Found the target to follow");
                behavior.tracker.checkMatch(current.items.get(current.targetIndices.get("Follow Target")), behavior.targetNames[0]);
                RectF box = current.items.get(current.targetIndices.get("Follow Target")).getBoundingBox();
                if (box == null) {
                    continue;
                }
                behavior.status = "Following";
                float area = box.width() * box.height();
                // Drops the oldest area only when there are already six, so after the add the
                // window holds at most six.
                if (behavior.sizeHistory.size() > 5) {
                    behavior.sizeSum -= behavior.sizeHistory.remove(0);
                }
                behavior.sizeHistory.add(area);
                behavior.sizeSum += area;
                // target is close or at the frame edge: only turn towards it
                if (!behavior.sizeHistory.isEmpty() && (behavior.sizeSum / behavior.sizeHistory.size() > 0.05
                        || Collections.max(behavior.sizeHistory) > 0.1 || box.bottom > 0.9 || box.top < 0.05)) {
                    // Example: a single 0.3 by 0.3 box gives a mean of 0.09, above 0.05, so the
                    // robot holds its distance and only turns; a centred 0.2 by 0.2 box away from
                    // the top and bottom edges gives 0.04 and falls through to driving forward.
                    Log.d("Follow", "shouldn't move");
                    behavior.stepCounter = 70;
                    // A centre right of 0.6 drives {30, 15}, left of 0.4 drives {15, 30}, and a
                    // centre between the two stops the robot.
                    if (box.centerX() > 0.6) {
                        robot.drive(new int[]{behavior.stepY, behavior.stepX});
                        continue;
                    }
                    if (box.centerX() < 0.4) {
                        robot.drive(new int[]{behavior.stepX, behavior.stepY});
                        continue;
                    }
                    robot.drive(new int[]{0, 0});
                    continue;
                }
                // Far target: the same turns as above, but a centred target drives {30, 30}
                // instead of stopping.
                if (box.centerX() > 0.6) {
                    robot.drive(new int[]{behavior.stepY, behavior.stepX});
                    continue;
                }
                if (box.centerX() < 0.4) {
                    robot.drive(new int[]{behavior.stepX, behavior.stepY});
                    continue;
                }
                robot.drive(new int[]{30, 30});
                continue;
            }
            // No target this pass: the counter counts down, and once it is already 0 the size
            // window is cleared and the next pattern entry is driven, wrapping after 20 entries.
            int counter = behavior.stepCounter;
            if (counter == 0) {
                behavior.sizeHistory.clear();
                behavior.sizeSum = 0;
                behavior.status = "Exploring";
                robot.drive(behavior.patterns[behavior.patternIndex]);
                behavior.patternIndex = (behavior.patternIndex + 1) % behavior.patterns.length;
                if (System.currentTimeMillis() - behavior.lastPatternTime > 20000) {
                    behavior.lastPatternTime = System.currentTimeMillis();
                }
                continue;
            }
            counter--;
            behavior.stepCounter = counter;
        }
        behavior.active = false;
    }

    @Override
    public void setActivity(final Activity activity) {
        // A follow target must have at least one marked image; otherwise the UI thread shows a
        // toast and toggles autonomous mode instead of starting the poll thread.
        if (getImages(targetNames[0], true).isEmpty()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "Mark a target to follow first", Toast.LENGTH_SHORT).show();
                    ((FullscreenActivity) activity).toggleAutonomous();
                }
            });
        } else {
            new StatusPollThread(this).start();
        }
    }

    /**
     * Creates empty lists under every target name in each map, including bounds, so the base
     * class's get and clear methods find them.
     */
    private FollowBehavior() {
        wristUdPosition = 40;
        armPosition = 30;
        for (String name : targetNames) {
            imageData.put(name, new ArrayList<byte[]>());
            labels.put(name, new ArrayList<String>());
            points.put(name, new ArrayList<float[]>());
            scores.put(name, new ArrayList<Float>());
            bounds.put(name, new ArrayList<RectF>());
            savedImageData.put(name, new ArrayList<byte[]>());
            savedLabels.put(name, new ArrayList<String>());
            savedPoints.put(name, new ArrayList<float[]>());
            savedScores.put(name, new ArrayList<Float>());
        }
    }

    public static FollowBehavior getInstance() {
        return instance;
    }

    @Override
    public float getScore(Recognition recognition, String name) {
        return 0f;
    }

    @Override
    public List<Recognition> detect(Bitmap bitmap, Bitmap bitmap2, List<Recognition> objects, boolean show) {
        // objects is walked from last to first, and only entries with confidence above 0 are kept.
        // Each kept entry is changed in place: its location is mapped to frame coordinates, its
        // bounding box becomes that location divided by the bitmap size, and its index is set to a
        // colour.
        List<Recognition> detectorResults = new LinkedList<>();
        List<Bitmap> patches = new ArrayList<>();
        List<Recognition> resultsCopy = new ArrayList<>();
        ArrayList<Integer> indicesInResults = new ArrayList<>();
        for (int i = objects.size() - 1; i>=0; i--) {
            Recognition object = objects.get(i);
            RectF location = object.getLocation();
            if (object.getConfidence() > 0) {
                Matrix mapping = mapper.getCanvasToFrameMatrix();
                // getLocation gave a copy, which mapRect maps in place. locationN and the crop then
                // use the mapped coordinates.
                mapping.mapRect(location);
                // Example: in a 640 by 480 bitmap, a mapped location from (64, 48) to (320, 240)
                // gives a box from (0.1, 0.1) to (0.5, 0.5).
                RectF locationN = new RectF(location.left / bitmap.getWidth(), location.top / bitmap.getHeight(),
                        location.right / bitmap.getWidth(), location.bottom / bitmap.getHeight());
                object.setLocation(location);
                object.setBoundingBox(locationN);
                object.setIndex(Color.WHITE);
                detectorResults.add(object);
                // Crops are taken only while active and for at most 10 objects; a box narrower
                // than 0.1 of the frame is cropped only when its position i in objects is 10 or
                // less.
                if (active && (resultsCopy.size() < 10  && (!(locationN.width() < 0.1) || i<=10) )) {
                    if (show) object.setIndex(Color.RED);
                    // The crop is 1.1 times the location's size, and the expandRect region of
                    // bitmap2 is scaled into it; previewBitmap keeps only the last crop made.
                    previewBitmap = Bitmap.createBitmap((int) (location.width() * 1.1f), (int) (location.height() * 1.1f), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(previewBitmap);
                    Rect previewRect = new Rect();
                    Rect bitmapRect = new Rect(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
                    RectF expand = FrameDetector.expandRect(location, bitmap.getWidth(), bitmap.getHeight(), 0.05f);
                    expand.round(previewRect);
                    canvas.drawBitmap(bitmap2, previewRect, bitmapRect, null);
                    // object2 is the separate copy handed to the matcher, while object also gets
                    // the crop so the published item carries it.
                    Recognition object2 = new Recognition(object.getId(), object.getTitle(), object.getConfidence(), object.getLocation());
                    object2.setBoundingBox(object.getBoundingBox());
                    object2.setCrop(previewBitmap);
                    patches.add(previewBitmap);
                    object.setCrop(previewBitmap);
                    resultsCopy.add(object2);
                    // Records where object sits in detectorResults, so prediction i can be mapped
                    // back to a position in the published list.
                    indicesInResults.add(detectorResults.size() - 1);
                }
            }
        }
        mapper.results =  detectorResults;

        if (active) {
            int[] predictions = classifier.recognizeImage(resultsCopy, patches, targetNames[0]);
            int targetIdx = -1;
            // When several crops are predicted as 1, the last one wins; for example, predictions
            // {0, 1, 1} select the object behind crop 2.
            for (int i = 0; i < patches.size(); i++) {
                if (predictions[i] == 1) targetIdx = indicesInResults.get(i);
                // The match carries its crop's descriptor, as in GrabTask, so feedback can store it.
                if (predictions[i] == 1) mapper.results.get(targetIdx).setRawData(resultsCopy.get(i).getRawData());
            }
            lastTargetIndex = targetIdx;
            if (targetIdx != -1) {
                // Blue marks the matched target, over the white or red set above.
                mapper.results.get(lastTargetIndex).setIndex(Color.BLUE);
            }

        }
        // The Result is filled completely before it is assigned to result.
        Result newResult = new Result();
        newResult.items = mapper.results;
        // While inactive no target was looked for in this frame, so none is published.
        newResult.targetIndices.put("Follow Target", active ? lastTargetIndex : -1);
        result = newResult;
        return detectorResults;
    }

    @Override
    public void setActive(Boolean active, String name) {
        this.active = active;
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
        return active;
    }

    @Override
    public void update() {
        // Entries 2 and 3 of robot.settings become armPosition and wristUdPosition, so settings
        // needs at least four entries.
        armPosition = robot.settings[2];
        wristUdPosition = robot.settings[3];
    }

    @Override
    public void stop() {
        active = false;
    }

    @Override
    public float[] getParams(String name) {
        return new float[]{10, 10, 0.3f, 2f, 6f, 0f};
    }

    @Override
    public float getThreshold(String name) {
        return 0.5f;
    }
}
