/*
 * Signs the user in against the licence server and stores the licence that the control screen
 * reads, but only once a purchase is confirmed. A tap runs signIn on the UI thread, which checks
 * the fields, disables the button and starts a thread that calls login. login posts the form,
 * checks the answer, calls verifyPurchase and writes the preferences. Its result goes back to the
 * UI thread, which either opens FullscreenActivity and finishes, or shows the message and enables
 * the button again. readAll drains every response body for both requests.
 */
package com.solnevex.mebo_solnevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. The licence server answers POST /login (form fields email and password) with 200
 * and {"uid": ..., "expireAt": "yyyy-MM-dd hh:mm:ss"}, or another status and {"error": ...}. The
 * purchase is then confirmed with verifyPurchase, and only then are UID, expireAt and activated
 * "1" stored where FullscreenActivity.getAppPreferences reads them.
 */
public class LoginActivity extends Activity {
    /** Connect and read timeout of every licence request, in milliseconds. */
    static final int TIMEOUT = 3000;
    /**
     * login returns this for any network, JSON or date failure and for an empty uid, so all of
     * these cases look the same to the user.
     */
    static final String UNREACHABLE = "Cannot reach the licence server. Please try again later.";

    EditText emailView;
    EditText passwordView;
    Button signInButton;
    TextView messageView;

    /**
     * The licence server's base URL, from the system property licence.address. Empty when unset,
     * which makes every request fail as unreachable.
     */
    public static String licenceAddress() {
        return System.getProperty("licence.address", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailView = (EditText) findViewById(R.id.email);
        passwordView = (EditText) findViewById(R.id.password);
        signInButton = (Button) findViewById(R.id.signInButton);
        messageView = (TextView) findViewById(R.id.loginMessage);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    /**
     * Empty fields are reported without sending anything. Otherwise the request runs on a
     * background thread and its outcome is shown on the UI thread.
     */
    void signIn() {
        // The email is trimmed but the password is sent as typed, so leading or trailing spaces
        // count as part of the password.
        final String email = emailView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        if (email.isEmpty()) {
            messageView.setText("Please enter your email.");
            return;
        }
        if (password.isEmpty()) {
            messageView.setText("Please enter your password.");
            return;
        }
        messageView.setText("Signing in...");
        // The button stays disabled until the thread reports back, so a second tap cannot start a
        // parallel sign-in. It is enabled again only on failure, because success leaves the
        // screen.
        signInButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // login blocks on network I/O, so it runs on this thread; the views are touched
                // only inside the runOnUiThread block below.
                final String failure = login(email, password);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            // A null result means the licence was already stored, so the control
                            // screen started here finds it.
                            startActivity(new Intent(LoginActivity.this, FullscreenActivity.class));
                            finish();
                        } else {
                            messageView.setText(failure);
                            signInButton.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Signs in and confirms the purchase; stores the licence only when both succeed. Returns null
     * on success, else the message to show.
     */
    String login(String email, String password) {
        String uid;
        String expireAt;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(licenceAddress() + "/login").openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Both fields are URL-encoded as UTF-8 before they are joined, so an "&" or "=" in the
            // password stays inside its field. For example, "a&b" is sent as "a%26b".
            byte[] form = ("email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            // getResponseCode sends the request and waits for the status. A connect or read
            // timeout of TIMEOUT surfaces as an IOException, which ends in UNREACHABLE.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // refused: the server's own message, if it sent one
                String refusal = "Sign-in refused (" + status + ").";
                try {
                    // getErrorStream can give null when there is no body, and readAll then throws
                    // an IOException. A body without "error" throws a JSONException. In both cases
                    // the default "Sign-in refused (status)." message is kept.
                    refusal = new JSONObject(readAll(connection.getErrorStream())).getString("error");
                } catch (JSONException | IOException e) {
                }
                connection.disconnect();
                return refusal;
            }
            JSONObject answer = new JSONObject(readAll(connection.getInputStream()));
            connection.disconnect();
            uid = answer.getString("uid");
            expireAt = answer.getString("expireAt");
            // The parsed date is discarded. The call only rejects an expireAt that is not in this
            // form, through a ParseException, before anything is stored.
            new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH).parse(expireAt);
            if (uid.isEmpty()) {
                return UNREACHABLE;
            }
        } catch (IOException | JSONException | ParseException e) {
            return UNREACHABLE;
        }
        // This still runs on the sign-in thread, so the blocking verify request stays off the UI
        // thread. A refused or failed verification leaves the preferences untouched.
        if (verifyPurchase(uid, this) != 1) {
            return "No purchase was confirmed for this account.";
        }
        // All three values go into the same file in one edit. commit() writes them synchronously
        // before null is returned, so the control screen started afterwards reads all of them.
        SharedPreferences prefs = new com.securepreferences.SecurePreferences(this, "", "my_prefs.xml");
        prefs.edit()
                .putString("UID", uid)
                .putString("expireAt", expireAt)
                .putString("activated", "1")
                .commit();
        return null;
    }

    /**
     * Asks the licence server, GET /verify?uid=..., whether the account holds a purchase. Returns 1
     * only for a 200 answer of {"activated": 1}; 0 when refused, unreachable or malformed.
     */
    public static int verifyPurchase(String uid, Context context) {
        try {
            // The uid is URL-encoded so that it forms a single query value.
            HttpURLConnection connection = (HttpURLConnection) new URL(licenceAddress() + "/verify?uid="
                    + URLEncoder.encode(uid, "UTF-8")).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return 0;
                }
                JSONObject answer = new JSONObject(readAll(connection.getInputStream()));
                // optInt gives 0 when "activated" is missing or not a number. Any value other than
                // 1, such as 2, therefore also gives 0.
                return answer.optInt("activated", 0) == 1 ? 1 : 0;
            } finally {
                // This runs on every path after openConnection, including the early return of 0
                // for a non-200 status.
                connection.disconnect();
            }
        } catch (Exception e) {
            // unreachable (also on the main thread of a device) or malformed
            return 0;
        }
    }

    /**
     * Reads a whole response body as UTF-8 and closes the stream. A null stream, which
     * getErrorStream can give, becomes an IOException, so callers fold it into their usual failure
     * path.
     */
    static String readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no body");
        }
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = body.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
