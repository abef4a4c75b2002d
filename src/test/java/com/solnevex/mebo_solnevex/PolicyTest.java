/*
 * Checks the control screen's task spinner: its entries, the ExampleStore mode each choice sets,
 * the guards on autonomous mode and marking, that examples written to the "shared preferences"
 * file come back on a new screen once the task is chosen again, and that deleting one category's
 * examples leaves the other's. Examples are added through the activity's trainer, cropped from
 * FullscreenActivity.latestFrame at the blocks' places. freshState forgets all in-memory examples
 * before each test.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.solnevex.mebo_solnevex.grab.Behavior;
import com.solnevex.mebo_solnevex.grab.ExampleStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 8: the task spinner, the mode it sets, and the examples each mode keeps in "shared
 * preferences" (written by the matcher as the marking loop does, restored by the spinner).
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest extends AppTestBase {

    private static final RectF RED_BLOCK = new RectF(300, 380, 460, 540);
    private static final RectF BLUE_BLOCK = new RectF(820, 300, 1040, 500);

    @Before
    public void freshState() {
        forgetExamples();
    }

    @Test
    public void taskSpinnerListsTasksAndProgramsAndSetsTheModeMarkingNeedsAPolicyAndAnIdleRobot() throws Exception {
        // A saved program, which appears after the built-in tasks in the spinner.
        ExampleStore.savePolicy(context(), "Fetch", "SAY, (\"Hello there\"), (1, 1)");
        startControlScreen();
        Spinner tasks = activity.taskSpinner;
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < tasks.getCount(); i++) {
            entries.add(tasks.getItemAtPosition(i));
        }
        // The placeholder comes first, then the built-in tasks, then saved programs.
        assertEquals(Arrays.asList("Select a Policy", "Collect Toys", "Follow Me", "Water Bin", "Fetch"), entries);

        // the placeholder refuses autonomous mode, though the default task has a place target to
        // start with, and the driving controls stay; it refuses marking too
        assertEquals("Select a Policy", tasks.getSelectedItem());
        ExampleStore.getBehavior(ExampleStore.PolicyMode.COLLECT_TOYS)
                .putScores(new ArrayList<>(Arrays.asList(0.9f)), "Place Target", true);
        // A touch on the button's corner, at (5, 5), asks for autonomous mode.
        touchDown(activity.autonomousBtn, 5, 5);
        assertEquals("Please select a policy first", ShadowToast.getTextOfLatestToast());
        assertFalse(FullscreenActivity.autonomous);
        assertEquals(View.VISIBLE, activity.joystick.getVisibility());
        activity.markTargetView.performClick();
        assertEquals("Please select a policy first", ShadowToast.getTextOfLatestToast());

        selectTask("Fetch");
        // A saved program selects the BLOCKLY mode, and getPolicyName gives back its name.
        assertEquals(ExampleStore.PolicyMode.BLOCKLY, ExampleStore.getMode());
        assertEquals("Fetch", ExampleStore.getPolicyName(ExampleStore.getMode()));
        selectTask("Follow Me");
        assertEquals(ExampleStore.PolicyMode.FOLLOW, ExampleStore.getMode());
        selectTask("Water Bin");
        assertEquals(ExampleStore.PolicyMode.WATER_BIN, ExampleStore.getMode());
        // the refused tap sent the robot no behaviour command
        assertFalse(received("ARM_POSITION"));

        // while autonomous, marking is refused
        touchDown(activity.autonomousBtn, 5, 5);
        assertTrue(FullscreenActivity.autonomous);
        activity.markTargetView.performClick();
        assertEquals("Robot is busy!", ShadowToast.getTextOfLatestToast());
        touchDown(activity.autonomousBtn, 5, 5);
        assertFalse(FullscreenActivity.autonomous);
        // Running the main looper's queued work lets the UI changes from leaving autonomous mode
        // take effect before marking is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.marking);
        assertEquals(View.GONE, activity.findViewById(R.id.mark_spinner).getVisibility());
        // the water bin loop ends at its next check, before another test starts
        waitForThreadsToEnd("BinLoopThread");
    }

    @Test
    public void examplesSurviveARestartThroughTheSavedPreferencesAndTheTaskSpinner() throws Exception {
        String target = "Follow Target";
        Behavior follow = ExampleStore.getBehavior(ExampleStore.PolicyMode.FOLLOW);
        startControlScreen();
        selectTask("Follow Me");
        waitFor("a camera frame", () -> activity.previewView.getDrawable() instanceof BitmapDrawable);
        // a positive example as the marking loop adds it, a negative one as the feedback panel does
        activity.trainer.addExample(crop(RED_BLOCK), "red", 0.9f, RED_BLOCK, target, true);
        // This overload takes the 256-byte descriptor directly, here all zeros.
        activity.trainer.addExample(crop(BLUE_BLOCK), new byte[256], "blue", 0.7f, target, false);
        // Copies are kept so the checks after the restart do not rest on arrays that
        // forgetExamples may touch.
        byte[] descriptor = follow.getImages(target, true).get(0).clone();
        float[] colors = follow.getPoints(target, true).get(0).clone();
        float[] negativeColors = follow.getPoints(target, false).get(0).clone();

        // a new process: the behaviours start empty, and a new control screen opens
        closeControlScreen();
        forgetExamples();
        // Reset along with the other static state that a new process would start without.
        FullscreenActivity.connected = false;
        startControlScreen();
        // The new screen loads no examples until the task is chosen.
        assertTrue(follow.getImages(target, true).isEmpty());

        // Choosing the task again restores its examples from the saved preferences.
        selectTask("Follow Me");
        assertEquals(1, follow.getImages(target, true).size());
        assertArrayEquals(descriptor, follow.getImages(target, true).get(0));
        assertArrayEquals(colors, follow.getPoints(target, true).get(0), 0f);
        assertEquals(Arrays.asList("red"), follow.getLabels(target, true));
        assertEquals(Arrays.asList(0.9f), follow.getScores(target, true));
        // Bounds are restored for the positive example only.
        assertEquals(Arrays.asList(RED_BLOCK), follow.getBounds(target));
        assertEquals(1, follow.getImages(target, false).size());
        assertArrayEquals(new byte[256], follow.getImages(target, false).get(0));
        assertArrayEquals(negativeColors, follow.getPoints(target, false).get(0), 0f);
        assertEquals(Arrays.asList("blue"), follow.getLabels(target, false));
        assertEquals(Arrays.asList(0.7f), follow.getScores(target, false));
    }

    @Test
    public void deleteAllRemovesTheChosenCategorysExamplesOnly() throws Exception {
        Behavior collect = ExampleStore.getBehavior(ExampleStore.PolicyMode.COLLECT_TOYS);
        startControlScreen();
        selectTask("Collect Toys");
        waitFor("a camera frame", () -> activity.previewView.getDrawable() instanceof BitmapDrawable);
        activity.trainer.addExample(crop(RED_BLOCK), "red", 0.9f, RED_BLOCK, "Pickup Target", true);
        activity.trainer.addExample(crop(RED_BLOCK), new byte[256], "red", 0.8f, "Pickup Target", false);
        activity.trainer.addExample(crop(BLUE_BLOCK), "blue", 0.9f, BLUE_BLOCK, "Place Target", true);
        SharedPreferences stored = context().getSharedPreferences("shared preferences", 0);
        assertTrue(stored.contains("COLLECT_TOYS:positive:Pickup Target:targets"));
        assertTrue(stored.contains("COLLECT_TOYS:negative:Pickup Target:targets"));

        activity.markTargetView.performClick();
        waitFor("marking", () -> activity.marking);
        Spinner categories = activity.markSpinner;
        // Collect Toys has two categories, Pickup Target and Place Target.
        assertEquals(2, categories.getCount());
        for (int i = 0; i < categories.getCount(); i++) {
            if ("Pickup Target".equals(categories.getItemAtPosition(i))) {
                categories.setSelection(i, false);
            }
        }
        // Running the main looper lets the selection listener update the delete button's text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delete All Pickup Target", activity.deleteAllView.getText().toString());

        activity.deleteAllView.performClick();
        assertEquals("All Pickup Target targets deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(collect.getImages("Pickup Target", true).isEmpty());
        assertTrue(collect.getImages("Pickup Target", false).isEmpty());
        assertTrue(collect.getLabels("Pickup Target", true).isEmpty());
        assertTrue(collect.getBounds("Pickup Target").isEmpty());
        // Every stored key is checked, so no saved field of the deleted category is left.
        for (String key : stored.getAll().keySet()) {
            assertFalse(key + " is left", key.contains("Pickup Target"));
        }
        // the other category keeps its example
        assertEquals(1, collect.getImages("Place Target", true).size());
        assertEquals(Arrays.asList(BLUE_BLOCK), collect.getBounds("Place Target"));
        assertTrue(stored.contains("COLLECT_TOYS:positive:Place Target:targets"));
        assertTrue(stored.contains("COLLECT_TOYS:positive:Place Target:boxes"));
    }

    private static Bitmap crop(RectF box) {
        // Crops come from the latest camera frame, so a frame must have arrived first, as each
        // test waits for.
        return Bitmap.createBitmap(FullscreenActivity.latestFrame, (int) box.left, (int) box.top,
                (int) box.width(), (int) box.height());
    }
}
