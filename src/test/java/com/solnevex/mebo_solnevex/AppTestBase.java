package com.solnevex.mebo_solnevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.RobotStandIn;

/**
 * Starts each test with the robot stand-in on this machine and the robot address pointed at it;
 * {@link #startControlScreen()} writes, as the test's own call, the preferences a confirmed
 * purchase leaves and opens the control screen as the app does.
 */
public abstract class AppTestBase {
    protected RobotStandIn robotStandIn;
    protected ActivityController<FullscreenActivity> controller;
    protected FullscreenActivity activity;

    @Before
    public void startRobot() throws Exception {
        robotStandIn = new RobotStandIn(0);
        robotStandIn.start();
        System.setProperty("robot.address", robotStandIn.url());
        FullscreenActivity.connected = false;
        FullscreenActivity.autonomous = false;
    }

    @After
    public void stopAll() throws Exception {
        FullscreenActivity.autonomous = false;
        if (controller != null) {
            controller.pause().stop().destroy();
            // a poll still asleep would carry on with the next test's activity once it sets running
            waitFor("the polling thread to end", () -> !pollingThreadAlive());
        }
        FullscreenActivity.connected = false;
        robotStandIn.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The preferences LoginActivity leaves after the licence server confirms a purchase. */
    protected static void writeLicence(String expireAt) {
        new com.securepreferences.SecurePreferences(context(), "", "my_prefs.xml").edit()
                .putString("UID", "test-user")
                .putString("expireAt", expireAt)
                .putString("activated", "1")
                .commit();
    }

    /** Opens the control screen behind a licence and waits until it has connected. */
    protected FullscreenActivity startControlScreen() throws Exception {
        writeLicence("2099-12-31 11:00:00");
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        waitFor("connection", () -> FullscreenActivity.connected);
        return activity;
    }

    /** Idles the main looper, where Volley delivers replies, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** True while a control screen's polling thread runs; it ends at its next check of running. */
    protected static boolean pollingThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(FullscreenActivity.class.getName() + "$")
                        && frame.getClassName().endsWith("PollingTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True once the stand-in has received a command starting with the given text. */
    protected boolean received(String command) {
        for (String c : robotStandIn.received()) {
            if (c.startsWith(command)) {
                return true;
            }
        }
        return false;
    }
}
