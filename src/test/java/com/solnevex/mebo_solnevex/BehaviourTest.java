/*
 * Drives the three autonomous tasks end to end. Each test opens the control screen, picks the
 * task, clears the stored examples and checks that autonomous mode is refused while no target is
 * marked. It then marks targets through the real marking dialog, starts autonomous mode and
 * watches the wheel, claw and joint state that robotStandIn reports. Camera frames are drawn with
 * java.awt as a grey floor with coloured rectangles, so each step changes the scene and then waits
 * for the expected commands. The After method interrupts the behaviour threads by class name so
 * none keeps sending into the next test.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnevex.mebo_solnevex.grab.Behavior;
import com.solnevex.mebo_solnevex.grab.ExampleStore;
import com.solnevex.mebo_solnevex.overlay.BoxOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import standin.RobotStandIn;

/**
 * Jobs 11 (Follow), 12 (Collect toys) and 13 (Water bin): targets are marked through the control
 * screen (Mark Target, a touch on the box in ivPreview, Mark in the dialog), autonomous mode is
 * started with a touch on its button, and the robot stand-in's camera frames and received wheel
 * and claw commands show what the behaviour does.
 */
@RunWith(RobolectricTestRunner.class)
public class BehaviourTest extends AppTestBase {
    /**
     * Its channel spread is 200 - 30 = 170, over the 80 that coloured() requires.
     */
    private static final Color RED = new Color(200, 30, 30);
    /** Further from the grey floor than RED, so the detector lists it first. */
    private static final Color BLUE = new Color(20, 20, 250);

    /** The behaviour threads sleep for seconds; end them so none sends into the next test. */
    @After
    public void endBehaviourThreads() throws Exception {
        FullscreenActivity.autonomous = false;
        // Threads are found by the simple name of their class, so a renamed thread class would no
        // longer be ended here.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getClass().getSimpleName();
            if (name.equals("StatusPollThread") || name.equals("GrabThread") || name.equals("BinLoopThread")) {
                thread.interrupt();
                // Joined for up to 5 s each, so they have ended before the next test starts.
                thread.join(5000);
            }
        }
    }

    @Test
    public void followRefusesWithoutTargetThenTurnsTowardTheMarkedOne() throws Exception {
        startControlScreen();
        selectTask("Follow Me");
        // Done after the task is selected; the examples live in singletons and would otherwise
        // keep marks from an earlier test.
        forgetExamples();
        assertEquals(ExampleStore.PolicyMode.FOLLOW, ExampleStore.getMode());

        pressAutonomous();
        // The app sets autonomous back to false when it refuses, which is the signal waited on.
        waitFor("refusal", () -> !FullscreenActivity.autonomous);
        assertEquals("Mark a target to follow first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.joystickView).getVisibility());

        // a large red block (close: the robot only turns) left of centre, a blue one on the right
        robotStandIn.setFrame(frame(128, RED, 80, 195, 330, 330, BLUE, 900, 250, 200, 200));
        // (245, 360) lies inside the red block, which spans x 80 to 410 and y 195 to 525.
        mark("Follow Target", 245, 360);

        // Grey 116 instead of 128 makes the frame differ, so the app records a change in view
        // before autonomous mode starts.
        showChangedFrame(frame(116, RED, 80, 195, 330, 330, BLUE, 900, 250, 200, 200));
        pressAutonomous();
        TextView mode = activity.findViewById(R.id.modeTextView);
        // {15, 30}: the right wheel is faster, turning left toward the red block, whose centre x
        // of 245 is left of the frame's 640.
        waitFor("following to the left", () -> mode.getText().toString().equals("Robot is Following")
                && Arrays.equals(robotStandIn.wheels(), new int[]{15, 30}));

        // the target moves right, the blue block left: the robot turns right, after the red one
        robotStandIn.setFrame(frame(128, RED, 870, 195, 330, 330, BLUE, 100, 250, 200, 200));
        // The red block now centres at x 1035, right of 640, so the wheel speeds swap even though
        // the blue block moved left.
        waitFor("turn to the right", () -> Arrays.equals(robotStandIn.wheels(), new int[]{30, 15}));
    }

    @Test
    public void collectToysRefusesWithoutPlaceTargetThenSearchesApproachesPicksUpAndDrops() throws Exception {
        startControlScreen();
        selectTask("Collect Toys");
        forgetExamples();
        assertEquals(ExampleStore.PolicyMode.COLLECT_TOYS, ExampleStore.getMode());

        pressAutonomous();
        waitFor("refusal", () -> !FullscreenActivity.autonomous);
        assertEquals("Mark a box/bin as target to \n collect the toys first", ShadowToast.getTextOfLatestToast());

        // a small red toy right of centre, a blue bin at the top left
        BufferedImage toyRight = frame(128, RED, 700, 300, 120, 120, BLUE, 80, 60, 300, 220);
        // Toy at x 700 to 820, centre 760, right of the frame's centre 640; bin at x 80 to 380, y
        // 60 to 280.
        robotStandIn.setFrame(toyRight);
        // (230, 170) lies inside the blue bin.
        mark("Place Target", 230, 170);
        // (760, 360) is the toy's centre.
        mark("Pickup Target", 760, 360);

        // the robot starts at rest: no toy in view, and the view still for over 3 s
        robotStandIn.setHolding(true);
        // Only the bin is in view, so the behaviour has to search.
        robotStandIn.setFrame(frame(128, BLUE, 80, 60, 300, 220));
        // Takes over 3 s of real time; FrameDetector.lastChangeTime stays put while the served
        // frame does not change.
        waitFor("a still view", () -> System.currentTimeMillis() - FrameDetector.lastChangeTime > 3000);
        pressAutonomous();
        // {-20, 20}: a turn on the spot, left wheel backward.
        waitFor("search turn", () -> Arrays.equals(robotStandIn.wheels(), new int[]{-20, 20}));
        robotStandIn.setFrame(toyRight);
        // {20, 15}: the left wheel is faster, curving right toward the toy.
        waitFor("approach curving right", () -> Arrays.equals(robotStandIn.wheels(), new int[]{20, 15}));
        // the toy centred in front of the claw: pick it up (the claw stops on it)
        robotStandIn.setFrame(frame(128, RED, 580, 340, 120, 120, BLUE, 80, 60, 300, 220));
        // Index 3 is the claw; reaching HOLD_STOP means the claw closed and stopped on the held
        // toy.
        waitFor("claw closed on the toy", () -> robotStandIn.joints()[3] == RobotStandIn.HOLD_STOP);
        // The close was sent as a claw position of 100, checked by prefix.
        assertTrue(received("CLAW_POSITION=100"));
        // the bin ahead: drive to it and open the claw
        robotStandIn.setFrame(frame(128, BLUE, 490, 300, 300, 220));
        // The bin spans x 490 to 790, centre 640, straight ahead; a claw joint of 1 means the claw
        // opened there.
        waitFor("claw opened at the bin", () -> robotStandIn.joints()[3] == 1);
        // Reaching the bin sent a forward of 40 to the left wheel at least once.
        assertTrue(received("WHEEL_LEFT_FORWARD=40"));
    }

    @Test
    public void waterBinMarksItsTargetAndExploresTurningWhenTheViewIsStill() throws Exception {
        startControlScreen();
        selectTask("Water Bin");
        forgetExamples();
        assertEquals(ExampleStore.PolicyMode.WATER_BIN, ExampleStore.getMode());

        // Red block at x 560 to 720, y 300 to 460; (640, 380) is its centre.
        robotStandIn.setFrame(frame(128, RED, 560, 300, 160, 160));
        mark("Water Bin Target", 640, 380);
        // The example is saved under this preferences key; waiting on it ensures the save has
        // finished before autonomous mode starts.
        waitFor("the example saved", () -> activity.getSharedPreferences("shared preferences", 0)
                .getString("WATER_BIN:positive:Water Bin Target:targets", null) != null);

        showChangedFrame(frame(116, RED, 560, 300, 160, 160));
        pressAutonomous();
        // {30, 30}: straight ahead, with the target centred at x 640.
        waitFor("driving straight", () -> Arrays.equals(robotStandIn.wheels(), new int[]{30, 30}));
        // about 2 s without a change in the view: it turns
        waitFor("turn", () -> robotStandIn.wheels()[0] != robotStandIn.wheels()[1]);
        int[] turn = robotStandIn.wheels();
        // Only the sum of the wheel magnitudes is checked, for example 15 and 30, so the turn may
        // go either way.
        assertEquals(45, Math.abs(turn[0]) + Math.abs(turn[1]));
    }

    /**
     * Mark Target, choose the category, touch the box around (x, y) of the 1280x720 frame on
     * ivPreview, press Mark, wait until the example is stored, then Cancel.
     */
    private void mark(String category, int x, int y) throws Exception {
        // Waits until the frame the app holds is coloured at (x, y), so the scene just served has
        // arrived.
        waitFor("the frame to mark in", () -> FullscreenActivity.latestFrame != null
                && coloured(FullscreenActivity.latestFrame.getPixel(x, y)));
        Behavior behaviour = ExampleStore.getInstance();
        // Counted before marking; the wait at the end expects exactly one more.
        int examples = behaviour.getImages(category, true).size();
        activity.findViewById(R.id.markTarget).performClick();
        waitFor("marking", () -> activity.marking);
        Spinner categories = activity.findViewById(R.id.mark_spinner);
        for (int i = 0; i < categories.getCount(); i++) {
            if (categories.getItemAtPosition(i).equals(category)) {
                categories.setSelection(i);
            }
        }
        TextView deleteAll = activity.findViewById(R.id.deleteAll);
        // The Delete All label follows the chosen category, which shows the spinner's listener has
        // run.
        waitFor(category + " chosen", () -> deleteAll.getText().toString().equals("Delete All " + category));
        waitFor("a box to mark", () -> {
            for (BoxOverlay.TrackedRect r : activity.tracker.getTracker().getTrackedRects()) {
                // classIndex -1 marks a box not offered for marking; (x, y) is in frame
                // coordinates, like the rect.
                if (r.classIndex != -1 && r.rect.contains(x, y)) {
                    return true;
                }
            }
            return false;
        });
        // Kept so the check below can show that the touch opened a new dialog rather than leaving
        // an older one as the latest.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View preview = activity.findViewById(R.id.ivPreview);
        assertTrue(preview.getWidth() > 0 && preview.getHeight() > 0);
        // Frame point scaled to the view: for a 640x360 view, (245, 360) becomes (122.5, 180).
        touchDown(preview, x * preview.getWidth() / 1280f, y * preview.getHeight() / 720f);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertNotSame(before, dialog);
        // The positive button is Mark.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(category + " example stored", () -> behaviour.getImages(category, true).size() == examples + 1);
        // Cancel ends marking mode at once, so the check needs no wait.
        activity.findViewById(R.id.cancelMarkTarget).performClick();
        assertFalse(activity.marking);
    }

    /** Not the grey floor. */
    private static boolean coloured(int pixel) {
        int r = android.graphics.Color.red(pixel), g = android.graphics.Color.green(pixel), b = android.graphics.Color.blue(pixel);
        // The spread between the strongest and weakest channel must exceed 80; any grey has a
        // spread of 0.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 80;
    }

    /** Serves a frame that differs from the last one and waits until the app has seen it change. */
    private void showChangedFrame(BufferedImage image) throws Exception {
        long before = System.currentTimeMillis();
        robotStandIn.setFrame(image);
        // A lastChangeTime at or after the moment before serving means the app has seen this frame
        // differ.
        waitFor("the view to change", () -> FrameDetector.lastChangeTime >= before);
    }

    /** Touch-down on the autonomous button, the only event it gets. */
    private void pressAutonomous() {
        // (5, 5) lies inside the button, which acts on the touch-down itself.
        touchDown(activity.findViewById(R.id.autonomosBtn), 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain grey floor with blocks given as colour, x, y, width, height. */
    private static BufferedImage frame(int grey, Object... blocks) {
        // Same size as RobotStandIn's frames; mark() scales touches assuming 1280x720.
        BufferedImage image = new BufferedImage(RobotStandIn.WIDTH, RobotStandIn.HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(grey, grey, grey));
        g.fillRect(0, 0, RobotStandIn.WIDTH, RobotStandIn.HEIGHT);
        // Blocks come in groups of five and are painted in order, so later blocks cover earlier
        // ones.
        for (int i = 0; i < blocks.length; i += 5) {
            g.setColor((Color) blocks[i]);
            g.fillRect((Integer) blocks[i + 1], (Integer) blocks[i + 2], (Integer) blocks[i + 3], (Integer) blocks[i + 4]);
        }
        g.dispose();
        return image;
    }
}
