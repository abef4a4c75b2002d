/*
 * Runs an autonomous pick-and-place cycle: a worker thread searches for a pickup target by turning
 * and sweeping, steers to it, lifts it, then searches for a place target, drives to it and
 * releases the object. detect runs on each frame. It maps every recognition into frame
 * coordinates, crops the candidates that pass the filters and asks the classifier which crop
 * matches the marked target. It then publishes the chosen indices as a new Result. The loop
 * methods read that Result and set the static pickupEnabled and placeEnabled flags, which decide
 * which target detect looks for, so the calls must go tryGrab, then liftObject, then placeObject.
 */
package com.solnevex.mebo_solnevex.grab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.solnevex.mebo_solnevex.FrameDetector;
import com.solnevex.mebo_solnevex.FullscreenActivity;
import com.solnevex.mebo_solnevex.RecognitionMatcher;
import com.solnevex.mebo_solnevex.Robot;
import com.solnevex.mebo_solnevex.detection.Recognitions.Recognition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GrabTask extends Behavior {
    /**
     * Package-visible so GrabThread can send arm commands through owner.robot.
     */
    static Robot robot = Robot.getInstance();
    private static FrameDetector vision = FrameDetector.getInstance();
    private static RecognitionMatcher classifier = RecognitionMatcher.getInstance();
    /**
     * Static and shared: detect only builds and classifies candidates for a target whose flag is
     * set.
     */
    public static boolean placeEnabled = false;
    public static boolean pickupEnabled = false;
    /**
     * Built once at class load; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static final GrabTask instance = new GrabTask();
    /**
     * Multiplier for turning commands; searchStep caps it at 1.75 before each step and then may
     * add 0.25, so a move can use 2.0 (±40), and GrabThread resets it to 1.
     */
    float speed = 1;
    /**
     * Index 0 is the place target and index 1 the pickup target; both getters hand out this same
     * array.
     */
    private String[] targetNames = {"Place Target", "Pickup Target"};
    /**
     * Position in vision.results of the chosen place recognition, or -1 when the last classified
     * frame had none.
     */
    public int placeIndex = -1;
    public int pickupIndex = -1;
    /**
     * Each candidate gets a fresh bitmap; the field only holds the most recent one.
     */
    private Bitmap crop = null;


    /**
     * Starts the grab loop if a place target has been marked.
     */
    @Override
    public void setActivity(final Activity activity) {
        // no place target marked yet: tell the user and toggle autonomous mode
        if(getScores(targetNames[0],true).isEmpty()){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(activity, "Mark a box/bin as target to \n collect the toys first", Toast.LENGTH_SHORT);
                    TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setGravity(Gravity.CENTER);
                    toast.show();
                    ((FullscreenActivity)activity).toggleAutonomous();
                }
            });
        }else {
            GrabThread thread = new GrabThread(this);
            thread.start();
        }
    }

    /**
     * GrabThread starts a new pass only when this is more than 400 ms old; lastNudgeTime spaces
     * the arm resend in tryGrab to once per 20 s.
     */
    long lastApproachTime = 0;
    long lastNudgeTime = 0;
    /**
     * Wheel-command magnitudes used in pairs, for example {15, 20} to arc gently and {20, 20} to
     * drive straight.
     */
    int nearStepLow = 15;
    int nearStepHigh = 20;
    int midStepLow = 20;
    int midStepHigh = 30;
    int farStepLow = 30;
    int farStepHigh = 40;
    /**
     * The same array is passed to robot.move whenever detect stops the robot.
     */
    int[] stopCommand = {0, 0};
    /**
     * Ten steps one way, then ten mirrored steps with the magnitudes swapped, for example {15, 20}
     * then {-20, -15}; searchStep walks it with sweepIndex.
     */
    int[][] sweepPlan = {
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {nearStepLow, nearStepHigh},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow},
            {-nearStepHigh, -nearStepLow}
    };

    /**
     * Same twenty-step shape with the mid magnitudes, {20, 30} then {-30, -20}.
     */
    int[][] sweepPlanAlt = {
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {midStepLow, midStepHigh},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow},
            {-midStepHigh, -midStepLow}
    };

    /**
     * Same twenty-step shape with the far magnitudes, {30, 40} then {-40, -30}.
     */
    int[][] sweepPlanFar = {
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {farStepLow, farStepHigh},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow},
            {-farStepHigh, -farStepLow}
    };
    /**
     * Shared by both sweep plans and wrapped with sweepPlan.length, which matches sweepPlanAlt's
     * length of 20.
     */
    int sweepIndex = 0;
    /**
     * -1 means frames are still changing; otherwise it holds the time the robot was first judged
     * stuck.
     */
    private long searchStartTime=-1;

    private GrabTask(){
        super();
        armPosition = 90;
        // wristUdPosition also supplies the second value of every setArm command in this task.
        wristUdPosition = 67;
        // prepare each data set for both target names
        this.imageData.put("Pickup Target", new ArrayList<>());
        this.imageData.put("Place Target", new ArrayList<>());

        this.labels.put("Pickup Target", new ArrayList<>());
        this.labels.put("Place Target", new ArrayList<>());

        this.points.put("Pickup Target", new ArrayList<>());
        this.points.put("Place Target", new ArrayList<>());

        this.scores.put("Pickup Target", new ArrayList<>());
        this.scores.put("Place Target", new ArrayList<>());

        this.bounds.put("Pickup Target", new ArrayList<>());
        this.bounds.put("Place Target", new ArrayList<>());

        // The saved maps get the same two keys, so lookups by either target name find a list.
        this.savedImageData.put("Pickup Target", new ArrayList<>());
        this.savedImageData.put("Place Target", new ArrayList<>());

        this.savedLabels.put("Pickup Target", new ArrayList<>());
        this.savedLabels.put("Place Target", new ArrayList<>());

        this.savedPoints.put("Pickup Target", new ArrayList<>());
        this.savedPoints.put("Place Target", new ArrayList<>());

        this.savedScores.put("Pickup Target", new ArrayList<>());
        this.savedScores.put("Place Target", new ArrayList<>());
    }

    public static GrabTask getInstance() {
        return instance;
    }

    /**
     * Scores a recognition for the given target; lower is better.
     */
    @Override
    public float getScore(Recognition input, String target) {
        // Pickup example: confidence 0.9, centre (0.6, 0.5) gives 0.2 + 2·0.1 + 0.2 = 0.6. Each
        // distance term is capped at 0.4, so the formula never exceeds 3.2, and a box reaching
        // below 0.70 of the frame gets 10 instead.
        if(target.equals("Pickup Target") ){
            if (input.getBoundingBox().bottom > 0.70) {
                return 10.0f;
            }
            return (1.0f - input.getConfidence()) * 2
                    + 2 * Math.min(0.4f, Math.abs(input.getBoundingBox().centerX() - 0.5f))
                    + Math.min(0.4f, Math.abs(input.getBoundingBox().centerY() - 0.7f));
        }
        else {
            // Only vertical position counts for the place target: a centre at 0.8 scores 0.1, and
            // anything at or above 0.7 scores 0.
            return Math.max(0, input.getBoundingBox().centerY() - 0.7f);
        }
    }

    /**
     * Maps the recognitions into the frame, crops candidates and picks the pickup and place targets.
     */
    @Override
    public List<Recognition> detect(Bitmap frame_bitmap, Bitmap frame_bitmap_for_crop, List<Recognition> results, boolean drawAll) {
        List<Recognition> newResults = new LinkedList<>();
        List<Recognition> placeRecognitions = new ArrayList<>();
        List<Bitmap> placeRecognitionsCrops = new ArrayList<>();
        ArrayList<Integer> placeRecognitionsIndices = new ArrayList<Integer>();
        List<Recognition> pickRecognitions = new ArrayList<>();
        List<Bitmap> pickRecognitionsCrops = new ArrayList<>();
        ArrayList<Integer> pickRecognitionsIndices = new ArrayList<Integer>();
        // Walks results from last to first; size is also read by the place filter below as the
        // current position.
        int size = results.size();
        while(true){
            size--;
            if(size < 0){
                break;
            }
            Recognition topResult = results.get(size);
            RectF mapped = topResult.getLocation();
            // Recognitions with zero confidence are dropped entirely and never reach newResults.
            if(topResult.getConfidence().floatValue() > 0.0d){
                // mapRect rewrites mapped in place; dividing by the frame size then gives a 0–1
                // box, for example left 320 in a 640-wide frame becomes 0.5.
                vision.getCanvasToFrameMatrix().mapRect(mapped);
                RectF normalized = new RectF(mapped.left / frame_bitmap.getWidth(), mapped.top / frame_bitmap.getHeight(), mapped.right / frame_bitmap.getWidth(), mapped.bottom / frame_bitmap.getHeight());
                topResult.setLocation(mapped);
                topResult.setBoundingBox(normalized);
                // The index field carries a marker colour here: reset every frame, then RED for
                // candidates when drawAll is set, GREEN for pickup and BLUE for place.
                topResult.setIndex(-1);
                newResults.add(topResult);
                if((pickupEnabled) && (pickRecognitions.size() < 10)){
                    // A pickup candidate must lie inside the margins (top over 0.02, left over
                    // 0.1, right under 0.9, bottom under 0.8). Each side must be between 0.02 and
                    // 0.2 of the frame, and confidence must be over 0.1, so a box 0.25 wide is
                    // skipped.
                    if(( normalized.top > 0.02) && (normalized.left > 0.1) && (normalized.right < 0.9) && (normalized.bottom < 0.8) && (normalized.width() < 2 * 0.1) && (normalized.height() < 2 * 0.1) && (normalized.height() > 0.02 ) && (normalized.width() > 0.02) && (topResult.getConfidence() > 0.1f)){
                        if(drawAll){
                            topResult.setIndex(Color.RED);
                        }
                        // The crop bitmap is 10% larger than the box, and the source rectangle is
                        // widened by expandRect before being scaled into it.
                        this.crop = Bitmap.createBitmap((int)(mapped.width() * 1.1f), (int)(mapped.height() * 1.1f), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(this.crop);
                        Rect srcRect = new Rect();
                        Rect destBin = new Rect(0, 0, this.crop.getWidth(), this.crop.getHeight());
                        FrameDetector.expandRect(mapped, frame_bitmap.getWidth(), frame_bitmap.getHeight(), 0.05f).round(srcRect);
                        canvas.drawBitmap(frame_bitmap_for_crop, srcRect, destBin, null);
                        // The classifier gets a separate Recognition; its index is copied back
                        // into the list entry afterwards.
                        Recognition correctTopResult = new Recognition(topResult);
                        correctTopResult.setBoundingBox(topResult.getBoundingBox());
                        correctTopResult.setCrop(this.crop);
                        topResult.setCrop(this.crop);
                        pickRecognitionsCrops.add(this.crop);
                        pickRecognitions.add(correctTopResult);
                        // Records where this recognition sits in newResults so classifier output
                        // can be mapped back to it.
                        pickRecognitionsIndices.add(newResults.size()-1);
                    }
                }
                // Place candidates have no position filter: boxes at least 0.1 wide always
                // qualify, narrower ones only while size is 10 or less, and at most 10 are kept.
                if(((placeEnabled) && (placeRecognitions.size() < 10)) && (!(normalized.width() < 0.1) || (size <= 10))){
                    if(drawAll){
                        topResult.setIndex(Color.RED);
                    }
                    this.crop = Bitmap.createBitmap((int)(mapped.width() * 1.1f), (int)(mapped.height() * 1.1f), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.crop);
                    Rect srcRect = new Rect();
                    Rect destBin = new Rect(0, 0, this.crop.getWidth(), this.crop.getHeight());
                    FrameDetector.expandRect(mapped, frame_bitmap.getWidth(), frame_bitmap.getHeight(), 0.05f).round(srcRect);
                    canvas.drawBitmap(frame_bitmap_for_crop, srcRect, destBin, null);
                    Recognition correctTopResult = new Recognition(topResult);
                    correctTopResult.setBoundingBox(topResult.getBoundingBox());
                    correctTopResult.setCrop(this.crop);
                    topResult.setCrop(this.crop);
                    placeRecognitionsCrops.add(this.crop);
                    placeRecognitions.add(correctTopResult);
                    placeRecognitionsIndices.add(newResults.size()-1);
                }
            }
        }
        // Published before classification because the loops below index into vision.results.
        vision.results = newResults;
        if(pickupEnabled){
            // One entry per candidate; 1 marks a match, and when several match the last one in the
            // list wins.
            int[]  pickRecs = classifier.recognizeImage(pickRecognitions, pickRecognitionsCrops, targetNames[1]);
            int newPickIndex = -1;
            int size2 = pickRecognitions.size();
            for (size = 0; size < size2; size++) {
                vision.results.get(pickRecognitionsIndices.get(size)).setIndex(pickRecognitions.get(size).getIndex());
                if(pickRecs[size] == 1){
                    newPickIndex = pickRecognitionsIndices.get(size);
                    vision.results.get(newPickIndex).setRawData(pickRecognitions.get(size).getRawData());
                }
            }

            // Replaced on every frame where pickup is enabled, so it falls back to -1 as soon as
            // no crop matches.
            pickupIndex = newPickIndex;
            if (pickupIndex != -1) {
                vision.results.get(pickupIndex).setIndex(Color.GREEN);
                // A target seen during searchStep stops the turn at once instead of waiting out
                // its 2 s sleep.
                if (status.equals("Exploring")) {
                    robot.move(stopCommand);
                }
            }
        }

        if(placeEnabled) {
            int[]  placeRecs = classifier.recognizeImage(placeRecognitions, placeRecognitionsCrops,  targetNames[0]);
            int newPlaceIndex = -1;
            int size2 = placeRecognitions.size();
            for (size = 0; size < size2; size++) {
                vision.results.get(placeRecognitionsIndices.get(size)).setIndex(placeRecognitions.get(size).getIndex());
                if(placeRecs[size] == 1){
                    newPlaceIndex = placeRecognitionsIndices.get(size);
                    vision.results.get(newPlaceIndex).setRawData(placeRecognitions.get(size).getRawData());
                }
            }


            placeIndex = newPlaceIndex;
            if(placeIndex != -1){
                // Blue sets the place target apart from the green pickup mark.
                vision.results.get(placeIndex).setIndex(Color.BLUE);
                if(status.equals("Exploring"))
                    robot.move(stopCommand);
            }
        }
        Result result=new Result();
        result.items=vision.results;
        result.targetIndices.put("Pickup Target",pickupIndex);
        result.targetIndices.put("Place Target",placeIndex);
        // Replaced as a new object on each frame, so a thread holding the previous Result keeps a
        // consistent view.
        this.result = result;
        return newResults;
    }

    @Override
    public void setActive(Boolean active,String name){
        // Enabling one target disables the other; disabling any name turns both off, and an
        // unknown name with active true changes nothing.
        if(active) {
            if(name.equals("Place Target")){
                placeEnabled = active;
                pickupEnabled = !active;
            }
            else{
                if(name.equals("Pickup Target")){
                    pickupEnabled=active;
                    placeEnabled = !active;
                }
            }
        }
        else {
            pickupEnabled = false;
            placeEnabled = false;
        }
    }

    @Override
    public String[] getMarkingCategories(){
        return targetNames;
    }

    @Override
    public String[] getTargetNames(){
        return targetNames;
    }

    @Override
    public boolean isActive(){
        return pickupEnabled || placeEnabled;
    }

    @Override
    public void update() {
    }

    /**
     * Only clears the flags; GrabThread keeps looping until FullscreenActivity.autonomous is
     * cleared.
     */
    @Override
    public void stop() {
        pickupEnabled = false;
        placeEnabled = false;
    }



    @Override
    public float[] getParams(String name) {
        if(name.equals("Pickup Target")) {
            // Only the fifth value differs between targets.
            return new float[]{10, 10, 1, 0.2f, 8, 4};
        }else {
            return new float[]{10, 10, 1, 0.2f, 7, 4};
        }
    }

    @Override
    public float getThreshold(String name) {
        if(name.equals("Pickup Target")) {
            return 8;
        }else {
            return 3.5f;
        }
    }

    /**
     * Makes one search move and then blocks for 2 s, so each timed window below gets roughly one
     * step per call.
     */
    public void searchStep() throws InterruptedException {

        status = "Exploring";
        // Stuck means FrameDetector.lastChangeTime is over 3 s old. The windows then run: turning
        // until 3 s, faster turning to 5 s and to 7 s, sweepPlan to 10 s and sweepPlanAlt to 13 s.
        // After 13 s no move is sent at all.
        boolean stuck = System.currentTimeMillis() - FrameDetector.lastChangeTime > 3000;

        // start or cancel counting stuck time
        if (stuck && searchStartTime == -1) {
            searchStartTime = System.currentTimeMillis();
        }
        if (!stuck && searchStartTime != -1) {
            searchStartTime = -1;
        }

        // cap the turning speed
        speed = Math.min(speed,1.75f);

        // turn in place until stuck for 3 s
        if (System.currentTimeMillis() - searchStartTime < 3000 || searchStartTime == -1) {
            // With speed 1.25 the cast gives {-25, 25}; the wheels get opposite signs.
            robot.move(new int[]{-(int)(20*speed), (int)(20 * speed)});
        } else if (System.currentTimeMillis() - searchStartTime < 5000) {
            // speed up
            speed += 0.25f;
            robot.move(new int[]{-(int)(20*speed), (int)(20 * speed)});
        } else if (System.currentTimeMillis() - searchStartTime < 7000) {
            // speed up
            speed += 0.25f;
            robot.move(new int[]{-(int)(20*speed), (int)(20 * speed)});
        } else if (System.currentTimeMillis() - searchStartTime < 10000) {
            // follow the sweep plan
            robot.move(sweepPlan[sweepIndex]);
            sweepIndex=(sweepIndex+1)%sweepPlan.length;
        } else if (System.currentTimeMillis() - searchStartTime < 13000) {
            // follow the alternate sweep plan
            robot.move(sweepPlanAlt[sweepIndex]);
            sweepIndex=(sweepIndex+1)%sweepPlan.length;
        }
        Thread.sleep(2000);
    }

    /**
     * Makes a single pass rather than looping; GrabThread calls it repeatedly, and it returns true
     * only once approachTarget reports the robot on target.
     */
    public boolean tryGrab() throws InterruptedException {
        // Set on every call so detect keeps choosing pickup targets during the search.
        pickupEnabled = true;
            // scan for pickup target
            if (FullscreenActivity.autonomous) {
                Thread.sleep(100);
                // One copy of the result for this pass, so the check, the match and the approach
                // use one frame.
                Result result = this.result;
                boolean onTarget = false;
                // no pickup target in frame: keep searching
                if (result.targetIndices.get("Pickup Target") == null ||
                        result.targetIndices.get("Pickup Target") == -1) {
                    tracker.reset(false);
                    // do scanning with current speed
                    searchStep();
                    // every 20 s, send the arm command again
                    if (System.currentTimeMillis() - lastNudgeTime > 20000) {
                        // The arm command is resent while searching, at most once per 20 s.
                        robot.setArm(new int[]{100, wristUdPosition, 48, 1});
                        lastNudgeTime = System.currentTimeMillis();
                    }
                } else {
                    // if target in frame, approach it

                    Log.d("Grab", "Found an object");

                    tracker.checkMatch(result.items.get(result.targetIndices.get("Pickup Target")), "Pickup Target");
                    onTarget = approachTarget("pickup", result);
                }
                if (onTarget) {
                    Log.d("Grab", "Approach object success.");

                    // Clearing the flag stops detect from choosing pickup targets while the object
                    // is carried.
                    pickupEnabled = false;
                    status = "Found a Target";
                    return true;
                }
            }
       return false;
    }

    public boolean liftObject() {
        status = "Picking Up";
        // Its result decides whether GrabThread goes on to placeObject.
        return robot.pickUp();
    }

    /**
     * Any target other than "pickup" steers toward the place target, but the on-target test only
     * accepts the literal "place". result is the copy in which the caller found the target.
     */
    public boolean approachTarget(String target, Result result) throws InterruptedException {
        // send commands
        status = "Approaching";
        RectF rect;
        if(target.equals("pickup")) {
            rect = result.items.get(result.targetIndices.get("Pickup Target")).getBoundingBox();
        }else{
            rect = result.items.get(result.targetIndices.get("Place Target")).getBoundingBox();

        }
        int[] moveCommand=new int[2];
        boolean onTarget = false;
        // Because && binds tighter than ||, pickup needs a centre within 0.05 and a bottom below
        // 0.59, while place needs a centre within 0.1 and a bottom below 0.68.
        if (Math.abs(rect.centerX() - 0.5) < 0.05 && target.equals("pickup") && rect.bottom > 0.59f
                || Math.abs(rect.centerX() - 0.5) < 0.1 && target.equals("place") && rect.bottom > 0.68f) {
            // centred and close enough
            onTarget = true;
        }
        // Far off centre (under 0.3 or over 0.7) the robot turns with nearStepHigh·speed, for
        // example ±35 at speed 1.75. Between 0.3 and 0.48 or 0.52 and 0.7 it arcs at {15, 20} or
        // {20, 15}, and inside 0.48–0.52 it drives {20, 20}.
        if (rect.centerX() < 0.3) {
            moveCommand[0] = -(int)((nearStepHigh)*speed);
            moveCommand[1] = (int)((nearStepHigh)*speed);
        } else if (rect.centerX() > 0.7) {
            moveCommand[0] = (int)((nearStepHigh)*speed);
            moveCommand[1] = -(int)((nearStepHigh)*speed);
        } else if (rect.centerX() < 0.48) {
            moveCommand[0] = nearStepLow;
            moveCommand[1] = nearStepHigh;
        } else if (rect.centerX() > 0.52) {
            moveCommand[0] = nearStepHigh;
            moveCommand[1] = nearStepLow;
        } else {
            moveCommand[0] = 20;
            moveCommand[1] = 20;
        }
        Log.d("Grab", "command sent to robot: " + moveCommand[0] + ", " + moveCommand[1]);
        robot.move(moveCommand);
        // The last command runs for 750 ms. For pickup only, a 250 ms correction with a wider
        // 0.44–0.56 band follows, then a stop; place returns still moving, and placeObject sends
        // the next command.
        if (onTarget) {
            Thread.sleep(750);
            if(target.equals("pickup")){
                moveCommand = new int[2];
                if (rect.centerX() < 0.44) {
                    moveCommand[0] = nearStepLow;
                    moveCommand[1] = nearStepHigh;
                } else if (rect.centerX() > 0.56) {
                    moveCommand[0] = nearStepHigh;
                    moveCommand[1] = nearStepLow;
                } else {
                    moveCommand[0] = 20;
                    moveCommand[1] = 20;
                }

                robot.move(moveCommand);
                Thread.sleep(250);
                robot.move(new int[]{0, 0});
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loops until the place target is reached or autonomous mode ends; the release sequence below
     * takes about 8.9 s of sleeps.
     */
    public boolean placeObject() throws InterruptedException {

        status = "Placing";
        placeEnabled = true;
        // Clears the place index in the current Result so an index from an earlier frame is not
        // acted on before detect publishes a new one.
        result.targetIndices.put("Place Target", -1);
        // scan for place target
        while (FullscreenActivity.autonomous) {
            Thread.sleep(100);
            // As in tryGrab: one copy of the result for this pass.
            Result result = this.result;
            boolean onTarget = false;
            // no place target in frame: keep searching
            if (result.targetIndices.get("Place Target") == null ||
                    (result.targetIndices.get("Place Target") == -1)) {
                // do scanning with current speed
                tracker.reset(false);
                searchStep();
            } else {
                // if target in frame, approach it
                Log.d("Grab", "Found the place target");
                tracker.checkMatch(result.items.get(result.targetIndices.get("Place Target")), "Place Target");
                onTarget = approachTarget("place", result);
            }
            if (onTarget) {
                Log.d("Grab", "Approach object success.");
                // drop the toy in the bin
                placeEnabled = false;
                // back up
                robot.move(new int[]{-25, -25});
                Thread.sleep(400);
                // The last motor value is passed as the fourth arm value while the robot drives
                // forward into the target, then set to 1.
                int[] saved= robot.motors;
                robot.setArm(new int[]{60, wristUdPosition, 48,saved[saved.length-1]});
                robot.move(new int[]{40, 40});

                Thread.sleep(2500);
                robot.setArm(new int[]{60, wristUdPosition, 48, 1});

                // back up
                Thread.sleep(1000);
                robot.move(new int[]{-30, -30});
                Thread.sleep(1000);

                // Returns the arm to the pose GrabThread sets at start, then a reverse arc and a
                // forward arc of 2 s each.
                robot.setArm(new int[]{100, wristUdPosition, 48, 1});
                robot.move(new int[]{-nearStepHigh, -nearStepLow});
                Thread.sleep(2000);
                robot.move(new int[]{nearStepLow, nearStepHigh});
                Thread.sleep(2000);
                return true;
            }
        }
        // Reached only when autonomous mode ends before the place target is reached.
        status = "Relaxing";
        // scan finish
        return false;
    }


}
