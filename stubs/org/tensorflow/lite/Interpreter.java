/*
 * Runs no model. runForMultipleInputsOutputs needs resizeInput to have set the shape first. It
 * unpacks the one input buffer into packed RGB per image with readImages, then picks describe or
 * detect from the number and types of the registered outputs, and detect labels regions with
 * colourClass. The real Interpreter reads its input and output shapes from the model and fills
 * every output by running it, so it needs no resizeInput before a run. Once close is called, every
 * other call here throws.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stands for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite). The served AAR's
 * native library is built for Android and cannot load on this JVM, and an interpreter of real
 * models would outgrow its callers. This one computes its outputs from the input it is given and
 * accepts the model bytes without reading them (the app's .tflite assets are placeholders). It
 * chooses the work by the outputs its caller registers:
 * <ul>
 * <li>one output {@code byte[B][1][1][D]} (QuantizedClassifier): per image a D-value descriptor,
 * the image's grey thumbnail of sqrt(D) x sqrt(D) cells (16 x 16 for D = 256), each cell the mean
 * grey 0..255 of its pixels;</li>
 * <li>four outputs {@code float[1][N][4]}, {@code float[1][N]}, {@code float[1][N]},
 * {@code float[1]} (TfDetector, an SSD-style detector): boxes around the regions of the first image
 * that differ from its dominant colour, as top, left, bottom, right in 0..1; a class index by the
 * region's colour (the order of labelmap.txt: red, orange, yellow, green, cyan, blue, purple, pink,
 * white, grey, black); a score in (0.5, 1]; and the count. Best score first, unused rows zero.</li>
 * </ul>
 * The input is one ByteBuffer of RGB images in row order, whose shape [B, H, W, 3] the caller
 * gives with resizeInput (the placeholder model declares none). The buffer's size then tells one
 * byte per channel (0..255) from one float per channel (-1..1, in the buffer's byte order).
 * Threads and delegates only choose where the real runtime computes; the outputs do not depend on
 * them, and this stand-in computes on the calling thread.
 */
public final class Interpreter {

    /** A pixel differs from the dominant colour when one channel is further than this from it. */
    private static final int DIFF_THRESHOLD = 40;

    /** Regions are joined on a grid of about this many cells along the shorter side. */
    private static final int GRID_CELLS = 80;

    /** Class indices of the colour families, the line numbers of labelmap.txt. */
    private static final int RED = 0, ORANGE = 1, YELLOW = 2, GREEN = 3, CYAN = 4, BLUE = 5,
            PURPLE = 6, PINK = 7, WHITE = 8, GREY = 9, BLACK = 10;

    /** [batch, height, width, 3], set by resizeInput. */
    private int[] inputShape;

    private boolean closed = false;

    /**
     * Only a null or empty buffer is refused and the options are ignored, whereas the real
     * constructor parses the model and throws on bytes that are not a valid model.
     */
    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (byteBuffer == null || byteBuffer.capacity() == 0) {
            throw new IllegalArgumentException("Model ByteBuffer should be a non-empty ByteBuffer.");
        }
    }

    public void resizeInput(int idx, int[] dims) {
        checkNotClosed();
        if (idx != 0) {
            throw new IllegalArgumentException("Invalid input Tensor index: " + idx);
        }
        // The real resizeInput takes any input index the model has and any shape; this stub
        // accepts only input 0, with four dimensions ending in 3.
        if (dims == null || dims.length != 4 || dims[0] < 1 || dims[1] < 1 || dims[2] < 1 || dims[3] != 3) {
            throw new IllegalArgumentException("Input shape must be [batch, height, width, 3].");
        }
        inputShape = dims.clone();
    }

    /**
     * Fills the registered output arrays in place, as the real interpreter does.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        checkNotClosed();
        // The real interpreter accepts several inputs, and arrays as well as buffers; here exactly
        // one ByteBuffer is allowed.
        if (inputs == null || inputs.length != 1 || !(inputs[0] instanceof ByteBuffer)) {
            throw new IllegalArgumentException("Expected one ByteBuffer input.");
        }
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Input error: Outputs should not be null or empty.");
        }
        if (inputShape == null) {
            throw new IllegalStateException("Input shape unknown: the placeholder model declares none, give it with resizeInput.");
        }
        int[][] images = readImages((ByteBuffer) inputs[0]);
        // Work is chosen from the output types, not from a model's graph. Any other combination is
        // refused, where the real interpreter would fill whatever outputs its model has.
        if (outputs.size() == 1 && outputs.get(0) instanceof byte[][][][]) {
            describe(images, (byte[][][][]) outputs.get(0));
        } else if (outputs.size() == 4 && outputs.get(0) instanceof float[][][] && outputs.get(1) instanceof float[][]
                && outputs.get(2) instanceof float[][] && outputs.get(3) instanceof float[]) {
            detect(images[0], (float[][][]) outputs.get(0), (float[][]) outputs.get(1),
                    (float[][]) outputs.get(2), (float[]) outputs.get(3));
        } else {
            throw new IllegalArgumentException("No work known for the outputs " + outputs.keySet() + " of these types.");
        }
    }

    public void close() {
        // Closing here only sets the flag that checkNotClosed reads, whereas the real close frees
        // the native interpreter.
        closed = true;
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
    }

    /**
     * One array of packed 0xRRGGBB pixels per image of the batch, read from the start of the
     * buffer whatever its position.
     */
    private int[][] readImages(ByteBuffer buffer) {
        int batch = inputShape[0];
        int pixels = inputShape[1] * inputShape[2];
        long values = (long) batch * pixels * 3;
        long bytesPerChannel = buffer.capacity() / values;
        if (bytesPerChannel * values != buffer.capacity() || (bytesPerChannel != 1 && bytesPerChannel != 4)) {
            throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor of shape [" + batch + ", "
                    + inputShape[1] + ", " + inputShape[2] + ", 3] from a Java Buffer with " + buffer.capacity() + " bytes.");
        }
        int[][] images = new int[batch][pixels];
        int index = 0;
        for (int b = 0; b < batch; b++) {
            for (int p = 0; p < pixels; p++) {
                int rgb = 0;
                for (int c = 0; c < 3; c++) {
                    int value;
                    if (bytesPerChannel == 1) {
                        value = buffer.get(index) & 0xFF;
                        index += 1;
                    } else {
                        // -1..1 back to 0..255, the scaling the app's float models take.
                        value = Math.round(buffer.getFloat(index) * 127.5f + 127.5f);
                        value = Math.max(0, Math.min(255, value));
                        index += 4;
                    }
                    rgb = (rgb << 8) | value;
                }
                images[b][p] = rgb;
            }
        }
        return images;
    }

    private static int grey(int rgb) {
        return (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
    }

    /**
     * Per image a grey thumbnail: cell (row, column) of side x side goes to index row * side +
     * column, as an unsigned byte.
     */
    private void describe(int[][] images, byte[][][][] output) {
        int height = inputShape[1];
        int width = inputShape[2];
        for (int b = 0; b < output.length && b < images.length; b++) {
            byte[] descriptor = output[b][0][0];
            int side = (int) Math.round(Math.sqrt(descriptor.length));
            if (side * side != descriptor.length) {
                throw new IllegalArgumentException("Descriptor length " + descriptor.length + " is not a square.");
            }
            for (int cy = 0; cy < side; cy++) {
                int y0 = cy * height / side;
                int y1 = Math.max(y0 + 1, (cy + 1) * height / side);
                for (int cx = 0; cx < side; cx++) {
                    int x0 = cx * width / side;
                    int x1 = Math.max(x0 + 1, (cx + 1) * width / side);
                    long sum = 0;
                    for (int y = y0; y < y1; y++) {
                        for (int x = x0; x < x1; x++) {
                            sum += grey(images[b][y * width + x]);
                        }
                    }
                    descriptor[cy * side + cx] = (byte) (sum / ((y1 - y0) * (x1 - x0)));
                }
            }
        }
    }

    /**
     * Finds the dominant colour (the fullest of 64 bins, four levels a channel, averaged), marks
     * the pixels that differ from it, joins marked cells (a quarter of a cell's pixels or more) of a
     * coarse grid into 8-connected regions, drops regions under a thousandth of the grid, and boxes
     * each region's marked pixels. Score: 0.5 + a quarter of (fill of the box + mean contrast), so a
     * solid region far from the background scores near 1.
     */
    private void detect(int[] image, float[][][] boxes, float[][] classes, float[][] scores, float[] count) {
        int height = inputShape[1];
        int width = inputShape[2];
        int maxDetections = boxes[0].length;
        if (classes[0].length < maxDetections || scores[0].length < maxDetections || count.length < 1) {
            throw new IllegalArgumentException("Detector outputs disagree on the number of detections.");
        }

        int[] binCount = new int[64];
        long[][] binSum = new long[64][3];
        for (int rgb : image) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            int bin = ((r >> 6) << 4) | ((g >> 6) << 2) | (b >> 6);
            binCount[bin]++;
            binSum[bin][0] += r;
            binSum[bin][1] += g;
            binSum[bin][2] += b;
        }
        int dominant = 0;
        for (int bin = 1; bin < 64; bin++) {
            if (binCount[bin] > binCount[dominant]) {
                dominant = bin;
            }
        }
        int bgR = (int) (binSum[dominant][0] / binCount[dominant]);
        int bgG = (int) (binSum[dominant][1] / binCount[dominant]);
        int bgB = (int) (binSum[dominant][2] / binCount[dominant]);

        // Difference of each pixel from the dominant colour, 0 where it does not count.
        int[] difference = new int[image.length];
        for (int p = 0; p < image.length; p++) {
            int rgb = image[p];
            int d = Math.max(Math.abs(((rgb >> 16) & 0xFF) - bgR),
                    Math.max(Math.abs(((rgb >> 8) & 0xFF) - bgG), Math.abs((rgb & 0xFF) - bgB)));
            difference[p] = d > DIFF_THRESHOLD ? d : 0;
        }

        int cell = Math.max(1, Math.min(width, height) / GRID_CELLS);
        int gridW = (width + cell - 1) / cell;
        int gridH = (height + cell - 1) / cell;
        boolean[] marked = new boolean[gridW * gridH];
        for (int gy = 0; gy < gridH; gy++) {
            for (int gx = 0; gx < gridW; gx++) {
                int differing = 0, total = 0;
                for (int y = gy * cell; y < Math.min(height, (gy + 1) * cell); y++) {
                    for (int x = gx * cell; x < Math.min(width, (gx + 1) * cell); x++) {
                        total++;
                        if (difference[y * width + x] > 0) {
                            differing++;
                        }
                    }
                }
                marked[gy * gridW + gx] = differing * 4 >= total;
            }
        }

        // Each found region: top, left, bottom, right (0..1), class, score.
        List<float[]> found = new ArrayList<>();
        int minCells = Math.max(2, gridW * gridH / 1000);
        boolean[] seen = new boolean[marked.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < marked.length; start++) {
            if (!marked[start] || seen[start]) {
                continue;
            }
            List<Integer> cells = new ArrayList<>();
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int c = queue.poll();
                cells.add(c);
                int cx = c % gridW, cy = c / gridW;
                for (int ny = Math.max(0, cy - 1); ny <= Math.min(gridH - 1, cy + 1); ny++) {
                    for (int nx = Math.max(0, cx - 1); nx <= Math.min(gridW - 1, cx + 1); nx++) {
                        int n = ny * gridW + nx;
                        if (marked[n] && !seen[n]) {
                            seen[n] = true;
                            queue.add(n);
                        }
                    }
                }
            }
            if (cells.size() < minCells) {
                continue;
            }

            int top = height, left = width, bottom = -1, right = -1;
            long differing = 0, sumDifference = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int c : cells) {
                int cx = c % gridW, cy = c / gridW;
                for (int y = cy * cell; y < Math.min(height, (cy + 1) * cell); y++) {
                    for (int x = cx * cell; x < Math.min(width, (cx + 1) * cell); x++) {
                        int d = difference[y * width + x];
                        if (d > 0) {
                            top = Math.min(top, y);
                            bottom = Math.max(bottom, y);
                            left = Math.min(left, x);
                            right = Math.max(right, x);
                            differing++;
                            sumDifference += d;
                            int rgb = image[y * width + x];
                            sumR += (rgb >> 16) & 0xFF;
                            sumG += (rgb >> 8) & 0xFF;
                            sumB += rgb & 0xFF;
                        }
                    }
                }
            }
            float fill = differing / (float) ((bottom - top + 1) * (right - left + 1));
            float contrast = sumDifference / (differing * 255f);
            float score = Math.min(1f, 0.5f + 0.25f * (fill + contrast));
            int cls = colourClass((int) (sumR / differing), (int) (sumG / differing), (int) (sumB / differing));
            found.add(new float[]{top / (float) height, left / (float) width,
                    (bottom + 1) / (float) height, (right + 1) / (float) width, cls, score});
        }

        Collections.sort(found, new Comparator<float[]>() {
            @Override
            public int compare(float[] a, float[] b) {
                return Float.compare(b[5], a[5]);
            }
        });
        int n = Math.min(found.size(), maxDetections);
        for (int i = 0; i < maxDetections; i++) {
            float[] region = i < n ? found.get(i) : new float[6];
            boxes[0][i][0] = region[0];
            boxes[0][i][1] = region[1];
            boxes[0][i][2] = region[2];
            boxes[0][i][3] = region[3];
            classes[0][i] = region[4];
            scores[0][i] = region[5];
        }
        count[0] = n;
    }

    /** The colour family of a mean colour, by brightness, saturation and hue. */
    private static int colourClass(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        if (max < 50) {
            return BLACK;
        }
        int chroma = max - min;
        if (chroma * 4 < max) {
            return max > 200 ? WHITE : GREY;
        }
        float hue;
        if (max == r) {
            hue = 60f * (g - b) / chroma;
        } else if (max == g) {
            hue = 60f * (b - r) / chroma + 120f;
        } else {
            hue = 60f * (r - g) / chroma + 240f;
        }
        if (hue < 0) {
            hue += 360f;
        }
        if (hue < 15 || hue >= 345) {
            return RED;
        } else if (hue < 45) {
            return ORANGE;
        } else if (hue < 70) {
            return YELLOW;
        } else if (hue < 165) {
            return GREEN;
        } else if (hue < 195) {
            return CYAN;
        } else if (hue < 255) {
            return BLUE;
        } else if (hue < 290) {
            return PURPLE;
        }
        return PINK;
    }

    /** Options of the interpreter; they do not change what this stand-in computes. */
    public static class Options {

        public Options() {
        }

        /** The real runtime's thread count; this stand-in computes on the calling thread. */
        public Options setNumThreads(int numThreads) {
            return this;
        }

        /** The real runtime's hardware delegate; this stand-in computes on the CPU. */
        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }
}
