/*
 * Construction and close() do nothing in this stub, unlike TensorFlow Lite's GpuDelegate, which
 * creates a native GPU delegate and frees it on close.
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

/**
 * Stands for TensorFlow Lite's GPU delegate (org.tensorflow:tensorflow-lite-gpu). The served AAR's
 * native library is built for Android and cannot load on this JVM, and an interpreter of real
 * models would outgrow its callers: the stand-in Interpreter computes every output on the calling
 * thread, so this delegate holds no GPU resources and close() has nothing to release.
 */
public class GpuDelegate implements Delegate {

    public GpuDelegate() {
    }

    public void close() {
    }
}
