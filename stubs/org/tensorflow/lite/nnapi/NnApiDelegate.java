/*
 * close() releases nothing in this stub, unlike TensorFlow Lite's NnApiDelegate, which frees its
 * native delegate on close.
 */
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

/**
 * Stands for TensorFlow Lite's NNAPI delegate (org.tensorflow:tensorflow-lite). The served AAR's
 * native library is built for Android and cannot load on this JVM, and an interpreter of real
 * models would outgrow its callers: the stand-in Interpreter computes every output on the calling
 * thread, so this delegate holds no accelerator and close() has nothing to release.
 */
public class NnApiDelegate implements Delegate {

    public NnApiDelegate() {
    }

    public void close() {
    }
}
