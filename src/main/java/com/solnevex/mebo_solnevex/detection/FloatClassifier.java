/*
 * Float variant of the classifier. Each pixel's three channels are scaled to the range -1 to 1 and
 * written as floats into the shared input buffer. The interpreter fills a 1024-float output per
 * image, and getOutput repacks those floats as bytes, so callers get the same byte array shape as
 * from the quantized variant.
 */
package com.solnevex.mebo_solnevex.detection;

import android.app.Activity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class FloatClassifier extends Classifier {

  protected float[][] probabilities = null;
    protected float[][][][] outputs = null;


  /**
   * Initializes a {@code FloatClassifier}.
   */
  public FloatClassifier(Activity activity, Device device, int numThreads, int testBatchSize) throws IOException {
    super(activity, device, numThreads, testBatchSize);


    probabilities = new float[1][getNumLabels()];
      // One 1024-float row per batch slot. Registering it under output index 0 lets runInference
      // fill it in place.
      outputs = new float[testBatchSize][1][1][1024];

      outputMap = new HashMap<>();
      outputMap.put(0, outputs);
  }

  @Override
  protected void addPixelValue(int pixelValue) {
    // Example: a channel value of 255 gives (255-127.5)/127.5 = 1.0, and 0 gives -1.0.
    imgData.putFloat(((((pixelValue >> 16) & 0xFF)-127.5f)/127.5f));
    imgData.putFloat(((((pixelValue >> 8) & 0xFF)-127.5f)/127.5f));
    imgData.putFloat((((pixelValue & 0xFF)-127.5f)/127.5f));
  }

  @Override
  protected float getProbability(int labelIndex) {
    return probabilities[0][labelIndex];
  }

  @Override
  protected byte[][][][] getOutput() {

      // Each float output becomes four bytes.
      byte[][][][] newOutputs = new byte[outputs.length][1][1][outputs[0][0][0].length * 4];
      // Copies one row per image in the batch. 1024 floats give 4096 bytes per row.
      for (int i = 0; i < outputs.length; ++i) {
          for (int j = 0; j < outputs[0][0][0].length; ++j) {
              // ByteBuffer.wrap defaults to big-endian, so each float's four bytes are big-endian
              // regardless of the input buffer's native order.
              ByteBuffer.wrap(newOutputs[i][0][0], j * 4, 4).putFloat(outputs[i][0][0][j]);
          }
      }

    return newOutputs;
  }

  @Override
  protected void setProbability(int labelIndex, Number value) {
    probabilities[0][labelIndex] = value.floatValue();
  }

  @Override
  protected String getLabelPath() {
    return "labels_imagenet_slim.txt";
  }

  @Override
  protected String getModelPath() {
    return "customized.tflite";
  }


  @Override
  protected int getNumBytesPerChannel() {
    return 4; // Float.SIZE / Byte.SIZE;
  }

  @Override
  protected void runInference() {

      Object[] inputArray = {imgData};
      tflite.runForMultipleInputsOutputs(inputArray, outputMap);
  }
}
