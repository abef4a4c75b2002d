package com.solnevex.mebo_solnevex.detection;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Trace;

import com.solnevex.mebo_solnevex.util.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;
import org.tensorflow.lite.support.common.internal.SupportPreconditions;

/** Generic interface for interacting with different recognition engines. */
public abstract class Classifier {
  /** Number of color channels per pixel. */
  private static final int DIM_PIXEL_SIZE = 3;

  private static final Logger logger = new Logger();
  /** The model file memory-mapped from Assets. */
  private MappedByteBuffer tfliteModel;
  /** Optional GPU delegate for accleration. */
  private GpuDelegate gpuDelegate = null;

  /** Optional NNAPI delegate for accleration. */
  private NnApiDelegate nnApiDelegate = null;

  /** An instance of the driver class to run model inference with Tensorflow Lite. */
  protected Interpreter tflite;

  /** Options for configuring the Interpreter. */
  private final Interpreter.Options tfliteOptions;

  /** Labels corresponding to the output of the vision model. */
  private List<String> labels;

  /** ByteBuffer to hold image data, to be feed into Tensorflow Lite as inputs. */
  protected ByteBuffer imgData;

  /**
   * Static, so each constructor overwrites it for every instance, and the last one created wins.
   */
  private static int batchSize = 10;

  /** Outputs of Tensorflow Lite, keyed by output index. */
  protected Map<Integer, Object> outputMap;

  /** Pixels of the current scaled bitmap. */
  private int[] intValues;

  /** Label probabilities smoothed across frames. */
  private float[][] labelProbArray = null;

  /** Initializes a {@code Classifier}. */
  protected Classifier(Activity activity, Device device, int numThreads, int testBatchSize) throws IOException {
    // Load the TFLite model.
    String path = getModelPath();
    SupportPreconditions.checkNotNull(activity, "Context should not be null.");
    SupportPreconditions.checkNotNull(path, "File path cannot be null.");
    // openFd only works on assets stored uncompressed; the mapping uses the start offset and
    // declared length because the asset sits inside the package file.
    AssetFileDescriptor fileDescriptor = activity.getAssets().openFd(path);
    tfliteModel = new FileInputStream(fileDescriptor.getFileDescriptor()).getChannel().map(FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
    // The mapping stays valid once the descriptor is closed.
    fileDescriptor.close();
    tfliteOptions = new Interpreter.Options();

    // CPU adds no delegate. Delegates are kept in fields so close() can release them.
    switch (device) {
      case NNAPI:
        nnApiDelegate = new NnApiDelegate();
        tfliteOptions.addDelegate(nnApiDelegate);
        break;
      case GPU:
        gpuDelegate = new GpuDelegate();
        tfliteOptions.addDelegate(gpuDelegate);
        break;
      case CPU:
        break;
    }
    // Must be set before the input is resized and before imgData is sized from it.
    batchSize = testBatchSize;
    tfliteOptions.setNumThreads(numThreads);
    tflite = new Interpreter(tfliteModel, tfliteOptions);
    // The input takes a whole batch of 224x224 RGB images.
    int[] inputShape = {batchSize, 224, 224, 3};
    // The buffer built below must match this shape exactly. For a batch of 10 float images that is
    // 10*224*224*3*4 = 6,021,120 bytes, and for quantized images 1,505,280.
    tflite.resizeInput(0, inputShape);

    // Loads labels out from the label file.
    String labelPath = getLabelPath();
    SupportPreconditions.checkNotNull(activity, "Context cannot be null.");
    SupportPreconditions.checkNotNull(labelPath, "File path cannot be null.");
    List<String> list = new ArrayList<>();
    BufferedReader br = new BufferedReader(new InputStreamReader(activity.getAssets().open(labelPath)));
    // Each line of the label file is one label, kept in file order. The count of lines gives
    // getNumLabels().
    while (true) {
      String line = br.readLine();
      if (line == null) {
        br.close();
        labels = list;
        // Holds one image's pixels and is reused for every bitmap in the batch.
        intValues = new int[getImageSizeX() * getImageSizeY()];

        imgData =
                ByteBuffer.allocateDirect(
                        batchSize
                                * getImageSizeX()
                                * getImageSizeY()
                                * DIM_PIXEL_SIZE
                                * getNumBytesPerChannel());
        // Native order is needed so the multi-byte values written by putFloat read back correctly
        // in the interpreter.
        imgData.order(ByteOrder.nativeOrder());

            // Three chained smoothing stages. The last row holds the value that is reported.
            labelProbArray = new float[3][getNumLabels()];
        logger.debug("Created a Tensorflow Lite Image Classifier.");

        return;
      } else {
        list.add(line);
      }
    }
  }

  /**
   * Runs inference on the given bitmaps and returns the output of the model.
   */
  public byte[][][][] recognizeImage(List<Bitmap> bitmaps)

  {
    // Log this method so that it can be analyzed with systrace.
    Trace.beginSection("recognizeImage");
    Trace.beginSection("loadImage");


    if (imgData != null) {
      // Rewinding makes each call fill the buffer from the start. More than batchSize bitmaps
      // overflow it. With fewer, the tail keeps the previous call's pixels.
      imgData.rewind();

      for (int i = 0; i < bitmaps.size(); i++) {

        // Scaling without filtering to 224x224 makes the pixel count match intValues.
        Bitmap bitmap = Bitmap.createScaledBitmap(
                bitmaps.get(i), getImageSizeX(), getImageSizeY(), false);

        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Write the pixels into the input buffer.
        int pixel = 0;
        // Pixels are consumed in getPixels' row order. The loop bounds only fix the count,
        // 224*224.
        for (int i2 = 0; i2 < getImageSizeX(); i2++) {
          for (int j = 0; j < getImageSizeY(); j++) {
            int pixelValue = intValues[pixel++];
            addPixelValue(pixelValue);
          }
        }
      }
    }

    Trace.endSection();

    // Run the inference call.

    Trace.beginSection("runInference");

    runInference();
    Trace.endSection();

    // Each stage moves 40% toward its input. Starting from 0 with an input of 1.0, the stages
    // become 0.4, 0.16 and 0.064.
    final float ALPHA = 0.4f;
      // Smooth the results across frames.

      for (int i = 0; i < getNumLabels(); ++i) {
        labelProbArray[0][i] += ALPHA * (getProbability(i) - labelProbArray[0][i]);
      }
      // Stage j reads stage j-1 after its update, so the loop order matters.
      for (int j = 1; j < 3; ++j) {
        for (int i = 0; i < getNumLabels(); ++i) {
          labelProbArray[j][i] += ALPHA * (labelProbArray[j - 1][i] - labelProbArray[j][i]);
        }
      }

      for (int i = 0; i < getNumLabels(); ++i) {
        setProbability(i, labelProbArray[3 - 1][i]);
      }

    return getOutput();

  }

  /** Closes tflite to release resources. */
  public void close() {
    // The interpreter is closed before the delegates it was built with. Each field is nulled, so a
    // second close() does nothing.
    if (tflite != null) {
      tflite.close();
      tflite = null;
    }
    if (gpuDelegate != null) {
      gpuDelegate.close();
      gpuDelegate = null;
    }
    if (nnApiDelegate != null) {
      nnApiDelegate.close();
      nnApiDelegate = null;
    }
    tfliteModel = null;
  }

  /** Get the image size along the x axis. */
  protected int getImageSizeX() {
    return 224;
  }

  /** Get the image size along the y axis. */
  protected int getImageSizeY() {
    return 224;
  }

  /**
   * Takes a Number so each subclass picks its own conversion.
   */
  protected abstract void setProbability(int i, Number probValue);

  protected abstract float getProbability(int i);

  /** Copies a single RGB pixel into the input buffer. */
  protected abstract void addPixelValue(int pixelValue);

  protected abstract void runInference();

  protected abstract byte[][][][] getOutput();

  /** Get the name of the model file stored in Assets. */
  protected abstract String getModelPath();

  /** Get the name of the label file stored in Assets. */
  protected abstract String getLabelPath();

  /** Get the number of bytes that is used to store a single color channel value. */
  protected abstract int getNumBytesPerChannel();

  /** Get the total number of labels. */
  protected int getNumLabels() {
    // Valid only after the constructor has read the label file.
    return labels.size();
  }

  /** Creates a new instance of the {@link Classifier}. */
  public static Classifier create(Activity activity, Model model, Device device, int numThreads, int testBatchSize)
      throws IOException {
    // Any value but QUANTIZED, null included, gives the float classifier.
    if (model == Model.QUANTIZED) {
      return new QuantizedClassifier(activity, device, numThreads, testBatchSize);
    } else {
      return new FloatClassifier(activity, device, numThreads, testBatchSize);
    }
  }

  /** The model type used for classification. */
  public enum Model {
    FLOAT,
    QUANTIZED,
  }

  /** The runtime device type used for executing classification. */
  public enum Device {
    CPU,
    NNAPI,
    GPU
  }

}
