/*
 * Checks the robot protocol through robotStandIn. It covers the order in which the control
 * screen's poll sends the six motor values and the true or false answer of Robot.pickUp after it
 * moves the arm and claw. It also covers how reported wrist positions land in jointValues. pickUp
 * blocks until a reply arrives on the main looper, so it runs on its own thread while waitFor lets
 * the looper work.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the robot's commands rest on: the poll's command order, pickUp's answer and the
 * parsing of joint replies.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotTest extends AppTestBase {

    @Test
    public void pollPairsTheSixValuesWithTheCommandsInOrder() throws Exception {
        startControlScreen();
        // Distinct values with alternating signs make a swapped pair or a lost sign show as a
        // mismatch.
        int[] values = {11, -22, 33, -44, 55, 66};
        for (int i = 0; i < values.length; i++) {
            activity.motorValues[i] = values[i];
        }
        List<String> poll = List.of("WHEEL_LEFT_FORWARD=11", "WHEEL_RIGHT_FORWARD=-22", "ARM_UP=33",
                "WRIST_UD_UP=-44", "WRIST_ROTATE_LEFT=55", "CLAW_POSITION=66");
        // indexOfSubList needs all six commands adjacent and in this order somewhere in what was
        // received; any later poll counts as well.
        waitFor("a poll in order " + poll,
                () -> Collections.indexOfSubList(robotStandIn.received(), poll) >= 0);
    }

    @Test
    public void pickUpTellsWhetherTheClawHoldsSomething() throws Exception {
        RequestQueue previous = Robot.requestQueue;
        // A cacheless queue over HurlStack sends each request over HTTP to robotStandIn. The
        // previous queue is put back in finally, so later tests keep it.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        queue.start();
        Robot.requestQueue = queue;
        try {
            robotStandIn.setHolding(true);
            assertTrue(pickUp());
            // lowered, closed and lifted: the claw stopped on the object
            assertArrayEquals(new int[]{60, 60}, new int[]{robotStandIn.joints()[0], robotStandIn.joints()[3]});
            // With holding false the claw closes on nothing, so pickUp answers false.
            robotStandIn.setHolding(false);
            assertFalse(pickUp());
            // after a miss the claw is shut: the next pick-up opens it as the arm goes down
            robotStandIn.setHolding(true);
            assertTrue(pickUp());
        } finally {
            queue.stop();
            Robot.requestQueue = previous;
        }
    }

    /** Runs pickUp on a behaviour thread while the main looper, where the reply arrives, idles. */
    private boolean pickUp() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The reference stays null until pickUp returns, which is the change waitFor watches for.
        new Thread(() -> result.set(Robot.getInstance().pickUp())).start();
        waitFor("pickUp's answer", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void wristRepliesLandInTheirJointValues() throws Exception {
        startControlScreen();
        SeekBar wristUd = activity.findViewById(R.id.seekBar2);
        SeekBar wristRotate = activity.findViewById(R.id.seekBar3);
        wristRotate.setProgress(100);
        // Only the rotation is moved; joint 2 reaching 100 shows the move arrived before the
        // releases below.
        waitFor("the wrist turned", () -> robotStandIn.joints()[2] == 100);
        activity.onStopTrackingTouch(wristRotate);
        activity.onStopTrackingTouch(wristUd);
        // The up-down wrist was never moved, so 50 checks that its unchanged position is still
        // read back into jointValues[1].
        waitFor("both wrist positions", () -> activity.jointValues[1] == 50 && activity.jointValues[2] == 100);
    }
}
