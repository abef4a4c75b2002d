/*
 * Runs the exploring loop of a WaterBinBehavior on its own thread while autonomous mode is on,
 * then switches off its pickup and place flags and sets its status back to Relaxing.
 */
package com.solnevex.mebo_solnevex.grab;

import com.solnevex.mebo_solnevex.FullscreenActivity;

class BinLoopThread extends Thread {

    final WaterBinBehavior bin;

    BinLoopThread(WaterBinBehavior behavior) {
        this.bin = behavior;
    }

    @Override
    public void run() {
        bin.pickupEnabled = false;
        while(FullscreenActivity.autonomous) {
            try {
                // Polls every 10 ms but explores only after more than 100 ms have passed since the
                // previous explore returned, and explore itself may block for seconds.
                if (System.currentTimeMillis() - bin.lastStepTime > 100) {
                    bin.explore();
                    bin.lastStepTime = System.currentTimeMillis();
                }
                sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        bin.status = "Relaxing";
        bin.pickupEnabled = false;
        bin.placeEnabled = false;
    }
}
