/*
 * Checks that the control screen will not run without a confirmed, unexpired stored licence, and
 * that the sign-in screen reports empty fields, the licence server's refusal and a server that
 * cannot be reached. Before each test a LicenceStandIn server is started and its url is put in the
 * licence.address system property; after each test the server is stopped and the property cleared.
 * Licence state is read and written through licence(), and assertStarted drains every intent a
 * screen started before checking that the wanted screen is among them.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.LicenceStandIn;

/**
 * Jobs 1 and 2: the launcher leads to the control screen, which sends the user to sign in without
 * a confirmed, unexpired licence; signing in asks the licence stand-in, which refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends AppTestBase {
    private LicenceStandIn licenceStandIn;

    @Before
    public void startLicenceServer() throws Exception {
        licenceStandIn = new LicenceStandIn(0);
        licenceStandIn.start();
        System.setProperty("licence.address", licenceStandIn.url());
    }

    @After
    public void stopLicenceServer() {
        // The sign-in test stops the server itself and sets this field to null, so the check keeps
        // it from being stopped a second time.
        if (licenceStandIn != null) {
            licenceStandIn.stop();
        }
        // The property is process-wide, so it is cleared to keep the server's address from
        // reaching later tests.
        System.clearProperty("licence.address");
    }

    private static SharedPreferences licence() {
        // Each call opens a new SecurePreferences over the same file, so values committed through
        // one call are seen by the next.
        return new com.securepreferences.SecurePreferences(context(), "", "my_prefs.xml");
    }

    /** The screen was started (among others, e.g. a permission request) and the current one finishes. */
    private static void assertStarted(Activity from, Class<?> screen) {
        boolean started = false;
        // Robolectric's getNextStartedActivity removes each intent as it returns it, so the loop
        // drains the queue and later checks start from empty.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as a permission request, are skipped rather than
            // failing the check.
            started |= next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(screen.getSimpleName() + " started", started);
        assertTrue(from.isFinishing());
    }

    /** Opens the control screen as the app does and checks that it hands over to sign-in. */
    private void assertControlScreenAsksToSignIn() {
        ActivityController<FullscreenActivity> screen = Robolectric.buildActivity(FullscreenActivity.class).setup();
        try {
            assertStarted(screen.get(), LoginActivity.class);
        } finally {
            // Tearing down in finally keeps a failed assertion from leaving the screen alive for
            // the next check.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void menuOpensControlScreenWhichSendsUsersWithoutValidLicenceToSignIn() throws Exception {
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        menu.get().findViewById(R.id.controlButton).performClick();
        assertStarted(menu.get(), FullscreenActivity.class);
        menu.pause().stop().destroy();

        // no licence stored
        assertControlScreenAsksToSignIn();

        // stored but not confirmed: re-verified with the licence server, which refuses
        licence().edit().putString("UID", "test-user").putString("expireAt", "2099-12-31 11:00:00")
                .putString("activated", "0").commit();
        assertControlScreenAsksToSignIn();
        // The server's refusal leaves the stored licence unconfirmed.
        assertEquals("0", licence().getString("activated", null));

        // confirmed but expired
        writeLicence("2000-01-01 11:00:00");
        assertControlScreenAsksToSignIn();
    }

    @Test
    public void signInReportsEmptyFieldsWithoutSendingAndTheServersRefusal() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity screen = login.get();
        EditText email = screen.findViewById(R.id.email);
        EditText password = screen.findViewById(R.id.password);
        Button signIn = screen.findViewById(R.id.signInButton);
        TextView message = screen.findViewById(R.id.loginMessage);

        // an empty field is reported at once; nothing is sent (the button stays enabled)
        password.setText("secret");
        // Email is still empty here, so this click must stop at the field check.
        signIn.performClick();
        assertEquals("Please enter your email.", message.getText().toString());
        assertTrue(signIn.isEnabled());
        email.setText("user@example.com");
        password.setText("");
        signIn.performClick();
        assertEquals("Please enter your password.", message.getText().toString());
        assertTrue(signIn.isEnabled());

        // the licence server refuses: its message is shown and no licence is stored
        password.setText("secret");
        signIn.performClick();
        // The refusal only arrives after a request to the server, so the message is polled for
        // instead of read at once.
        waitFor("the refusal", () -> message.getText().toString().equals("No purchase found for this account"));
        assertTrue(signIn.isEnabled());
        // A refusal opens no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(licence().getString("activated", null));

        // the licence server cannot be reached
        licenceStandIn.stop();
        // Cleared so that stopLicenceServer does not stop the server a second time.
        licenceStandIn = null;
        signIn.performClick();
        // The click now reaches no server, and the screen shows its UNREACHABLE text.
        waitFor("the unreachable message", () -> message.getText().toString().equals(LoginActivity.UNREACHABLE));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(licence().getString("activated", null));
        login.pause().stop().destroy();
    }
}
