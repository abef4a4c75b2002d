package com.solnevex.mebo_solnevex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import standin.LicenceStandIn;
import standin.RobotStandIn;

/**
 * The app's start on this machine (README): brings up the robot and licence stand-ins, points the
 * two address settings at them, runs the launcher activity under Robolectric and saves a PNG of
 * what the screen shows. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        RobotStandIn robot = new RobotStandIn(0);
        LicenceStandIn licence = new LicenceStandIn(0);
        robot.start();
        licence.start();
        System.setProperty("robot.address", robot.url());
        System.setProperty("licence.address", licence.url());
        try {
            Activity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
            File png = new File(System.getProperty("start.screenshot", "target/screen.png")).getAbsoluteFile();
            save(activity.getWindow().getDecorView(), png);
            System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + png);
        } finally {
            robot.stop();
            licence.stop();
        }
    }

    static void save(View root, File png) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
