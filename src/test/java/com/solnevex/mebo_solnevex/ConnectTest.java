/*
 * Checks the first connection. Startup sends INIT_ALL, the poll's background queries follow, the
 * loading view hides, and the preview shows a 1280x720 frame containing the server's red block.
 * The test then pauses and stops the screen, waits for PollingTask to end and, after restart and
 * resume, sees new commands arrive.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTestBase {

    @Test
    public void connectsThenShowsFramesAndSendsTheQuietQueries() throws Exception {
        startControlScreen();
        assertTrue(received("INIT_ALL"));
        waitFor("quiet queries", () -> received("CLAW_QUERY") && received("VIDEO_FLIP") && received("CCIAA"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingView).getVisibility());
        ImageView preview = activity.findViewById(R.id.ivPreview);
        waitFor("a camera frame", () -> preview.getDrawable() instanceof BitmapDrawable);
        Bitmap frame = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(1280, frame.getWidth());
        assertEquals(720, frame.getHeight());
        // the stand-in's scene: a red block at (300, 380), 160 x 160
        int red = frame.getPixel(380, 460);
        assertTrue(Color.red(red) > 150 && Color.green(red) < 100);

        // switched away and back: the poll ends and starts again
        controller.pause().stop();
        waitForThreadsToEnd("PollingTask");
        // Counted after the poll has ended, so any growth comes from the restarted poll.
        int sent = robotStandIn.received().size();
        controller.restart().resume();
        waitFor("the poll again", () -> robotStandIn.received().size() > sent);
    }
}
