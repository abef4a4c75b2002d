/*
 * Singleton that turns app and behaviour commands into command.json GET requests to the robot and
 * remembers the motor and joint values it sent last. send builds every URL and queues it on the
 * static requestQueue, which FullscreenActivity sets; until then commands are only logged. setAxes
 * and setGoal are synchronized on the instance and record their values in motors, and isGrabbing
 * reads motors to learn whether the claw was told to close. The first setActivity call also sends
 * the password command once. Replies arrive through Volley listeners, or, in isGrabbing, through a
 * RequestFuture that a behaviour thread waits on.
 */
package com.solnevex.mebo_solnevex;

import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The robot as the app and its behaviours see it. Every command goes out as a GET of
 * baseUrl() + "/ajax/command.json?command1=NAME&value1=n&command2=..." through the activity's
 * Volley queue, and the robot answers {"response": "..."}: "ARM=n", "WRIST_UD=n", "WRIST_ROTATE=n",
 * "CLAW=n" or "BATTERY=n" for the queries, "OK" otherwise. Only isGrabbing and pickUp wait, so they
 * are for behaviour threads; nothing here blocks the main thread.
 */
public class Robot {
    private static final String TAG = "Robot";
    /**
     * The instance is created eagerly with the class, so every caller shares one motors array and
     * one lamp and battery state.
     */
    private static final Robot instance = new Robot();

    /**
     * Handed over by FullscreenActivity.onCreate. Until then nothing can be sent.
     */
    public static RequestQueue requestQueue;

    /**
     * Claw positions run from 0 (open) to 100 (fully closed), as the callers send them:
     * OPEN_GRIPPER sends 0, CLOSE_GRIPPER 100, and GrabTask opens with 1 to drop. A claw told to
     * close that stops below this value has something in it; closed fully means an empty hand.
     */
    public static final int CLAW_EMPTY = 90;

    /**
     * Declaration order matters: the first six are the poll's commands, paired in this order with
     * motorValues (wheels left and right, arm, wrist up/down, wrist rotate, claw). Speed commands
     * take -100..100, position commands 0..100 (ARM 100 is up).
     */
    public enum Command {
        WHEEL_LEFT_FORWARD,
        WHEEL_RIGHT_FORWARD,
        ARM_UP,
        WRIST_UD_UP,
        WRIST_ROTATE_LEFT,
        CLAW_POSITION,
        ARM_QUERY,
        WRIST_UD_QUERY,
        WRIST_ROTATE_QUERY,
        CLAW_QUERY,
        INIT_ALL,
        VIDEO_FLIP,
        VIDEO_MIRROR,
        ACEAA,
        BCQAA,
        CCIAA,
        ARM_POSITION,
        WRIST_UD_POSITION,
        WRIST_ROTATE_POSITION,
        LAMP_ON,
        LAMP_OFF,
        BATTERY_QUERY,
        PASSWORD
    }

    /**
     * The commands of the poll, in its order; motors[i] is the value last sent with MOTORS[i].
     */
    private static final Command[] MOTORS = {Command.WHEEL_LEFT_FORWARD, Command.WHEEL_RIGHT_FORWARD,
            Command.ARM_UP, Command.WRIST_UD_UP, Command.WRIST_ROTATE_LEFT, Command.CLAW_POSITION};
    /**
     * Position commands of setGoal: arm, wrist up/down, wrist rotate, claw.
     */
    private static final Command[] GOALS = {Command.ARM_POSITION, Command.WRIST_UD_POSITION,
            Command.WRIST_ROTATE_POSITION, Command.CLAW_POSITION};

    /**
     * The six values last sent: wheels left and right, arm, wrist up/down, wrist rotate, claw.
     */
    public int[] motors = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Behaviour settings: 0 and 1 the slow and fast driving steps, 2 the arm and 3 the wrist
     * up/down position of the search pose (FollowBehavior.update reads them into armPosition and
     * wristUdPosition, the values Behavior starts with).
     */
    public int[] settings = new int[]{15, 30, 100, 67};

    private FullscreenActivity activity;
    /**
     * This is set on the first setActivity call only, so the password command goes out once for
     * the life of the instance, even if setActivity is called again.
     */
    private boolean passwordSent = false;
    /**
     * The flag is flipped before the command is sent and is not reverted when the request fails.
     * It therefore reflects what was last asked for, not what the robot confirmed.
     */
    private volatile boolean lampOn = false;
    /**
     * Last level the robot reported; full until it reports one.
     */
    private volatile int batteryLevel = 100;

    /**
     * Shared error listener for fire-and-forget commands. Failures are only logged; they are never
     * retried or reported to the caller.
     */
    private final Response.ErrorListener logError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "command failed: " + error);
        }
    };

    private Robot() {
    }

    public static Robot getInstance() {
        return instance;
    }

    /**
     * The robot's address, http://192.168.99.1 unless the system property robot.address names
     * another one (a stand-in on this machine).
     */
    public static String baseUrl() {
        return System.getProperty("robot.address", "http://192.168.99.1");
    }

    /**
     * The i-th command of a command.json query, i counted from 1.
     */
    public String buildCommandUrl(int i, Command command, int value) {
        // The enum name is the name sent on the wire. For example, buildCommandUrl(2, ARM_UP, 50)
        // gives "command2=ARM_UP&value2=50".
        return "command" + i + "=" + command.name() + "&value" + i + "=" + value;
    }

    /**
     * Called on the first reply from the robot. Records the connection and, on the first one only,
     * sends the password command.
     */
    public void setActivity(FullscreenActivity activity) {
        this.activity = activity;
        FullscreenActivity.connected = true;
        if (!passwordSent) {
            passwordSent = true;
            // run() is called directly, not on a new thread. It only queues a request, so it
            // returns at once.
            new PasswordTask().run();
        }
    }

    /**
     * Sends the robot's password command once a connection is made; the listeners only log.
     */
    class PasswordTask implements Runnable {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            send(new Command[]{Command.PASSWORD}, new int[]{0},
                    new PasswordLogListener(this), new PasswordErrorListener(this));
        }
    }

    /**
     * Asks through the activity, whose reply parsing fills its jointValues.
     */
    public void queryCommand(Command command, int value) {
        if (activity != null) {
            // Without an activity from setActivity, the query is dropped silently.
            activity.sendCommand(command, value, 0);
        }
    }

    public void queryClaw() {
        queryCommand(Command.CLAW_QUERY, 0);
    }

    public void toggleLamp() {
        lampOn = !lampOn;
        send(new Command[]{lampOn ? Command.LAMP_ON : Command.LAMP_OFF}, new int[]{0}, null, logError);
    }

    public boolean isLampOn() {
        return lampOn;
    }

    /**
     * Asks for the battery level; the reply "BATTERY=n" updates getBatteryLevel when it arrives.
     */
    public void requestBattery() {
        send(new Command[]{Command.BATTERY_QUERY}, new int[]{0}, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reported level is clamped to 0..100. For example, "BATTERY=120" stores
                    // 100 and "BATTERY=-5" stores 0. A reply in any other form keeps the previous
                    // level.
                    batteryLevel = Math.max(0, Math.min(100, parseValue(response, "BATTERY")));
                } catch (JSONException | RuntimeException e) {
                    Log.d(TAG, "no battery level in " + response);
                }
            }
        }, logError);
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * move and drive are identical; both go through setAxes.
     */
    public void move(int[] wheels) {
        setAxes(wheels);
    }

    public void drive(int[] wheels) {
        setAxes(wheels);
    }

    /**
     * Sends the wheels (2 values) or wheels and joints (6 values, as the poll sends them) now, in
     * one query, and records them in motors.
     */
    public synchronized void setAxes(int[] axes) {
        // Only as many values as MOTORS holds are used. A 2-value array sends the wheels and
        // leaves motors[2..5] unchanged.
        int n = Math.min(axes.length, MOTORS.length);
        Command[] commands = new Command[n];
        for (int i = 0; i < n; i++) {
            commands[i] = MOTORS[i];
            motors[i] = axes[i];
        }
        // send pairs commands[i] with axes[i] only for the first n entries, so any values past the
        // sixth are neither sent nor recorded.
        send(commands, axes, null, logError);
    }

    public void setArm(int[] goal) {
        setGoal(goal);
    }

    /**
     * Sends joint positions: arm, wrist up/down, wrist rotate, claw (0..100); -1 leaves a joint out.
     */
    public synchronized void setGoal(int[] goal) {
        // n counts the joints actually sent. Commands and values are packed to the front, so
        // skipped joints leave no gaps. For example, {0, -1, -1, 0} sends ARM_POSITION=0 as
        // command1 and CLAW_POSITION=0 as command2.
        int n = 0;
        Command[] commands = new Command[GOALS.length];
        int[] values = new int[GOALS.length];
        for (int i = 0; i < Math.min(goal.length, GOALS.length); i++) {
            if (goal[i] != -1) {
                commands[n] = GOALS[i];
                values[n++] = goal[i];
            }
        }
        if (n == 0) {
            return;
        }
        // Only the claw target is mirrored into motors, at index 5, because that is the value
        // isGrabbing compares against.
        if (goal.length > 3 && goal[3] != -1) {
            motors[5] = goal[3];
        }
        // The array is trimmed to n because send loops over commands.length and must see no null
        // entries. values needs no trimming, since only its first n entries are read.
        Command[] sent = new Command[n];
        System.arraycopy(commands, 0, sent, 0, n);
        send(sent, values, null, logError);
    }

    /**
     * Lowers the arm with the claw open, closes the claw and lifts again, a second for each; then
     * tells whether the claw holds something. Waits, so for behaviour threads only.
     */
    public boolean pickUp() {
        try {
            // Lowers the arm to 0 with the claw open at 0 and leaves the wrist where it is.
            setGoal(new int[]{0, -1, -1, 0});
            Thread.sleep(1000);
            // Tells the claw to close fully, which sets motors[5] to 100 so that isGrabbing can
            // judge where the claw stopped.
            setGoal(new int[]{-1, -1, -1, 100});
            Thread.sleep(1000);
            setGoal(new int[]{60, -1, -1, -1});
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the behaviour thread can still see it. No further
            // steps run, and the arm stays wherever it stopped.
            Thread.currentThread().interrupt();
            return false;
        }
        return isGrabbing();
    }

    /**
     * True when the claw was told to close and stopped short of closing fully. Waits up to two
     * seconds for the robot's answer; false without one (and at once on the main thread).
     */
    public boolean isGrabbing() {
        // Waiting on the main thread would block the thread that Volley delivers replies on, so
        // the method gives false at once instead.
        if (requestQueue == null || Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        RequestFuture<String> future = RequestFuture.newFuture();
        send(new Command[]{Command.CLAW_QUERY}, new int[]{0}, future, future);
        try {
            int claw = parseValue(future.get(2, TimeUnit.SECONDS), "CLAW");
            // After pickUp, motors[5] is 100. A reply of "CLAW=40" means the claw stopped on
            // something and gives true, while "CLAW=95" means it closed empty and gives false. If
            // the claw was last told 0 or 1, the result is false whatever the reply.
            return motors[5] >= CLAW_EMPTY && claw < CLAW_EMPTY;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException | JSONException | RuntimeException e) {
            Log.d(TAG, "claw query failed: " + e);
        }
        return false;
    }

    /**
     * Reads n from a reply {"response": "NAME=n"}.
     */
    static int parseValue(String reply, String name) throws JSONException {
        // A reply that is not JSON or has no "response" throws a JSONException. A wrong name or a
        // non-number throws a NumberFormatException, which callers catch as a RuntimeException.
        // For example, {"response":"CLAW=42"} with name "CLAW" gives 42.
        String r = new JSONObject(reply).getString("response");
        if (!r.startsWith(name + "=")) {
            throw new NumberFormatException(r);
        }
        return Integer.parseInt(r.substring(name.length() + 1).trim());
    }

    /**
     * Queues one command.json query carrying commands[i] with values[i]. Not cached, so a repeated
     * command is not merged with one still in flight.
     */
    private void send(Command[] commands, int[] values, Response.Listener<String> listener,
                      Response.ErrorListener errorListener) {
        // For example, {WHEEL_LEFT_FORWARD, WHEEL_RIGHT_FORWARD} with {20, -20} gives baseUrl() +
        // "/ajax/command.json?command1=WHEEL_LEFT_FORWARD&value1=20&command2=WHEEL_RIGHT_FORWARD&value2=-20".
        StringBuilder url = new StringBuilder(baseUrl() + "/ajax/command.json?");
        for (int i = 0; i < commands.length; i++) {
            if (i > 0)
                url.append("&");
            url.append(buildCommandUrl(i + 1, commands[i], values[i]));
        }
        // The URL is built before this check so that the log shows exactly what was dropped.
        if (requestQueue == null) {
            Log.d(TAG, "no request queue yet, not sent: " + url);
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, url.toString(),
                listener != null ? listener : new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                    }
                }, errorListener);
        // One-second timeout with no retries: a failed command reaches the error listener after
        // about a second and is never sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(1000, 0, 1.0f));
        request.setShouldCache(false);
        // All robot requests share this tag, so calling cancelAll with it on the queue removes
        // them together.
        request.setTag("main activity");
        requestQueue.add(request);
    }
}
