/*
 * Holds the state every detection behavior shares: lists per target name of marked images, labels,
 * points and scores, each kept twice (current and saved), plus one list of bounds. The get and put
 * methods pick the current or the saved map by their boolean flag, and most clear methods empty
 * both lists of a name. Subclasses supply detection, activation and tuning values, and they
 * publish each frame's outcome by assigning a newly built Result to result.
 */
package com.solnevex.mebo_solnevex.grab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.solnevex.mebo_solnevex.DetectionController;
import com.solnevex.mebo_solnevex.detection.Recognitions.Recognition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Behavior {

    /**
     * Each subclass's detect replaces this with a fresh Result on every frame, so a reader should
     * take one reference and read everything from it.
     */
    public Result result = new Result();
    /**
     * Default arm and wrist positions; subclass constructors and update may overwrite them.
     */
    public int armPosition = 100;
    public int wristUdPosition = 67;
    /**
     * Read through getStatus; the subclasses' loops set it to values such as Exploring and
     * Following.
     */
    protected String status = "Relaxing";

    protected DetectionController tracker = DetectionController.getInstance();
    /**
     * Every map is keyed by target name. A name needs a list in the map before its clear method
     * runs, because Map.get returns null for a missing key and calling clear on that throws
     * NullPointerException.
     */
    protected Map<String, List<byte[]>> imageData = new HashMap<>();
    protected Map<String, List<String>> labels = new HashMap<>();
    protected Map<String, List<float[]>> points = new HashMap<>();
    protected Map<String, List<Float>> scores = new HashMap<>();
    protected Map<String, List<RectF>> bounds = new HashMap<>();
    protected Map<String, List<byte[]>> savedImageData = new HashMap<>();
    protected Map<String, List<String>> savedLabels = new HashMap<>();
    protected Map<String, List<float[]>> savedPoints = new HashMap<>();
    protected Map<String, List<Float>> savedScores = new HashMap<>();

    public List<byte[]> getImages(String name, boolean current) {
        if (current) {
            return imageData.get(name);
        } else {
            return savedImageData.get(name);
        }
    }
    /**
     * items holds one frame's detections, and targetIndices maps a target name to a position in
     * items; the subclasses use -1 for no target.
     */
    public class Result {
        public List<Recognition> items;
        public Map<String, Integer> targetIndices = new HashMap<>();

    }
    public abstract float getScore(Recognition recognition, String name);
    public abstract List<Recognition> detect(Bitmap bitmap, Bitmap bitmap2, List<Recognition> objects, boolean show);
    public abstract void setActivity(Activity activity);
    public abstract void setActive(Boolean active, String name);

    /**
     * Empties the lists in place rather than replacing them, so a caller that still holds either
     * list sees it emptied.
     */
    public void clearScores(String name) {
        scores.get(name).clear();
        savedScores.get(name).clear();
    }

    public void setBounds(List<RectF> bounds, String name) {
        this.bounds.put(name, bounds);
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes by the caller show through the
     * getters, and a later clear empties the caller's list too.
     */
    public void putImages(List<byte[]> bmps, String name, boolean current) {
        if (current) {
            imageData.put(name, bmps);
        } else {
            savedImageData.put(name, bmps);
        }
    }

    public abstract String[] getMarkingCategories();

    public List<float[]> getPoints(String name, boolean current) {
        if (current) {

            return points.get(name);
        } else {
            return savedPoints.get(name);
        }
    }

    public void clearPoints(String name) {

        points.get(name).clear();
        savedPoints.get(name).clear();
    }
    public void putPoints(List<float[]> points, String name, boolean current) {

        if (current) {

            this.points.put(name, points);
        } else {
            savedPoints.put(name, points);
        }
    }
    public abstract String[] getTargetNames();

    public String getStatus() {
        return status;
    }

    public List<String> getLabels(String name, boolean current) {
        if (current) {
            return labels.get(name);
        } else {
            return savedLabels.get(name);
        }
    }
    /**
     * bounds has no saved counterpart, so only one list is cleared here.
     */
    public void clearBounds(String name) {
        bounds.get(name).clear();
    }
    public void putLabels(List<String> labels, String name, boolean current) {
        if (current) {
            this.labels.put(name, labels);
        } else {
            savedLabels.put(name, labels);
        }
    }
    public List<Float> getScores(String name, boolean current) {
        if (current) {
            return scores.get(name);
        } else {
            return savedScores.get(name);
        }
    }
    public void clearLabels(String name) {

        labels.get(name).clear();
        savedLabels.get(name).clear();
    }
    public void putScores(List<Float> scores, String name, boolean current) {
        if (current) {
            this.scores.put(name, scores);
        } else {
            savedScores.put(name, scores);
        }
    }

    public abstract boolean isActive();

    public abstract void update();

    public void clearImages(String targetName) {
        imageData.get(targetName).clear();
        savedImageData.get(targetName).clear();
    }

    public abstract void stop();

    public abstract float[] getParams(String name);

    public abstract float getThreshold(String name);

    public List<RectF> getBounds(String name) {
        return bounds.get(name);
    }
}
