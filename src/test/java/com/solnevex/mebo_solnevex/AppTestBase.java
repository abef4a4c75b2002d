/*
 * Shared setup and helpers for the Robolectric tests of the control screen. Before each test it
 * starts a RobotStandIn, points the robot.address system property at its url and clears
 * FullscreenActivity's static connected and autonomous flags. After each test it closes any opened
 * screen, waits for the polling thread to end and stops the server. Tests open the screen through
 * startControlScreen, then use waitFor to idle the main looper until replies arrive, and received
 * to check which commands reached the robot side.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.solnevex.mebo_solnevex.grab.Behavior;
import com.solnevex.mebo_solnevex.grab.ExampleStore;

import java.util.ArrayList;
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
        // These statics outlive an activity, so values from a previous test would otherwise carry
        // over.
        FullscreenActivity.connected = false;
        FullscreenActivity.autonomous = false;
    }

    @After
    public void stopAll() throws Exception {
        FullscreenActivity.autonomous = false;
        // Only tests that called startControlScreen have a controller to close.
        if (controller != null) {
            closeControlScreen();
        }
        FullscreenActivity.connected = false;
        // Stopped last, after the screen and its polling thread are gone, so no late request is
        // sent to a stopped server.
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
        // A far-off expiry keeps the licence valid throughout the test.
        writeLicence("2099-12-31 11:00:00");
        controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
        activity = controller.get();
        // setup() runs create, start and resume; the connection completes later on the main
        // looper, which waitFor idles.
        waitFor("connection", () -> FullscreenActivity.connected);
        return activity;
    }

    /** Idles the main looper, where Volley delivers replies, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Fifteen-second limit. Each pass idles the looper first so queued replies run before the
        // check, then sleeps 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only when the deadline passes with the condition still false.
        fail("timed out waiting for " + what);
    }

    /** True once the stand-in has received a command starting with the given text. */
    protected boolean received(String command) {
        // Prefix match, so "ARM_UP" also matches "ARM_UP=100".
        for (String c : robotStandIn.received()) {
            if (c.startsWith(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives every built-in task's categories empty example lists, as a fresh process has: the
     * behaviours are singletons whose examples outlive a test (and a closed activity).
     */
    protected static void forgetExamples() {
        for (ExampleStore.PolicyMode mode : ExampleStore.PolicyMode.values()) {
            // The loop leaves BLOCKLY's behaviour untouched.
            if (mode == ExampleStore.PolicyMode.BLOCKLY) {
                continue;
            }
            Behavior behavior = ExampleStore.getBehavior(mode);
            for (String name : behavior.getTargetNames()) {
                // Both the true and the false lists of each category are emptied.
                for (boolean current : new boolean[]{true, false}) {
                    behavior.putImages(new ArrayList<byte[]>(), name, current);
                    behavior.putPoints(new ArrayList<float[]>(), name, current);
                    behavior.putLabels(new ArrayList<String>(), name, current);
                    behavior.putScores(new ArrayList<Float>(), name, current);
                }
                // Bounds are kept per category only, without the flag.
                behavior.setBounds(new ArrayList<RectF>(), name);
            }
        }
    }

    /** Picks an entry of the task spinner as the user does, and lets its listener run. */
    protected void selectTask(String entry) {
        Spinner spinner = activity.findViewById(R.id.task_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (entry.equals(spinner.getItemAtPosition(i))) {
                // false turns off the selection animation; the idle then lets the selection
                // listener run before returning.
                spinner.setSelection(i, false);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("the task spinner lists no " + entry);
    }

    /** A touch-down at (x, y), all that the unclickable autonomous button receives of a tap. */
    protected static void touchDown(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Metadata 0 and a single pointer; only ACTION_DOWN is sent, and the event is recycled
        // once dispatched.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }

    /**
     * Ends the control screen and waits until its polling thread has left its loop. The loop
     * checks the static running flag only between passes (a pass may sleep 2 s), and the next
     * screen's onCreate sets that flag again, so a loop not yet ended would keep running beside
     * the next screen's.
     */
    protected void closeControlScreen() throws Exception {
        // Steps through pause, stop and destroy in the order Android runs them when a screen ends.
        controller.pause().stop().destroy();
        waitForThreadsToEnd("PollingTask");
    }

    /** Waits until no thread runs code of a class whose name ends with the given text. */
    protected static void waitForThreadsToEnd(String classNameEnd) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Ten-second limit, checked every 20 ms.
        while (threadRuns(classNameEnd)) {
            if (System.currentTimeMillis() > end) {
                fail("a thread of " + classNameEnd + " did not end");
            }
            Thread.sleep(20);
        }
    }

    private static boolean threadRuns(String classNameEnd) {
        // Searches every frame of every thread's stack, not just the top one, so a thread sleeping
        // inside a PollingTask method still counts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // Matching the end of the name also catches nested classes named like
                // Outer$PollingTask.
                if (frame.getClassName().endsWith(classNameEnd)) {
                    return true;
                }
            }
        }
        return false;
    }
}
