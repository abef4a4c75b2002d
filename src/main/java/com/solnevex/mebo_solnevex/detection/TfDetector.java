/*
 * Wraps a TensorFlow Lite detection model. create loads the labels, maps the model from the
 * assets, picks the NNAPI, GPU or CPU delegate, and allocates the input buffer and output arrays
 * once. Every recognizeImage call reuses these buffers: it packs the bitmap's pixels as RGB bytes
 * or as normalised floats, runs the model, and turns the first rows of the output into Recognition
 * objects. Because the buffers are shared, one instance must not process two images at the same
 * time.
 */
package com.solnevex.mebo_solnevex.detection;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;

/**
 * SSD-style object detector: one 320x320 RGB image in, up to NUM_DETECTIONS boxes out, each with a
 * class from the label file and a score.
 */
public class TfDetector implements Recognitions {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    /** Side of the square input image in pixels. */
    private static final int INPUT_SIZE = 320;

    /** Number of rows in each of the detector's outputs. */
    private static final int NUM_DETECTIONS = 10;

    private static final int NUM_THREADS = 4;

    /** Float input maps 0..255 to -1..1. */
    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 127.5f;

    /** Labels in file order; a detection's class indexes this list directly. */
    private final List<String> labels = new ArrayList<>();

    /**
     * Set from the model argument; it decides whether each channel is written as one byte or as
     * one float.
     */
    private boolean isModelQuantized;

    /**
     * Reused ARGB pixel array with exactly INPUT_SIZE * INPUT_SIZE entries.
     */
    private int[] intValues;

    /**
     * Direct buffer in native order. It holds 320 * 320 * 3 = 307,200 bytes for a quantized model
     * and four times that, 1,228,800 bytes, for a float model.
     */
    private ByteBuffer imgData;

    private Interpreter tfLite;

    /** Boxes as top, left, bottom, right, each 0..1 of the input size. */
    private float[][][] outputLocations;
    private float[][] outputClasses;
    private float[][] outputScores;
    private float[] numDetections;

    private TfDetector() {
    }

    /**
     * Maps modelFile from the assets (it must be stored uncompressed for openFd) and reads one label
     * a line from labelUri, a "file:///android_asset/" address or a plain asset name.
     */
    public static Recognitions create(
            final AssetManager assetManager,
            final String modelFile,
            final String labelUri,
            final Classifier.Model model,
            final Classifier.Device device) throws IOException {
        final TfDetector d = new TfDetector();

        String labelFile = labelUri.startsWith(ASSET_PREFIX) ? labelUri.substring(ASSET_PREFIX.length()) : labelUri;
        BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(labelFile)));
        String line;
        while ((line = br.readLine()) != null) {
            // Every line, blank lines included, takes a slot, so line k (counted from 0) names
            // class k.
            d.labels.add(line);
        }
        br.close();

        AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFile);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        // Maps only the model's byte range inside the asset file, starting at its offset.
        MappedByteBuffer tfliteModel = inputStream.getChannel().map(
                FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
        // The mapping outlives the descriptor.
        fileDescriptor.close();

        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(NUM_THREADS);
        switch (device) {
            case NNAPI:
                options.addDelegate(new NnApiDelegate());
                break;
            case GPU:
                options.addDelegate(new GpuDelegate());
                break;
            case CPU:
                break;
        }
        d.tfLite = new Interpreter(tfliteModel, options);
        // Fixes the input at a batch of 1 RGB image of 320x320 pixels, which matches the size of
        // imgData.
        d.tfLite.resizeInput(0, new int[]{1, INPUT_SIZE, INPUT_SIZE, 3});

        d.isModelQuantized = model == Classifier.Model.QUANTIZED;
        int numBytesPerChannel = d.isModelQuantized ? 1 : 4;
        d.imgData = ByteBuffer.allocateDirect(INPUT_SIZE * INPUT_SIZE * 3 * numBytesPerChannel);
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[INPUT_SIZE * INPUT_SIZE];

        d.outputLocations = new float[1][NUM_DETECTIONS][4];
        d.outputClasses = new float[1][NUM_DETECTIONS];
        d.outputScores = new float[1][NUM_DETECTIONS];
        d.numDetections = new float[1];
        return d;
    }

    /**
     * Takes a 320x320 bitmap. Returns the detections in the detector's order, with locations in
     * pixels of that bitmap; a class outside the label file is titled "???".
     */
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        // The bitmap must be exactly INPUT_SIZE square. intValues holds exactly 320 * 320 pixels,
        // so getPixels throws for a larger bitmap.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Rewinding makes each call write from the start, over the previous image.
        imgData.rewind();
        // The alpha byte of each ARGB pixel is dropped, and red, green and blue are written in
        // that order. In a float model a channel of 255 becomes (255 - 127.5) / 127.5 = 1.0, and a
        // channel of 0 becomes -1.0.
        for (int pixelValue : intValues) {
            if (isModelQuantized) {
                imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                imgData.put((byte) (pixelValue & 0xFF));
            } else {
                imgData.putFloat((((pixelValue >> 16) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat((((pixelValue >> 8) & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat(((pixelValue & 0xFF) - IMAGE_MEAN) / IMAGE_STD);
            }
        }

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        // Keys 0 to 3 must follow the model's output order: boxes, classes, scores, count.
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);

        // The count arrives as a float and is capped at NUM_DETECTIONS, the number of rows the
        // arrays hold. For example, 12.0 gives 10.
        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        final List<Recognition> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            // The model gives boxes as top, left, bottom, right, but RectF takes left, top, right,
            // bottom, so the indices are swapped and then scaled. For example, [0.1, 0.2, 0.5,
            // 0.6] becomes (64, 32, 192, 160).
            final RectF detection =
                    new RectF(
                            outputLocations[0][i][1] * INPUT_SIZE,
                            outputLocations[0][i][0] * INPUT_SIZE,
                            outputLocations[0][i][3] * INPUT_SIZE,
                            outputLocations[0][i][2] * INPUT_SIZE);
            // The class arrives as a float and is truncated to an int index.
            int labelIndex = (int) outputClasses[0][i];
            String title = labelIndex >= 0 && labelIndex < labels.size() ? labels.get(labelIndex) : "???";
            recognitions.add(new Recognition("" + i, title, outputScores[0][i], detection));
        }
        return recognitions;
    }
}
