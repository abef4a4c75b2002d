/*
 * Clears the behavior's active flag and bounds2, then on each 10 ms tick calls the loop step once
 * lastWaitTime is over 100 ms old. When the mode ends it marks the behavior inactive with status
 * Relaxing.
 */
package com.solnevex.mebo_solnevex.grab;

import com.solnevex.mebo_solnevex.FullscreenActivity;

/**
 * Runs FollowBehavior.runFollowLoop, which loops every 100 ms until autonomous mode is off.
 */
class StatusPollThread extends Thread {
    // the behavior this thread drives
    final FollowBehavior owner;
    StatusPollThread(FollowBehavior outer) {
        owner = outer;
    }

    @Override
    public void run() {

        owner.active = false;
        owner.bounds2 = null;
        while (FullscreenActivity.autonomous) {
            try {
                if (System.currentTimeMillis() - owner.lastWaitTime > 100) {
                    FollowBehavior.runFollowLoop(owner);

                    // Set after the call returns, so the 100 ms gap counts from the end of each
                    // step.
                    owner.lastWaitTime = System.currentTimeMillis();
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Errors are logged and the loop keeps running until autonomous mode ends.
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        owner.status = "Relaxing";
        owner.active = false;
    }
}
