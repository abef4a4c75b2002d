/*
 * Works the control screen's joystick, sliders, lamp button, battery icon, back navigation and
 * connectivity handling, and checks the result at robotStandIn or in the activity's fields. Every
 * test except the connectivity one opens the screen with startControlScreen; the connectivity test
 * needs only the application context and a shadowed ConnectivityManager. Commands reach the robot
 * through the app's poll, so the checks wait for them instead of asserting at once.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.github.controlwear.virtual.joystick.android.JoystickView;

/**
 * The driving controls of the control screen as a user works them, checked at the robot stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest extends AppTestBase {

    @Test
    public void joystickDrivesTheWheels() throws Exception {
        startControlScreen();
        JoystickView joystick = activity.findViewById(R.id.joystickView);
        waitFor("the joystick laid out", () -> joystick.getWidth() > 0);
        // Read after layout; touches are in view coordinates, where the centre is (w/2, h/2).
        float w = joystick.getWidth(), h = joystick.getHeight();
        long down = SystemClock.uptimeMillis();
        // pushed fully up: both wheels forward
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w / 2, 0, 0));
        waitFor("forward", () -> robotStandIn.wheels()[0] > 0 && robotStandIn.wheels()[1] > 0);
        // pushed fully right: turns on the spot, left wheel forward, right wheel back
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, w, h / 2, 0));
        waitFor("a right turn", () -> robotStandIn.wheels()[0] > 0 && robotStandIn.wheels()[1] < 0);
        // released: stops
        joystick.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, w, h / 2, 0));
        waitFor("a stop", () -> robotStandIn.wheels()[0] == 0 && robotStandIn.wheels()[1] == 0);
    }

    @Test
    public void slidersMoveTheArmWristsAndClaw() throws Exception {
        startControlScreen();
        SeekBar arm = activity.findViewById(R.id.seekBar1);
        SeekBar claw = activity.findViewById(R.id.seekBar4);
        // the robot's first claw reply, which sets the claw slider, comes before a user's touch
        waitFor("the claw's first reply", () -> activity.clawKnown);
        arm.setProgress(100);
        ((SeekBar) activity.findViewById(R.id.seekBar2)).setProgress(25);
        ((SeekBar) activity.findViewById(R.id.seekBar3)).setProgress(75);
        claw.setProgress(30);
        // With 50 as the centre, each value matches twice the slider's offset: arm 100 gives (100
        // - 50) * 2 = 100, wrist 25 gives -50, wrist 75 gives 50.
        waitFor("the slider values in the poll", () -> received("ARM_UP=100") && received("WRIST_UD_UP=-50")
                && received("WRIST_ROTATE_LEFT=50") && robotStandIn.joints()[3] == 30);
        waitFor("the arm at the top", () -> robotStandIn.joints()[0] == 100);

        // released as the SeekBar does on touch up: re-centred, stopped, and the arm's reply recorded
        activity.onStopTrackingTouch(arm);
        assertEquals(50, arm.getProgress());
        // last() rather than received(), because ARM_UP=100 was sent too and only the most recent
        // must be the stop.
        waitFor("the arm stopped", () -> last("ARM_UP=").equals("ARM_UP=0"));
        // jointValues[0] holds the arm's reported position, 100 after its climb.
        waitFor("the arm's position", () -> activity.jointValues[0] == 100);

        // the claw keeps its position and its reply is recorded
        activity.onStopTrackingTouch(claw);
        // Unlike the arm, the claw slider keeps its value of 30 on release.
        assertEquals(30, claw.getProgress());
        waitFor("the claw's position", () -> activity.jointValues[3] == 30);
    }

    /** The last command the stand-in received that starts with the given text. */
    private String last(String command) {
        // Empty when nothing matches, so the equals() check fails instead of throwing.
        String found = "";
        for (String c : robotStandIn.received()) {
            if (c.startsWith(command)) {
                found = c;
            }
        }
        return found;
    }

    @Test
    public void lampButtonTogglesTheLampAndItsIcon() throws Exception {
        startControlScreen();
        ImageButton lamp = activity.findViewById(R.id.lampBtn);
        // Robot's lamp state lives across tests: each click must flip it
        for (int click = 0; click < 2; click++) {
            boolean on = !Robot.getInstance().isLampOn();
            lamp.performClick();
            waitFor("lamp " + on, () -> robotStandIn.lampOn() == on);
            // Compared by identity with the activity's icon fields.
            assertSame(on ? activity.lightOnIcon : activity.lightOffIcon, lamp.getDrawable());
        }
    }

    @Test
    public void batteryLevelPicksTheIcon() throws Exception {
        // Set before the screen opens, so the first poll reports 40.
        robotStandIn.setBattery(40);
        startControlScreen();
        ImageView battery = activity.findViewById(R.id.batteryStatus);
        waitFor("the poll's battery query", () -> received("BATTERY_QUERY"));
        waitFor("level 40", () -> Robot.getInstance().getBatteryLevel() == 40);
        updateBatteryIcon();
        // 40 shows batteryLowIcon; 80 below shows batteryHighIcon.
        assertSame(activity.batteryLowIcon, battery.getDrawable());

        robotStandIn.setBattery(80);
        updateBatteryIcon();
        waitFor("level 80", () -> Robot.getInstance().getBatteryLevel() == 80);
        updateBatteryIcon();
        assertSame(activity.batteryHighIcon, battery.getDrawable());
    }

    /** Runs updateBatteryIcon off the main thread, as the poll does, idling the main looper meanwhile. */
    private void updateBatteryIcon() throws Exception {
        // updateBatteryIcon can throw InterruptedException; the interrupt flag is restored rather
        // than lost.
        Thread thread = new Thread(() -> {
            try {
                activity.updateBatteryIcon();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        // The main looper is idled while waiting, so whatever the thread posts to it can run.
        waitFor("the battery update", () -> !thread.isAlive());
        // the icon is set on the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backOpensTheMenu() throws Exception {
        startControlScreen();
        activity.onBackPressed();
        // Read from the shadow; under Robolectric no real activity is started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityBroadcastBindsTheProcessToWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts from no networks, so only the three added below are listed.
        shadowOf(cm).clearAllNetworks();
        // a network that has just gone: listed, but without info
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(6), null);
        // Mobile is added before wifi, so binding to the first connected network would bind mobile
        // and fail the check.
        Network mobile = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(mobile, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = ShadowNetwork.newInstance(8);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The broadcast is delivered on the main looper, hence the idle before reading the bound
        // network.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The network without info and the mobile one are both passed over.
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }
}
