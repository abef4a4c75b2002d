/*
 * Declares the Recognition result type used by the detection code. Id, title and confidence are
 * fixed at construction, while score, index, location, bounding box, raw bytes, crop and embedding
 * can be set later through setters. The copy constructor copies field references, so mutable
 * objects are shared between copies. Location is the exception: it is taken through getLocation
 * and so duplicated.
 */
package com.solnevex.mebo_solnevex.detection;

import android.graphics.Bitmap;
import android.graphics.RectF;

public interface Recognitions {

    class Recognition {
        /**
         * A unique identifier for what has been recognized. Specific to the class, not the instance of
         * the object.
         */
        private final String id;

        /**
         * Display name for the recognition.
         */
        private final String title;

        /**
         * Kept separate from confidence, and stays 0 until setScore is called.
         */
        private float score;

        /**
         * A sortable score for how good the recognition is relative to others. Higher should be better.
         */
        private final Float confidence;

        private int index;

        /**
         * Optional location within the source image for the location of the recognized object.
         */
        private RectF location;

        /**
         * The main constructor does not set it, so it is null until setBoundingBox is called; the
         * center comparators read it without a null check.
         */
        private RectF boundingBox;

        private byte[] rawData;

        private Bitmap crop;

        private float[] embedding;

        public void setScore(float score) {
            this.score = score;
        }

        public void setIndex(int index) {this.index = index;}

        public void setCrop(Bitmap crop) {
            this.crop = crop;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        public void setRawData(byte[] rawData) {
            this.rawData = rawData;
        }

        public void setEmbedding(float[] embedding) {
            this.embedding = embedding;
        }

        public float[] getEmbedding() {
            return this.embedding;
        }

        public int getIndex() {
            return this.index;
        }

        public void setBoundingBox(RectF boundingBox) {
            this.boundingBox = boundingBox;
        }


        public Recognition(final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
            this.index = 0;
            this.rawData = null;
            this.embedding = null;
        }

        /**
         * Shallow copy: rawData, crop, embedding and boundingBox are the same objects as in
         * prevObj.
         */
        public Recognition(final Recognition prevObj) {
            this.id = prevObj.id;
            this.title = prevObj.title;
            this.confidence = prevObj.confidence;
            this.location = prevObj.getLocation();

            this.index = prevObj.index;
            this.rawData = prevObj.rawData;
            this.boundingBox = prevObj.boundingBox;
            this.crop = prevObj.crop;
            this.score = prevObj.score;
            this.embedding = prevObj.embedding;
        }

        public Float getConfidence() {
            return confidence;
        }

        public Bitmap getCrop() {
            return this.crop;
        }

        public byte[] getRawData() {return this.rawData; }

        public String getId() {
            return id;
        }

        /**
         * Returns a new RectF, so callers can change the result without affecting this
         * recognition; getBoundingBox makes no such copy.
         */
        public RectF getLocation() {
            return new RectF(location);
        }

        public RectF getBoundingBox() {
            return this.boundingBox;
        }

        public float getScore() {
            return score;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            String resultString = "";
            if (id != null) {
                resultString += "[" + id + "] ";
            }

            if (title != null) {
                resultString += title + " ";
            }

            if (confidence != null) {
                // Example: id 7, title cup, confidence 0.853f and no box give [7] cup (85.3%). The
                // format uses the default locale's decimal separator.
                resultString += String.format("(%.1f%%) ", confidence * 100.0f);
            }

            if (boundingBox != null) {
                resultString += boundingBox + " ";
            }

            // trim drops the trailing space each part adds; when every field is null the result is
            // empty.
            return resultString.trim();
        }
    }
}
