/*
 * Starts the robot and licence servers and points the app at them through system properties. It
 * then walks MenuActivity, FullscreenActivity and LoginActivity, building each screen from the
 * intent the one before it asked to start, since Robolectric records such requests instead of
 * launching them. It saves two PNGs with save and prints their paths and the sign-in reply. It
 * asserts nothing, so it fails only on an exception. The landscape 640 by 360 dp qualifier sets
 * the display size that save renders at.
 */
package com.solnevex.mebo_solnevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
 * what the screen shows; then walks on as a new user does, from the menu to the sign-in screen,
 * signs in there and saves what the licence server answered. Run with:
 * mvn -B -q test -Dtest=StartApp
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
        // The properties are set before the first activity is built, so every screen built
        // afterwards sees these addresses.
        System.setProperty("robot.address", robot.url());
        System.setProperty("licence.address", licence.url());
        try {
            // the launcher, as a new user sees it
            Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
            // The picture goes to target/screen.png unless -Dstart.screenshot names another file;
            // the sign-in picture is saved beside it.
            File png = new File(System.getProperty("start.screenshot", "target/screen.png")).getAbsoluteFile();
            save(menu.getWindow().getDecorView(), png);
            System.out.println("Screenshot of the menu: " + png);

            // Control robot: without a confirmed licence the control screen hands over to sign-in
            menu.findViewById(R.id.controlButton).performClick();
            Activity control = Robolectric.buildActivity(FullscreenActivity.class,
                    shadowOf(menu).getNextStartedActivity()).setup().get();
            Activity login = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(control).getNextStartedActivity()).setup().get();
            ((EditText) login.findViewById(R.id.email)).setText("new.user@example.com");
            ((EditText) login.findViewById(R.id.password)).setText("password");
            login.findViewById(R.id.signInButton).performClick();
            TextView message = login.findViewById(R.id.loginMessage);
            // The loop allows up to 250 rounds of 20 ms, about five seconds. Idling the main
            // looper lets the sign-in reply posted there run and replace the "Signing in" text.
            for (int i = 0; i < 250 && message.getText().toString().startsWith("Signing in"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            File signIn = new File(png.getParentFile(), "sign-in.png");
            save(login.getWindow().getDecorView(), signIn);
            System.out.println("Sign-in answered \"" + message.getText() + "\": " + signIn);
        } finally {
            // Both servers stop even when a step above throws.
            robot.stop();
            licence.stop();
        }
    }

    static void save(View root, File png) throws Exception {
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at the display's pixel size before drawing makes the bitmap
        // cover the whole screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The folder may not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
