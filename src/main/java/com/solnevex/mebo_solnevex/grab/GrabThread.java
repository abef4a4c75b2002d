/*
 * Runs GrabTask's cycle on its own thread while FullscreenActivity.autonomous is set. A pass
 * starts at most every 400 ms; each pass tries a grab, and only if both the approach and the lift
 * succeed does it place the object.
 */
package com.solnevex.mebo_solnevex.grab;

import com.solnevex.mebo_solnevex.FullscreenActivity;

class GrabThread extends Thread {
    // the task this thread drives
    final GrabTask owner;
    GrabThread(GrabTask outer) {
        owner = outer;
    }

    @Override
    public void run() {
        // Starts from a pickup search with the arm pose and turning speed reset.
        owner.placeEnabled = false;
        owner.robot.setArm(new int[]{100, owner.wristUdPosition, 48, 1});
        owner.speed = 1;
        while (FullscreenActivity.autonomous) {
            try {
                if (System.currentTimeMillis() - owner.lastApproachTime > 400) {
                    // scan for pickup target

                    if (owner.tryGrab()) {
                        // pick the object up
                        if (owner.liftObject()) {

                            // place object in bin if grab is successful

                            owner.placeObject();
                        }
                    }
                    // Set after the whole pass, including any placing, so the 400 ms gap counts
                    // from its end.
                    owner.lastApproachTime = System.currentTimeMillis();

                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interrupts and index errors are logged and the loop continues; only autonomous
                // mode ending stops it.
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        owner.status = "Relaxing";
        owner.placeEnabled = false;
        owner.pickupEnabled = false;
    }
}
