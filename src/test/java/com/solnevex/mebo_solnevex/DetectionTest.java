/*
 * Drives the detector and the example matcher directly, without the control screen, on 1280 x 720
 * bitmaps of a plain grey floor with filled rectangles painted on it. initialise sets up both
 * shared instances on a Robolectric activity, empties the stored examples and the matcher's pick
 * history, and selects the "Follow Me" mode. reset stops the follow behaviour and returns to the
 * placeholder mode, so the next test starts from the same state. frame, crop and candidate build
 * the inputs, recognize passes candidates to recognizeImage and trims its answer, and rectAt finds
 * a tracked box by position.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Size;

import com.solnevex.mebo_solnevex.detection.Recognitions.Recognition;
import com.solnevex.mebo_solnevex.grab.Behavior;
import com.solnevex.mebo_solnevex.grab.ExampleStore;
import com.solnevex.mebo_solnevex.overlay.BoxOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The rules detection rests on, through FrameDetector and RecognitionMatcher initialised as the
 * control screen's polling thread does, with the "Follow Me" task (category "Follow Target").
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    private static final String TARGET = "Follow Target";
    /**
     * Every frame is painted with this colour and the bitmaps are never encoded, so pixel checks
     * can compare against it exactly.
     */
    private static final int FLOOR = Color.rgb(120, 120, 120);
    private static final int RED = Color.rgb(200, 30, 30);
    private static final int BLUE = Color.rgb(30, 60, 200);

    /**
     * All three come from static getters and are shared across tests, which is why initialise and
     * reset clear their examples, history and mode.
     */
    private final FrameDetector tracker = FrameDetector.getInstance();
    private final RecognitionMatcher trainer = RecognitionMatcher.getInstance();
    private final Behavior follow = ExampleStore.getBehavior(ExampleStore.PolicyMode.FOLLOW);

    @Before
    public void initialise() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker.initialize(new Size(1280, 720), activity);
        trainer.initialize(new Size(1280, 720), activity, 10);
        trainer.setActivity(activity);
        // Examples and history are emptied before the mode is set, so the follow behaviour begins
        // each test with no examples and no last pick.
        AppTestBase.forgetExamples();
        trainer.clearHistory();
        ExampleStore.setMode("Follow Me");
    }

    @After
    public void reset() {
        // Stops the follow behaviour, which the first test sets active, before its examples are
        // cleared and the mode leaves "Follow Me".
        follow.stop();
        AppTestBase.forgetExamples();
        trainer.clearHistory();
        ExampleStore.setMode("Select a Policy");
    }

    @Test
    public void aDrawnFrameGivesABoxAtEachObjectOfferedOnlyWhileMarking() throws Exception {
        // The two boxes lie far apart, so rectAt's 8-pixel tolerance can never match the wrong
        // one.
        RectF yellowBox = new RectF(100, 120, 340, 300);
        RectF blueBox = new RectF(760, 400, 1000, 640);
        Bitmap frame = frame(new RectF[]{yellowBox, blueBox}, new int[]{Color.rgb(230, 200, 40), BLUE});

        Bitmap drawn = tracker.processFrame(frame, false);
        List<BoxOverlay.TrackedRect> rects = tracker.getTracker().getTrackedRects();
        assertEquals(2, rects.size());
        for (RectF place : new RectF[]{yellowBox, blueBox}) {
            // rectAt throws if no tracked box lies within 7 pixels on every edge, so this loop
            // also checks the place of each box.
            BoxOverlay.TrackedRect r = rectAt(rects, place);
            // not marking: the boxes are shown but not offered
            assertEquals(-1, r.classIndex);
        }
        // drawn on a copy: the floor just left of the yellow object carries the box line
        assertNotEquals(FLOOR, drawn.getPixel(98, 210));
        assertEquals(FLOOR, frame.getPixel(98, 210));

        // marking (the behaviour active, boxes shown): the same boxes are offered
        follow.setActive(true, TARGET);
        tracker.processFrame(frame, true);
        rects = tracker.getTracker().getTrackedRects();
        assertEquals(2, rects.size());
        assertNotEquals(-1, rectAt(rects, yellowBox).classIndex);
        assertNotEquals(-1, rectAt(rects, blueBox).classIndex);

        // a plain floor gives none
        tracker.processFrame(frame(new RectF[0], new int[0]), true);
        // The tracked list holds only the latest frame's boxes, so the two earlier boxes do not
        // linger.
        assertTrue(tracker.getTracker().getTrackedRects().isEmpty());
    }

    @Test
    public void expandRectGrowsEachSideByTheFractionWithinTheFrame() {
        // The 200 x 100 box grows by 0.05 of its size on each side, 10 px across and 5 px down:
        // left 100 - 10 = 90, right 310, top 100 - 5 = 95, bottom 205.
        assertEquals(new RectF(90, 95, 310, 205), FrameDetector.expandRect(new RectF(100, 100, 300, 200), 1280, 720, 0.05f));
        // The 20 x 40 box grows by 10 px across and 20 px down; top 10 - 20 = -10 is clamped to 0
        // and bottom 50 + 20 = 70 is clamped to the frame height 60.
        assertEquals(new RectF(0, 0, 40, 60), FrameDetector.expandRect(new RectF(10, 10, 30, 50), 40, 60, 0.5f));
        // The 80 x 70 box grows by 8 and 7 px; right 1288 and bottom 727 are clamped to the
        // frame's 1280 and 720.
        assertEquals(new RectF(1192, 643, 1280, 720), FrameDetector.expandRect(new RectF(1200, 650, 1280, 720), 1280, 720, 0.1f));
    }

    @Test
    public void theSameObjectScoresNearerThanAnotherAndOnlyScoresUnderTheThresholdMatch() {
        RectF marked = new RectF(300, 380, 460, 540);
        Bitmap first = frame(new RectF[]{marked}, new int[]{RED});
        // Stores a positive example from the crop and its frame box; its descriptor and colour
        // samples are read back below through getImages and getPoints.
        trainer.addExample(crop(first, marked), "red", 0.9f, marked, TARGET, true);

        // later frame: the red object elsewhere, cropped a little looser, and a blue one
        RectF moved = new RectF(600, 300, 760, 460);
        RectF other = new RectF(820, 300, 1040, 500);
        Bitmap later = frame(new RectF[]{moved, other}, new int[]{RED, BLUE});
        // This box is 4 px larger on every side than the moved red block, to test that a looser
        // crop still matches.
        Recognition same = candidate(later, new RectF(596, 296, 764, 464), "red");
        Recognition different = candidate(later, other, "blue");

        // The answer has one slot per candidate in the order given, with 1 for the pick and 0 for
        // the rest.
        assertArrayEquals(new int[]{1, 0}, recognize(same, different));
        byte[] example = follow.getImages(TARGET, true).get(0);
        float[] exampleColors = follow.getPoints(TARGET, true).get(0);
        // Both measures rank the red crop nearer: pixelDistance compares descriptor bytes,
        // colorDistance the sampled colours.
        assertTrue(RecognitionMatcher.pixelDistance(example, same.getRawData())
                < RecognitionMatcher.pixelDistance(example, different.getRawData()));
        assertTrue(RecognitionMatcher.colorDistance(exampleColors, same.getEmbedding())
                < RecognitionMatcher.colorDistance(exampleColors, different.getEmbedding()));
        // recognizeImage sets each candidate's score; a score below the category's threshold is a
        // match, and one at or above it is not.
        assertTrue(same.getScore() < follow.getThreshold(TARGET));
        assertTrue(different.getScore() >= follow.getThreshold(TARGET));

        // alone, the other object is still no match: the threshold, not the ranking, decides
        trainer.clearHistory();
        assertArrayEquals(new int[]{0}, recognize(candidate(later, other, "blue")));
    }

    @Test
    public void historyFavoursTheObjectNearTheLastPickUntilCleared() {
        RectF left = new RectF(200, 380, 360, 540);
        RectF right = new RectF(800, 380, 960, 540);
        // Two identical red blocks, so only position and size can tell them apart.
        Bitmap twins = frame(new RectF[]{left, right}, new int[]{RED, RED});
        trainer.addExample(crop(twins, left), "red", 0.9f, left, TARGET, true);

        // equal scores: the first wins
        assertArrayEquals(new int[]{1, 0}, recognize(candidate(twins, left, "red"), candidate(twins, right, "red")));
        // listed the other way round, the one near the last pick still wins
        assertArrayEquals(new int[]{0, 1}, recognize(candidate(twins, right, "red"), candidate(twins, left, "red")));
        // Clearing the history drops the last pick, so the order rule applies again and the
        // first-listed right block wins.
        trainer.clearHistory();
        assertArrayEquals(new int[]{1, 0}, recognize(candidate(twins, right, "red"), candidate(twins, left, "red")));

        // at the last pick's place, the box of unchanged size wins over a flatter one listed first
        trainer.clearHistory();
        // The flatter box has the same width and centre (y = 460) as the left block but is 100 px
        // tall instead of 160.
        RectF flat = new RectF(200, 410, 360, 510);
        // This call only records the left box as the last pick for the next one.
        assertArrayEquals(new int[]{1}, recognize(candidate(twins, left, "red")));
        assertArrayEquals(new int[]{0, 1}, recognize(candidate(twins, flat, "red"), candidate(twins, left, "red")));
    }

    @Test
    public void aPositiveFromAConfirmedMatchIsMatchedLikeAMarkedOne() {
        RectF box = new RectF(300, 380, 460, 540);
        Bitmap scene = frame(new RectF[]{box}, new int[]{RED});
        Recognition seen = candidate(scene, box, "red");
        // The candidate is run through the matcher first, as a confirmed match would be, before
        // its raw data is read for storing.
        recognize(seen);
        // stored from its descriptor, as a confirmed match is, then found again
        trainer.addExample(seen.getCrop(), seen.getRawData(), "red", 0.9f, TARGET, true);
        trainer.clearHistory();
        assertArrayEquals(new int[]{1}, recognize(candidate(scene, box, "red")));
    }

    @Test
    public void aNegativeExampleOfTheSameObjectStopsItsMatch() {
        RectF box = new RectF(300, 380, 460, 540);
        Bitmap scene = frame(new RectF[]{box}, new int[]{RED});
        trainer.addExample(crop(scene, box), "red", 0.9f, box, TARGET, true);
        assertArrayEquals(new int[]{1}, recognize(candidate(scene, box, "red")));

        // The same crop, stored as a negative example of the same category.
        trainer.addExample(crop(scene, box), "red", 0.9f, box, TARGET, false);
        // bounds are kept for the positives alone
        assertEquals(Arrays.asList(box), follow.getBounds(TARGET));
        trainer.clearHistory();
        Recognition vetoed = candidate(scene, box, "red");
        // A negative example equal to the candidate vetoes it, even though an identical positive
        // also exists.
        assertArrayEquals(new int[]{0}, recognize(vetoed));
        // The veto shows on the candidate itself: index Color.RED and a score of 100.
        assertEquals(Color.RED, vetoed.getIndex());
        assertEquals(100f, vetoed.getScore(), 0f);
    }

    /** A 1280 x 720 plain floor with filled rectangles on it. */
    private static Bitmap frame(RectF[] objects, int[] colors) {
        // ARGB_8888 stores each channel in full, so getPixel returns exactly the colours drawn.
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(FLOOR);
        Paint paint = new Paint();
        for (int i = 0; i < objects.length; i++) {
            paint.setColor(colors[i]);
            // Rectangles are drawn in array order, so a later one covers an earlier one where they
            // overlap; colors must be at least as long as objects.
            canvas.drawRect(objects[i], paint);
        }
        return frame;
    }

    private static Bitmap crop(Bitmap frame, RectF box) {
        // Coordinates are truncated to int; a box reaching past the frame makes
        // Bitmap.createBitmap throw IllegalArgumentException.
        return Bitmap.createBitmap(frame, (int) box.left, (int) box.top, (int) box.width(), (int) box.height());
    }

    /** A detection as the behaviours hand it to the matcher: frame box, crop, box in 0..1. */
    private static Recognition candidate(Bitmap frame, RectF box, String title) {
        // The box is copied, so later changes to the caller's RectF do not reach the recognition.
        Recognition r = new Recognition("0", title, 0.85f, new RectF(box));
        r.setCrop(crop(frame, box));
        // Frame coordinates are divided by the frame size, e.g. left 300 / 1280 = 0.234375 and top
        // 380 / 720 ≈ 0.528.
        r.setBoundingBox(new RectF(box.left / 1280, box.top / 720, box.right / 1280, box.bottom / 720));
        return r;
    }

    /** The matcher's picks among the candidates (its answer has a slot per batch image). */
    private int[] recognize(Recognition... candidates) {
        Bitmap[] crops = new Bitmap[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
            crops[i] = candidates[i].getCrop();
        }
        // recognizeImage receives the candidates and their crops as parallel lists, in the same
        // order.
        int[] picked = trainer.recognizeImage(Arrays.asList(candidates), Arrays.asList(crops), TARGET);
        // Keeps one slot per candidate; if the answer were shorter, Arrays.copyOf would pad it
        // with 0, which reads as not picked.
        return Arrays.copyOf(picked, candidates.length);
    }

    private static BoxOverlay.TrackedRect rectAt(List<BoxOverlay.TrackedRect> rects, RectF place) {
        for (BoxOverlay.TrackedRect r : rects) {
            // Each edge may differ by up to 7 pixels, because detected boxes need not match the
            // drawn rectangles exactly.
            if (Math.abs(r.rect.left - place.left) < 8 && Math.abs(r.rect.top - place.top) < 8
                    && Math.abs(r.rect.right - place.right) < 8 && Math.abs(r.rect.bottom - place.bottom) < 8) {
                return r;
            }
        }
        // The message gives the place sought and how many boxes were tracked.
        throw new AssertionError("no box at " + place + " among " + rects.size());
    }
}
