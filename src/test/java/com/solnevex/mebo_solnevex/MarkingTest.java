/*
 * Runs the control screen end to end, through AppTestBase's activity and helpers, to check marking
 * a target and the autonomous feedback panel in the Follow Me task. Each test starts the screen,
 * selects the task, waits for a camera frame and enters marking. waitForOfferedRect polls the
 * shared FrameDetector until it offers a box near a block, and touchPreviewAt turns that box's
 * frame coordinates into a touch on the preview. freshState clears the examples and the
 * DetectionController's matched flag, both shared across tests, and most checks poll with waitFor
 * because frames, matches and saves arrive on other threads.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.gson.Gson;
import com.solnevex.mebo_solnevex.grab.Behavior;
import com.solnevex.mebo_solnevex.grab.ExampleStore;
import com.solnevex.mebo_solnevex.overlay.BoxOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Jobs 9 and 10: marking an example on the stand-in's frame (a red block at (300, 380) 160 x 160
 * and a blue one at (820, 300) 220 x 200 on 1280 x 720), and the feedback panel of autonomous
 * mode, in the "Follow Me" task whose one category is "Follow Target".
 */
@RunWith(RobolectricTestRunner.class)
public class MarkingTest extends AppTestBase {

    private static final String TARGET = "Follow Target";
    /**
     * Right and bottom are left and top plus the block's size, e.g. 300 + 160 = 460 and 380 + 160
     * = 540.
     */
    private static final RectF RED_BLOCK = new RectF(300, 380, 460, 540);
    private static final RectF BLUE_BLOCK = new RectF(820, 300, 1040, 500);

    /**
     * The examples the screen stores are read back through this behaviour.
     */
    private final Behavior follow = ExampleStore.getBehavior(ExampleStore.PolicyMode.FOLLOW);

    @Before
    public void freshState() {
        forgetExamples();
        // A match left over from an earlier test would satisfy the waits on matched at once.
        DetectionController.getInstance().matched = false;
    }

    @Test
    public void markTargetOffersTheDetectedBoxesAndMarkSavesTheTouchedOne() throws Exception {
        startControlScreen();
        selectTask("Follow Me");
        waitFor("a camera frame", () -> activity.previewView.getDrawable() instanceof BitmapDrawable);

        activity.markTargetView.performClick();
        waitFor("marking", () -> activity.marking);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mark_spinner).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteAll).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cancelMarkTarget).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.joystickView).getVisibility());
        // The category spinner starts on the task's only category.
        assertEquals(TARGET, activity.markSpinner.getSelectedItem());

        // the detector's boxes, in frame coordinates, offered for marking
        BoxOverlay.TrackedRect red = waitForOfferedRect(RED_BLOCK);
        waitForOfferedRect(BLUE_BLOCK);
        // and drawn on the preview: the grey floor just left of the red block (past the JPEG's
        // colour bleed) carries its 4-pixel box line
        int lineX = (int) red.rect.left - 2;
        int lineY = (int) red.rect.centerY();
        // The frame itself is plain floor at this pixel, so a non-floor pixel at the same place on
        // the preview can only be the box line.
        assertTrue(isFloor(FullscreenActivity.latestFrame.getPixel(lineX, lineY)));
        waitFor("boxes drawn on the preview", () -> {
            Bitmap shown = previewBitmap();
            // The width check makes sure the bitmap is a full frame before the pixel is read.
            return shown != null && shown.getWidth() == 1280 && !isFloor(shown.getPixel(lineX, lineY));
        });

        // A touch at the box's centre picks that box and should raise the confirm dialog.
        touchPreviewAt(red.rect.centerX(), red.rect.centerY());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog for a touch on the red box", dialog);
        assertEquals("Do you want to add this as " + TARGET + "?", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the example", () -> follow.getImages(TARGET, true).size() == 1);
        // The stored descriptor is 256 bytes long.
        assertEquals(256, follow.getImages(TARGET, true).get(0).length);
        assertEquals(red.label, follow.getLabels(TARGET, true).get(0));
        assertEquals(red.confidence, follow.getScores(TARGET, true).get(0), 0f);
        // The saved bounds are the offered box in frame coordinates.
        assertEquals(red.rect, follow.getBounds(TARGET).get(0));
        float[] colors = follow.getPoints(TARGET, true).get(0);
        // The colour samples are flat r, g, b triples; stepping by 3 over the first 12 floats
        // checks four samples, each needing red above 150 and green below 90.
        for (int i = 0; i < 12; i += 3) {
            assertTrue("sample " + i / 3 + " is not the red block's", colors[i] > 150 && colors[i + 1] < 90);
        }
        assertTrue(follow.getImages(TARGET, false).isEmpty());

        SharedPreferences stored = context().getSharedPreferences("shared preferences", 0);
        // Keys follow mode:positive-or-negative:category:field; the boxes key is waited for before
        // the targets key is read.
        waitFor("the saved example", () -> stored.contains("FOLLOW:positive:" + TARGET + ":boxes"));
        // The targets value is JSON, decoded into a list of byte arrays with Gson.
        List<byte[]> savedTargets = new Gson().fromJson(
                stored.getString("FOLLOW:positive:" + TARGET + ":targets", null), new ByteListType().getType());
        assertEquals(1, savedTargets.size());
        // The saved bytes equal the descriptor held in memory.
        assertArrayEquals(follow.getImages(TARGET, true).get(0), savedTargets.get(0));

        activity.cancelMarkView.performClick();
        // Cancelling acts at once, so these checks need no wait.
        assertFalse(activity.marking);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.joystickView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.robotControlPanel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.markTarget).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mark_spinner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.deleteAll).getVisibility());
    }

    @Test
    public void autonomousModeShowsTheMatchedTargetAndItsButtonsDismissOrStoreANegative() throws Exception {
        startControlScreen();
        selectTask("Follow Me");
        waitFor("a camera frame", () -> activity.previewView.getDrawable() instanceof BitmapDrawable);
        activity.markTargetView.performClick();
        waitFor("marking", () -> activity.marking);
        BoxOverlay.TrackedRect red = waitForOfferedRect(RED_BLOCK);
        touchPreviewAt(red.rect.centerX(), red.rect.centerY());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the marked target", () -> follow.getImages(TARGET, true).size() == 1);
        activity.cancelMarkView.performClick();

        View panel = activity.findViewById(R.id.fpanel);
        // A touch on the button turns autonomous mode on; the same touch at the end turns it off.
        touchDown(activity.autonomousBtn, 10, 10);
        assertTrue(FullscreenActivity.autonomous);
        assertEquals(View.GONE, activity.findViewById(R.id.joystickView).getVisibility());

        // the follow loop matches the marked block in the frames and shows it
        waitFor("the matched target", () -> panel.getVisibility() == View.VISIBLE
                && DetectionController.getInstance().matched);
        Bitmap shown = ((BitmapDrawable) activity.feedbackPreview.getDrawable()).getBitmap();
        // The centre of the shown crop must be red-ish (red above 150, blue below 90), i.e. the
        // marked red block.
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(centre) > 150 && Color.blue(centre) < 90);

        // cancel hides it at once, and stores nothing
        activity.feedbackCancelView.performClick();
        // Cancel hides the panel at once, with no waiting.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(DetectionController.getInstance().matched);
        assertTrue(follow.getImages(TARGET, false).isEmpty());

        // the next match is offered again; negative stores it as a negative example
        waitFor("the target matched again", () -> panel.getVisibility() == View.VISIBLE
                && DetectionController.getInstance().matched);
        activity.feedbackNegativeView.performClick();
        assertEquals("Added as a negative example", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals(1, follow.getImages(TARGET, false).size());
        assertEquals(red.label, follow.getLabels(TARGET, false).get(0));
        // The negative adds nothing to the positives, which stay at one.
        assertEquals(1, follow.getImages(TARGET, true).size());
        SharedPreferences stored = context().getSharedPreferences("shared preferences", 0);
        waitFor("the saved negative", () -> stored.contains("FOLLOW:negative:" + TARGET + ":targets"));

        // The second touch turns autonomous mode off and brings back the joystick.
        touchDown(activity.autonomousBtn, 10, 10);
        assertFalse(FullscreenActivity.autonomous);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.joystickView).getVisibility());
        // the follow loop ends at its next check (its wiggle sleeps 4 s), before another test starts
        waitForThreadsToEnd("StatusPollThread");
    }

    /**
     * Waits until the tracker offers (class index not -1) a box within a few pixels of the given
     * place.
     */
    private BoxOverlay.TrackedRect waitForOfferedRect(RectF place) throws Exception {
        // A one-slot array because the lambda cannot assign a local variable; waitFor returns only
        // once the slot is filled.
        final BoxOverlay.TrackedRect[] found = new BoxOverlay.TrackedRect[1];
        waitFor("a box offered at " + place, () -> {
            for (BoxOverlay.TrackedRect r : FrameDetector.getInstance().getTracker().getTrackedRects()) {
                // Class index -1 marks a box that is shown but not offered; the others must lie
                // within 7 pixels on every edge.
                if (r.classIndex != -1 && Math.abs(r.rect.left - place.left) < 8 && Math.abs(r.rect.top - place.top) < 8
                        && Math.abs(r.rect.right - place.right) < 8 && Math.abs(r.rect.bottom - place.bottom) < 8) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Touches the preview where a frame point shows: the preview stretches 1280 x 720 over its size. */
    private void touchPreviewAt(float frameX, float frameY) {
        View preview = activity.previewView;
        assertTrue(preview.getWidth() > 0 && preview.getHeight() > 0);
        // The frame point is scaled to the view, e.g. on a 640 x 360 preview, frame (380, 460)
        // becomes (190, 230).
        touchDown(preview, frameX * preview.getWidth() / 1280f, frameY * preview.getHeight() / 720f);
    }

    private Bitmap previewBitmap() {
        // Null until the preview holds a bitmap.
        return activity.previewView.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) activity.previewView.getDrawable()).getBitmap() : null;
    }

    private static boolean isFloor(int pixel) {
        // Accepts each channel within 19 of 128, because the JPEG preview does not keep the floor
        // grey exact.
        return Math.abs(Color.red(pixel) - 128) < 20 && Math.abs(Color.green(pixel) - 128) < 20
                && Math.abs(Color.blue(pixel) - 128) < 20;
    }
}
