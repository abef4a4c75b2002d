/*
 * Checked exception type that carries only a message string.
 */
package com.solnevex.mebo_solnevex.grab;

public class BehaviorException extends Exception {
    public BehaviorException(String s) {
        super(s);
    }
}
