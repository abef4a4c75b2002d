/*
 * Quantized variant of the classifier. Pixels go into the input buffer as raw 0 to 255 channel
 * bytes, and the interpreter writes 256 output bytes per image straight into the array registered
 * as output 0. getOutput returns that array.
 */
package com.solnevex.mebo_solnevex.detection;

import android.app.Activity;

import java.io.IOException;
import java.util.HashMap;

public class QuantizedClassifier extends Classifier {

  /** An array to hold inference results. */
  private byte[][] quantizedProbabilities = null;
  protected byte[][][][] quantizedOutputs = null;


  /**
   * Initializes a {@code QuantizedClassifier}.
   */
  QuantizedClassifier(Activity activity, Device device, int numThreads, int testBatchSize) throws IOException {
    super(activity, device, numThreads, testBatchSize);


    quantizedProbabilities = new byte[1][getNumLabels()];
    quantizedOutputs = new byte[testBatchSize][1][1][256];

    outputMap = new HashMap<>();
    outputMap.put(0, quantizedOutputs);
  }

  @Override
  protected void addPixelValue(int pixelValue) {
    // Casting to byte keeps the low eight bits, so the bit pattern of 200 is kept even though Java
    // shows it as -56.
    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
    imgData.put((byte) (pixelValue & 0xFF));
  }

  @Override
  protected float getProbability(int labelIndex) {
    // Java bytes are signed: masking reads the stored value back as 0..255.
    return (float) (quantizedProbabilities[0][labelIndex] & 0xFF);
  }

  @Override
  protected byte[][][][] getOutput() {
    // Returns the live array the interpreter writes into, so the next run overwrites data a caller
    // still holds.
    return quantizedOutputs;
  }

  @Override
  protected void setProbability(int labelIndex, Number value) {
    // byteValue truncates and then keeps the low eight bits: a smoothed 200.7 becomes 200, is
    // stored as -56, and getProbability reads it back as 200.
    quantizedProbabilities[0][labelIndex] = value.byteValue();
  }

  @Override
  protected String getLabelPath() {
    return "labels_mobilenet_quant_v1_224.txt";
  }

  @Override
  protected String getModelPath() {
    return "customized.tflite";
  }


  @Override
  protected int getImageSizeX() {
    return 224;
  }

  @Override
  protected int getImageSizeY() {
    return 224;
  }

  @Override
  protected int getNumBytesPerChannel() {
    return 1; // Quantized model does not require float normalization.
  }

  @Override
  protected void runInference() {
    Object[] inputArray = {imgData};
    tflite.runForMultipleInputsOutputs(inputArray, outputMap);
  }
}
