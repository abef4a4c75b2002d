package org.tensorflow.lite;

/**
 * Stands for TensorFlow Lite's Delegate (org.tensorflow:tensorflow-lite), the type that
 * Interpreter.Options.addDelegate takes. The served AAR's native library is built for Android and
 * cannot load on this JVM, so the stand-in Interpreter of this folder is used instead; a delegate
 * only chooses the hardware the real runtime computes on, which the stand-in does not model.
 */
public interface Delegate {
}
