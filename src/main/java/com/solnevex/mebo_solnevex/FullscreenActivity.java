/*
 * Runs the robot's driving screen: it checks a stored activation flag and expiry date, then builds
 * the controls and starts a background polling loop. The joystick and sliders only write into
 * motorValues. The polling loop turns those values into one HTTP command every 100 ms, fetches
 * camera snapshots for the preview about every 40 ms, and refreshes the battery icon each minute.
 * Marking mode swaps the driving controls for a category spinner; touching a tracked box in the
 * preview offers it as a saved example. Choosing a task reloads that policy's stored examples from
 * shared preferences into ExampleStore. onStop ends the loop and onRestart starts it again on the
 * same task.
 */
package com.solnevex.mebo_solnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import com.solnevex.mebo_solnevex.overlay.BoxOverlay;
import com.solnevex.mebo_solnevex.blockly.CodeGenration;
import com.solnevex.mebo_solnevex.grab.BlocklyInterpreter;
import com.solnevex.mebo_solnevex.grab.ExampleStore;
import com.solnevex.mebo_solnevex.util.BitmapUtils;

import io.github.controlwear.virtual.joystick.android.JoystickView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for clicks, touches, spinner selections and slider changes,
 * and each callback tells its sources apart by view id. Its static fields are shared between the
 * UI thread, the polling thread and the Volley callbacks.
 */
public class FullscreenActivity extends Activity
        implements
        View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemSelectedListener,
        SeekBar.OnSeekBarChangeListener{
    // user interface objects
    ImageView previewView;
    LinearLayout loadingView;
    ImageView feedbackPreview;
    RelativeLayout feedbackPanel;
    ImageView feedbackNegativeView;
    ImageView feedbackCancelView;
    RelativeLayout controlPanel;
    Spinner markSpinner;
    Spinner taskSpinner;
    TextView responseText;
    JoystickView joystick;
    SeekBar armSeekBar;
    SeekBar wristUdSeekBar;
    SeekBar wristRotateSeekBar;
    SeekBar clawSeekBar;
    TextView markTargetView;
    TextView deleteAllView;
    ImageView cancelMarkView;
    TextView infoView;
    TextView modeView;
    TextView markTargetTextView;
    ImageView batteryView;
    ImageButton lampButton;
    ImageButton codeButton;
    TextView autonomousBtn;

    /**
     * Static, so code outside this activity can read it. While it is true the polling loop sends
     * no motor commands and the mark button is refused.
     */
    public static boolean autonomous;
    /**
     * When set, onStop deletes dataDir recursively and then clears the flag, so the deletion
     * happens once per request.
     */
    public static boolean deleteDataOnStop;
    File dataDir;
    /**
     * Frame size passed to the tracker and trainer at start-up, and used as the target space when
     * touch points are mapped.
     */
    final Size videoSize = new Size(1280,720);
    /**
     * Lets only the first claw position reported by the robot move the claw slider, so later
     * reports never pull the slider away from the user.
     */
    boolean clawKnown = false;
    /** The camera polling loop and the thread that runs it; onRestart starts it again. */
    private Runnable pollingTask;
    private Thread pollingThread;

    // models
    static boolean running = false;
    /**
     * Newest decoded snapshot. The tracker reads it, and handleTrackedTouch crops from it. While
     * marking is on it stops changing, because no snapshots are fetched.
     */
    static Bitmap latestFrame;
    /**
     * Bitmap the preview shows: either the raw snapshot or the tracker's processed result.
     */
    static Bitmap displayFrame;
    /**
     * Chooses which branch the polling loop runs: the normal one, or the one that keeps sending
     * the init command.
     */
    static boolean connected;
    static boolean initializing;
    /**
     * The most recently created activity, handed to the feedback controller and the robot and
     * returned by getInstance.
     */
    static FullscreenActivity instance;
    private static TextToSpeech tts;

    Robot robot = Robot.getInstance();
    Drawable playIcon;
    Drawable pauseIcon;
    Drawable batteryHighIcon;
    Drawable batteryMidIcon;
    Drawable batteryLowIcon;
    Drawable batteryEmptyIcon;
    Drawable lightOnIcon;
    Drawable lightOffIcon;
    // network and timing
    long lastPollTime = 0;
    long lastKeepAliveTime = 0;
    long lastFrameTime = 0;
    long startTime = System.currentTimeMillis();
    boolean wifiDialogShown = false;
    boolean timeoutDialogShown = false;
    /**
     * Last positions the robot reported for arm, wrist up/down, wrist rotate and claw, in that
     * order, parsed from command responses.
     */
    int [] jointValues = new int[]{0, 0, 0, 0};
    /**
     * Six outgoing values: indices 0 and 1 come from the joystick and 2 to 5 from the arm, wrist
     * and claw sliders. The polling loop pairs index i with the i-th command of queryCommands.
     */
    int [] motorValues = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Copy of motorValues as of the last command the loop built.
     */
    int [] lastSentValues = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * An EnumSet iterates in the enum's declaration order, not the order written here. The command
     * paired with each motorValues index therefore depends on Robot.Command's declaration order.
     */
    EnumSet<Robot.Command> queryCommands = EnumSet.of(
            Robot.Command.WHEEL_LEFT_FORWARD,
            Robot.Command.WHEEL_RIGHT_FORWARD,
            Robot.Command.ARM_UP,
            Robot.Command.WRIST_UD_UP,
            Robot.Command.WRIST_ROTATE_LEFT,
            Robot.Command.CLAW_POSITION);
    EnumSet<Robot.Command> controlStateCommands = EnumSet.of(
            Robot.Command.ARM_QUERY,
            Robot.Command.WRIST_UD_QUERY,
            Robot.Command.WRIST_ROTATE_QUERY,
            Robot.Command.CLAW_QUERY);
    /**
     * Created lazily by getAppPreferences. onCreate reads the activation data from it.
     */
    private SharedPreferences prefs;

    // requests
    RequestQueue requestQueue;

    /**
     * True from startMarking until cancelMarking. While it is set the loop fetches no snapshots
     * and reprocesses the last frame with the tracker in marking mode.
     */
    public boolean marking = false;
    /**
     * These five fields hold one example waiting to be added. The polling loop passes it to the
     * trainer only while marking and pendingFrame is non-null, then resets all five.
     */
    Bitmap pendingFrame = null;
    String pendingLabel = "";
    String pendingClass = "";
    float pendingConfidence = 0;
    RectF pendingBox= null;

    DetectionController feedback = DetectionController.getInstance();
    FrameDetector tracker = FrameDetector.getInstance();
    RecognitionMatcher trainer = RecognitionMatcher.getInstance();

    ArrayList<Integer> targetClasses = new ArrayList<Integer>();

    /**
     * Maps the raw touch point through the matrix built for the view size and the 1280x720 frame
     * size, so it can be tested against the tracker's rects. The smallest rect that holds the
     * point is offered in a dialog.
     */
    public void handleTrackedTouch(View view, MotionEvent event) {
        Matrix tm = BitmapUtils.createTransformMatrix(view.getWidth(), view.getHeight(), videoSize.getWidth(), videoSize.getHeight(), 0, false);
        float[] off = new float[2];
        off[0] = event.getRawX();
        off[1] = event.getRawY();
        tm.mapPoints(off);
        // A rect is chosen only if its area is below this bound. A full 1280x720 rect (921600)
        // still qualifies, but a rect of 1100x1000 (1100000) never does.
        float minArea = 1000000;
        BoxOverlay.TrackedRect target = null;

        // pick the smallest tracked rect containing the touch point
        ArrayList<BoxOverlay.TrackedRect> rects = new ArrayList<>(tracker.getTracker().getTrackedRects());
        for(BoxOverlay.TrackedRect r: rects) {
            // Rects with class index -1 cannot be chosen.
            if (r.classIndex == -1) {
                continue;
            }
            if (r.rect.contains(off[0], off[1])) {
                // The comparison is strict, so when two rects have the same area the first one
                // found wins.
                if (minArea > r.rect.width() * r.rect.height()) {
                    minArea = r.rect.width() * r.rect.height();
                    target = r;
                }
            }
        }
        if (target != null) {

            final RectF box = target.rect;
            final String cls = target.label;
            final float confidence = target.confidence;
            AlertDialog.Builder b = new AlertDialog.Builder(FullscreenActivity.this);
            b.setTitle("Do you want to add this as " + markSpinner.getSelectedItem() + "?");

            // The crop bitmap is 10% larger than the box in each direction. A 200x100 box gives a
            // 220x110 bitmap, and drawBitmap scales the padded source area to fill it.
            Bitmap crop = Bitmap.createBitmap((int) (box.width() * 1.1F), (int) (box.height() * 1.1F), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(crop);
            Rect srcRect = new Rect();
            Rect destRect = new Rect(0, 0, crop.getWidth(), crop.getHeight());
            RectF padded = FrameDetector.expandRect(box, latestFrame.getWidth(), latestFrame.getHeight(), 0.05F);
            padded.round(srcRect);
            c.drawBitmap(latestFrame, srcRect, destRect, null);
            ImageView im = new ImageView(this);
            im.setImageBitmap(crop);
            b.setView(im);
            // The listener receives the crop together with the box's label, confidence and
            // frame-space rect, so Mark can store the example exactly as it was shown.
            b.setPositiveButton("Mark", new SaveClickListener(FullscreenActivity.this, crop, cls, confidence, box));
            b.setNegativeButton("Cancel", new CancelClickListener(FullscreenActivity.this));
            // If the dialog cannot be shown, the exception is swallowed and the touch has no
            // effect.
            try {
                b.show();
            } catch (Exception e) {
            }
            Log.i("Touch", "Touch on tracked rect: " + target.rect.toString());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deleteAll:
                // delete all images
                String delete_tag = markSpinner.getSelectedItem().toString();
                SharedPreferences.Editor editor = getSharedPreferences("shared preferences", MODE_PRIVATE).edit();
                ExampleStore.getInstance().clearImages(delete_tag);
                ExampleStore.getInstance().clearPoints(delete_tag);
                ExampleStore.getInstance().clearLabels(delete_tag);
                ExampleStore.getInstance().clearScores(delete_tag);
                ExampleStore.getInstance().clearBounds(delete_tag);
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + delete_tag+ ":targets");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + delete_tag + ":colors");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + delete_tag + ":targets");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + delete_tag + ":colors");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + delete_tag + ":classes");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + delete_tag + ":classes");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + delete_tag + ":confidences");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + delete_tag + ":confidences");
                editor.remove(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + delete_tag + ":boxes");
                // apply writes in the background, so the toast can show before the keys are on
                // disk.
                editor.apply();
                Toast.makeText(FullscreenActivity.this, "All " + markSpinner.getSelectedItem() + " targets deleted", Toast.LENGTH_SHORT).show();
                break;
            case R.id.feedback_cancel:
                // reset(true) here, where showControls and startMarking use reset(false).
                feedback.reset(true);
                break;
            case R.id.feedback_negative:
                feedback.commitMatch(false);
                Toast.makeText(FullscreenActivity.this, "Added as a negative example", Toast.LENGTH_SHORT).show();
                break;
            case R.id.markTarget:
                // Marking is refused while a policy runs or while the task spinner still shows its
                // placeholder entry.
                if (autonomous) {
                    Toast.makeText(FullscreenActivity.this, "Robot is busy!", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (taskSpinner.getSelectedItem().equals("Select a Policy")) {
                    Toast.makeText(FullscreenActivity.this, "Please select a policy first", Toast.LENGTH_SHORT).show();
                    break;
                }
                startMarking();
                break;
            case R.id.cancelMarkTarget:
                cancelMarking();
                break;
            case R.id.lampBtn: {
                // The icon follows the robot's lamp state after the toggle, not a local guess.
                robot.toggleLamp();
                lampButton.setImageDrawable(robot.isLampOn() ? lightOnIcon : lightOffIcon);
                break;
            }
            case R.id.codeBtn: {
                // The activity finishes after starting the code screen, so onStop, and with it the
                // end of the polling loop, follows.
                Intent mainIntent = new Intent(FullscreenActivity.this, CodeGenration.class);
                FullscreenActivity.this.startActivity(mainIntent);
                FullscreenActivity.this.finish();
                break;
            }
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first: the activation check below reads from prefs.
        getAppPreferences();
        String uid = prefs.getString("UID", "");
        String expireAt = prefs.getString("expireAt", "");
        String activatedVal = prefs.getString("activated", "-1");
        // Both a UID and an expiry string are needed. Without them the login screen opens and
        // setup returns at once.
        if(!uid.equals("") && !expireAt.equals(""))
        {
            // Verification runs only while the stored flag is not "1". Its result is stored as a
            // string with commit, which writes synchronously, so once activated later starts skip
            // the call.
            if(!activatedVal.equals("1")){
                activatedVal = Integer.toString(LoginActivity.verifyPurchase(uid,FullscreenActivity.this));
                prefs.edit().putString("activated", activatedVal).commit();
            }
            if(activatedVal.equals("1")) {
                Calendar expiryDate = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",Locale.ENGLISH);
                try {
                    // If parsing fails, the calendar keeps the time it was created with, and that
                    // value is compared below.
                    expiryDate.setTime(formatter.parse(expireAt));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if(expiryDate.getTime().before(new Date()))
                {
                    Intent mainIntent = new Intent(FullscreenActivity.this, LoginActivity.class);
                    FullscreenActivity.this.startActivity(mainIntent);
                    FullscreenActivity.this.finish();
                }

            }
            else{
                Intent mainIntent = new Intent(FullscreenActivity.this, LoginActivity.class);
                FullscreenActivity.this.startActivity(mainIntent);
                FullscreenActivity.this.finish();
            }
        }
        else{
            Intent mainIntent = new Intent(FullscreenActivity.this, LoginActivity.class);
            FullscreenActivity.this.startActivity(mainIntent);
            FullscreenActivity.this.finish();
            return;
        }
        // Initialisation is asynchronous. The US locale is set only if the engine reports
        // something other than ERROR.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                }
            }
        });
        // Pitch and rate are set at once, before onInit may have run.
        tts.setPitch(0.9f);
        tts.setSpeechRate(0.8f);
        // initialize the UI
        setContentView(R.layout.activity_fullscreen);
        // Set after setContentView and before the feedback controller and the polling thread can
        // call back into this activity.
        instance = this;
        feedback.setActivity(instance);
        previewView = (ImageView)findViewById(R.id.ivPreview);
        loadingView = (LinearLayout) findViewById(R.id.loadingView);
        taskSpinner = (Spinner) findViewById(R.id.task_spinner);
        responseText = (TextView) findViewById(R.id.textView);
        joystick = (JoystickView) findViewById(R.id.joystickView);
        armSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        wristUdSeekBar = (SeekBar) findViewById(R.id.seekBar2);
        wristRotateSeekBar = (SeekBar) findViewById(R.id.seekBar3);
        clawSeekBar = (SeekBar) findViewById(R.id.seekBar4);
        markTargetView = (TextView) findViewById(R.id.markTarget);
        cancelMarkView = (ImageView) findViewById(R.id.cancelMarkTarget);
        deleteAllView = (TextView) findViewById(R.id.deleteAll);
        autonomousBtn = (TextView) findViewById(R.id.autonomosBtn);
        infoView = (TextView)findViewById(R.id.infoBtn);
        modeView = (TextView) findViewById(R.id.modeTextView);
        markTargetTextView = (TextView) findViewById(R.id.markTargetText);
        batteryView = (ImageView) findViewById(R.id.batteryStatus);
        lampButton = (ImageButton) findViewById(R.id.lampBtn);
        codeButton = (ImageButton) findViewById(R.id.codeBtn);
        feedbackPanel = (RelativeLayout) findViewById(R.id.fpanel);
        feedbackPreview = (ImageView)findViewById(R.id.feedback_preview);
        feedbackNegativeView = (ImageView)findViewById(R.id.feedback_negative);
        feedbackCancelView = (ImageView)findViewById(R.id.feedback_cancel);
        controlPanel = (RelativeLayout) findViewById(R.id.robotControlPanel);
        markSpinner = (Spinner) findViewById(R.id.mark_spinner);

        List<String> policies = ExampleStore.loadPolicies(this);
        // The fixed task names come first, including the "Select a Policy" placeholder that other
        // code checks for, then the saved policies.
        ArrayAdapter taskAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        taskAdapter.addAll(getResources().getStringArray(R.array.tasks_array));
        taskAdapter.addAll(policies);
        taskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taskSpinner.setAdapter(taskAdapter);

        // The preview and the autonomous button use touch events, not clicks, and onTouch
        // dispatches them.
        previewView.setOnTouchListener(this);
        autonomousBtn.setOnTouchListener(this);
        //Info button
        infoView.setOnClickListener(this);

        //Robot command button
        markTargetView.setOnClickListener(this);
        cancelMarkView.setOnClickListener(this);
        deleteAllView.setOnClickListener(this);

        // initialize UI event listeners
        joystick.setOnMoveListener(createJoystickListener());

        armSeekBar.setOnSeekBarChangeListener(this);
        wristUdSeekBar.setOnSeekBarChangeListener(this);
        wristRotateSeekBar.setOnSeekBarChangeListener(this);
        clawSeekBar.setOnSeekBarChangeListener(this);
        taskSpinner.setOnItemSelectedListener(this);
        markSpinner.setOnItemSelectedListener(this);

        lampButton.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        feedbackCancelView.setOnClickListener(this);
        feedbackNegativeView.setOnClickListener(this);

        // Cancel and Delete All stay disabled until startMarking turns them on.
        cancelMarkView.setEnabled(false);
        deleteAllView.setEnabled(false);

        // load icons
        playIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_media_play);
        pauseIcon = ContextCompat.getDrawable(this, android.R.drawable.ic_media_pause);
        batteryHighIcon = ContextCompat.getDrawable(this, R.drawable.battery4);
        batteryMidIcon = ContextCompat.getDrawable(this, R.drawable.battery3);
        batteryLowIcon = ContextCompat.getDrawable(this, R.drawable.battery2);
        batteryEmptyIcon = ContextCompat.getDrawable(this, R.drawable.battery1);
        lightOnIcon = ContextCompat.getDrawable(this, R.drawable.lightbulb_on);
        lightOffIcon = ContextCompat.getDrawable(this, R.drawable.lightbulb_off);
        // setCompoundDrawables draws with a drawable's existing bounds, so the play and pause
        // icons need explicit bounds or they would not appear on the autonomous button.
        int h = playIcon.getIntrinsicHeight();
        int w = playIcon.getIntrinsicWidth();
        playIcon.setBounds(0,0,w,h);
        h = pauseIcon.getIntrinsicHeight();
        w = pauseIcon.getIntrinsicWidth();
        pauseIcon.setBounds(0,0,w,h);

        // Set before the thread starts, or its while loop would exit at once.
        running = true;

        // hide the system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Runs before any request is queued, so both Volley and the snapshot connections use the
        // WiFi network.
        bindWifiNetwork();

        // Instantiate the cache
        File cacheDir = new File(getCacheDir(), "volley");
        // The queue is built by hand on a disk cache under cache/volley instead of a default
        // queue.
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);

        // start the request queue
        queue.start();

        requestQueue = queue;
        Robot.requestQueue = requestQueue;

        // The trainer gets the activity here, before the polling thread calls its initialize.
        trainer.setActivity(this);

        // start the camera polling thread
        class PollingTask implements Runnable {
            Activity activity;

            public PollingTask(Activity activity) {
                this.activity = activity;
            }

            @Override
            public void run() {
                // This runs on every start of the task, including the restart from onRestart.
                tracker.initialize(videoSize, activity);
                trainer.initialize(videoSize, activity, 10);
                while(running) {
                    try {
                        if (connected) {
                            // While marking, the same latestFrame is reprocessed on every pass and
                            // the preview is refreshed with the result.
                            if (marking) {
                                Bitmap processed = tracker.processFrame(latestFrame, marking);
                                if (processed != null) {
                                    displayFrame = processed;
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        previewView.setImageBitmap(displayFrame);
                                    }
                                });
                            }
                            // An example is added only once a frame is pending, and all pending
                            // fields are cleared together so the next example starts empty.
                            if (marking && pendingFrame != null) {
                                // mark an example only when all state data is available
                                trainer.addExample(pendingFrame, pendingLabel, pendingConfidence, pendingBox, pendingClass, true);
                                pendingFrame = null;
                                pendingBox = null;
                                pendingConfidence = 0;
                                pendingClass = "";
                                pendingLabel = "";
                            }

                            // Snapshots are fetched at most once per 40 ms, about 25 frames a
                            // second, and only when not marking.
                            if (!marking && System.currentTimeMillis() - lastFrameTime > 40) {

                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String status = ExampleStore.getInstance().getStatus();
                                            if (status.isEmpty() || status == "" || status == " ") {
                                                modeView.setText("");
                                            } else {
                                                modeView.setText("Robot is " + status);
                                                modeView.invalidate();
                                            }
                                        }
                                    });
                                    // The 200 ms connect and read timeouts keep a slow robot from
                                    // stalling the loop. A timeout is logged and tried again on
                                    // the next pass.
                                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(Robot.baseUrl() + "/ajax/snapshot.jpg?").openConnection();
                                    urlConnection.setConnectTimeout(200);
                                    urlConnection.setReadTimeout(200);
                                    InputStream snapshot = urlConnection.getInputStream();
                                    Bitmap frame = BitmapFactory.decodeStream(snapshot);
                                    // The frame is read: its stream and connection are let go.
                                    snapshot.close();
                                    urlConnection.disconnect();
                                    if (frame != null) {
                                        latestFrame = frame;
                                        tracker.onFrame(latestFrame);
                                        // While the store is active, processing runs on a separate
                                        // thread so fetching continues. The preview is posted at
                                        // once and may still show the previous processed frame.
                                        if (ExampleStore.getInstance().isActive()) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Bitmap result = tracker.processFrame(latestFrame, marking);
                                                    if (result != null) {
                                                        displayFrame = result;
                                                    }
                                                }
                                            }).start();
                                        } else {
                                            displayFrame = latestFrame;
                                        }
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                previewView.setImageBitmap(displayFrame);
                                            }
                                        });

                                        // Updated only after a frame decodes, so a failed decode
                                        // is retried on the very next pass.
                                        lastFrameTime = System.currentTimeMillis();
                                    }
                                } catch (SocketTimeoutException t) {
                                    Log.i("timeout", "robot camera image read timeout");
                                } catch (SocketException se) {
                                    Log.i("timeout", "robot camera image read timeout");
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            // query the battery level once a minute
                            if (System.currentTimeMillis() - lastKeepAliveTime > 60000) {
                                lastKeepAliveTime = System.currentTimeMillis();
                                updateBatteryIcon();
                            }


                            // lastPollTime starts at 0, so the first eligible pass sends at once.
                            // After that, at most one combined command goes out per 100 ms.
                            if (!marking && !autonomous && System.currentTimeMillis() - lastPollTime > 100) {
                                lastPollTime = System.currentTimeMillis();
                                loadingView.setVisibility(View.INVISIBLE);
                                // build a command to send all values
                                String commandUrl = Robot.baseUrl() + "/ajax/command.json?";
                                // Each of the six motor values becomes one numbered parameter,
                                // index i+1 with the i-th query command, and the parameters are
                                // joined by &.
                                for (int i = 0; i < motorValues.length; ++i) {
                                    if (i > 0)
                                        commandUrl += "&";
                                    commandUrl += robot.buildCommandUrl(
                                            i + 1,
                                            (Robot.Command) queryCommands.toArray()[i],
                                            motorValues[i]);
                                    lastSentValues[i] = motorValues[i];
                                }
                                // string-based request
                                Request<String> stringRequest = new StringRequest(Request.Method.GET,
                                        commandUrl,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                responseText.setText("Response is: " + response);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                responseText.setText("That didn't work!");
                                                // Only a Volley timeout raises the dialog, and at
                                                // most once. It also sets wifiDialogShown, so the
                                                // WiFi dialog of the not-connected branch stays
                                                // hidden afterwards.
                                                if (error != null && error.getLocalizedMessage() != null &&
                                                        error.getLocalizedMessage().contains("Timeout Error"))
                                                    if (!timeoutDialogShown) {
                                                        wifiDialogShown = true;
                                                        timeoutDialogShown = true;
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity.this);
                                                                // set dialog message
                                                                alertDialogBuilder.setMessage("Cannot connect to Mebo.\n Please restart the Mebo and try again");
                                                                alertDialogBuilder.setPositiveButton("Ok",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                // Ok closes the activity. Cancel only dismisses the
                                                                                // dialog.
                                                                                finish();
                                                                            }
                                                                        });
                                                                alertDialogBuilder.setNegativeButton("Cancel",
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                dialog.cancel();
                                                                            }
                                                                        });
                                                                // show alert dialog
                                                                try {
                                                                    alertDialogBuilder.show();
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        });
                                                    }
                                            }
                                        });
                                int socketTimeout = 1000; // 1 second
                                // One attempt with a 1000 ms timeout and no retries, so a lost
                                // command is replaced by the next one about 100 ms later.
                                DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0F);
                                stringRequest.setRetryPolicy(policy);
                                // The tag lets onStop cancel every queued request from this
                                // activity at once.
                                stringRequest.setTag("main activity");
                                // Add the request to the RequestQueue.
                                requestQueue.add(stringRequest);
                            }
                            try {
                                // A short pause keeps the connected loop from spinning the CPU
                                // between its timed actions.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {//not connected

                            //show loading spinner and show connect dialog on startup - watchdog action is to send an init command after a bit of wait
                            if (!connected && !initializing) {
                                loadingView.setVisibility(View.VISIBLE);
                                sendCommand(Robot.Command.INIT_ALL, 0, 0);
                                Thread.sleep(1000);

                                // The WiFi dialog appears only once, and only after 20000 ms have
                                // passed since the activity was created.
                                if (!wifiDialogShown && System.currentTimeMillis() - startTime > 20000) {
                                    wifiDialogShown = true;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // build an alert dialog with a link to wifi settings
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity.this);
                                            // set dialog message
                                            alertDialogBuilder.setMessage("Please connect to the WiFi network starting with MEBO.");
                                            alertDialogBuilder.setPositiveButton("WiFi settings",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                                        }
                                                    });
                                            alertDialogBuilder.setNegativeButton("Cancel",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            // show alert dialog
                                            try {
                                                alertDialogBuilder.show();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }};

        // The task is kept so onRestart can run it again on a new thread.
        pollingTask = new PollingTask(this);
        pollingThread = new Thread(pollingTask);
        pollingThread.start();

        // The result is not used here; on API 23 and above this may open the permission request.
        checkStoragePermission();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if(parent.getId() == R.id.task_spinner) {
            if (parent.getItemAtPosition(pos) == null) {
                return;
            }
            ExampleStore.setMode(parent.getItemAtPosition(pos).toString());

            // initialize if necessary
            if(ExampleStore.getMode() == ExampleStore.PolicyMode.BLOCKLY) {
                BlocklyInterpreter.load(this);
            }
            ExampleStore.PolicyMode mode = ExampleStore.getMode();
            String prefix = ExampleStore.prefixFor(ExampleStore.getMode());
            SharedPreferences sp = getSharedPreferences("shared preferences", MODE_PRIVATE);

            Gson json = new Gson();
            // Gson needs these generic types to rebuild typed lists, since a plain List class
            // loses its element type.
            Type byteArrayListType = new ByteListType().getType();
            Type floatArrayType = new FloatArrayListType().getType();
            Type stringListType = new StringListType().getType();
            Type floatListType = new FloatListType().getType();
            Type rectListType = new RectFListType().getType();

            // For each category, the positive side loads only if all five keys exist, boxes
            // included. The negative side needs four. If any key is missing, that side of that
            // category is not loaded.
            for(String category : ExampleStore.getInstance().getTargetNames()) {
                String serializedPositiveTargets = sp.getString(prefix + ":positive:" + category + ":targets", null);
                String serializedNegativeTargets = sp.getString(prefix + ":negative:" + category + ":targets", null);
                String serializedPositiveColorTargets = sp.getString(prefix + ":positive:" + category + ":colors", null);
                String serializedNegativeColorTargets = sp.getString(prefix + ":negative:" + category + ":colors", null);
                // ":positive" + ":" gives the same ":positive:" key that onClick's delete removes.
                String serializedPositiveClass = sp.getString(prefix + ":positive" + ":" + category + ":classes", null);
                String serializedNegativeClass = sp.getString(prefix + ":negative" + ":" + category + ":classes", null);
                String serializedPositiveConfidences = sp.getString(prefix + ":positive" + ":" + category + ":confidences", null);
                String serializedNegativeConfidences = sp.getString(prefix + ":negative" + ":" + category + ":confidences", null);
                String serializedBoxes = sp.getString(prefix + ":positive" + ":" + category + ":boxes", null);
                if(serializedPositiveTargets != null && serializedPositiveColorTargets != null && serializedPositiveClass != null && serializedPositiveConfidences != null && serializedBoxes != null) {
                    List<byte[]> positiveByteImages = json.fromJson(serializedPositiveTargets, byteArrayListType);
                    ExampleStore.getBehavior(mode).putImages(positiveByteImages, category, true);
                    List<float[]> positiveColorImages = json.fromJson(serializedPositiveColorTargets, floatArrayType);
                    ExampleStore.getBehavior(mode).putPoints(positiveColorImages, category, true);
                    List<String> positiveClasses = json.fromJson(serializedPositiveClass, stringListType);
                    ExampleStore.getBehavior(mode).putLabels(positiveClasses, category, true);
                    List<Float> positiveConfidences = json.fromJson(serializedPositiveConfidences, floatListType);
                    ExampleStore.getBehavior(mode).putScores(positiveConfidences, category, true);
                    List<RectF> positiveBoxes = json.fromJson(serializedBoxes, rectListType);
                    // Only positive examples carry bounds; nothing stores or loads boxes for
                    // negative examples.
                    ExampleStore.getBehavior(mode).setBounds(positiveBoxes, category);
                }
                if(serializedNegativeTargets != null && serializedNegativeColorTargets != null && serializedNegativeClass != null && serializedNegativeConfidences != null) {
                    List<byte[]> negativeByteImages = json.fromJson(serializedNegativeTargets, byteArrayListType);
                    ExampleStore.getBehavior(mode).putImages(negativeByteImages, category, false);
                    List<float[]> negativeColorImages = json.fromJson(serializedNegativeColorTargets, floatArrayType);
                    ExampleStore.getBehavior(mode).putPoints(negativeColorImages, category, false);
                    List<String> negativeClasses = json.fromJson(serializedNegativeClass, stringListType);
                    ExampleStore.getBehavior(mode).putLabels(negativeClasses, category, false);
                    List<Float> negativeConfidences = json.fromJson(serializedNegativeConfidences, floatListType);
                    ExampleStore.getBehavior(mode).putScores(negativeConfidences, category, false);
                }
            }
        } else if(parent.getId() == R.id.mark_spinner) {
            // Switching category stops the store before making it active for the new category, and
            // the Delete All label names that category.
            deleteAllView.setText("Delete All " + parent.getItemAtPosition(pos).toString());
            ExampleStore.getInstance().stop();
            ExampleStore.getInstance().setActive(true, parent.getItemAtPosition(pos).toString());
        }
        return;
    }

    /**
     * QUEUE_FLUSH drops any speech still queued, so only the latest string is heard.
     */
    public static void speak(String str){
        tts.speak(str, TextToSpeech.QUEUE_FLUSH, null, null);
    }
    public static FullscreenActivity getInstance() {
        return instance;
    }
    public void onNothingSelected(AdapterView<?> parent) {
        return;
    }

    /**
     * Used when autonomous mode starts. It resets the recognition labels to the current target
     * names and hides the driving controls.
     */
    public void hideControls() {
        RecognitionMatcher.getInstance().resetLabels(ExampleStore.getInstance().getTargetNames());
        joystick.setVisibility(View.GONE);
        armSeekBar.setVisibility(View.GONE);
        wristUdSeekBar.setVisibility(View.GONE);
        wristRotateSeekBar.setVisibility(View.GONE);
        clawSeekBar.setVisibility(View.GONE);
        controlPanel.setVisibility(View.GONE);
        markTargetTextView.setVisibility(View.GONE);
    }

    /**
     * Posts to the UI thread, so callers on background threads can use it.
     */
    public void showFeedbackPreview(final Bitmap preview) {
        runOnUiThread(new Runnable() {
            public void run() {
                feedbackPreview.setImageBitmap(preview);
                feedbackPanel.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Slider ids map to motorValues indices 2 to 5. Any other view leaves the array unchanged.
     */
    public void setJointValue(SeekBar seekBar, int value) {
        if(seekBar.getId() == R.id.seekBar1) {
            this.motorValues[2] = value;
        } else if(seekBar.getId() == R.id.seekBar2) {
            this.motorValues[3] = value;
        } else if(seekBar.getId() == R.id.seekBar3) {
            this.motorValues[4] = value;
        } else if(seekBar.getId() == R.id.seekBar4) {
            this.motorValues[5] = value;
        }
    }

    /**
     * Sends one command as parameter 1. If the robot answers while not yet connected, six quiet
     * state queries follow. The "response" text has the form NAME value, and the value after the
     * name and one separator is parsed into jointValues.
     */
    protected void sendCommand(final Robot.Command command, int value, int minDelta) {
            // string-based request
            String commandUrl = Robot.baseUrl() + "/ajax/command.json?";
            commandUrl += robot.buildCommandUrl(1,command, value);
            Request<String> stringRequest = new StringRequest(Request.Method.GET,
                    commandUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if(!connected) {
                                // trigger queries for additional state
                                robot.setActivity(instance);
                                sendQuietCommand(Robot.Command.CLAW_QUERY, 0, 3);
                                sendQuietCommand(Robot.Command.VIDEO_FLIP, 0, 3);
                                sendQuietCommand(Robot.Command.VIDEO_MIRROR, 0, 3);
                                sendQuietCommand(Robot.Command.ACEAA, 0, 3);
                                sendQuietCommand(Robot.Command.BCQAA, 0, 3);
                                sendQuietCommand(Robot.Command.CCIAA, 0, 3);
                            }

                            loadingView.setVisibility(View.INVISIBLE);
                            responseText.setText("Response is: " + response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String r = jsonResponse.getString("response");
                                String subResponse = "";
                                // The offsets are each name's length plus one separator. "ARM 42"
                                // gives substring(4) = "42", so jointValues[0] = 42. WRIST_UD uses
                                // 9, WRIST_ROTATE 13 and CLAW 5. A reply like "ARM " passes the
                                // length check but yields "", which throws NumberFormatException
                                // and is only logged.
                                if(r.contains("ARM")) {
                                    try {
                                        if(r.length() >= 4) {
                                            subResponse = r.substring(4);
                                            jointValues[0] = Integer.valueOf(subResponse);
                                        }
                                    } catch(NumberFormatException nfe) {
                                        Log.e("error", nfe.getLocalizedMessage());
                                    }
                                } else if(r.contains("WRIST_UD")) {
                                    try {
                                        if(r.length() >= 9) {
                                            subResponse = r.substring(9);
                                            jointValues[1] = Integer.valueOf(subResponse);
                                        }
                                    } catch(NumberFormatException nfe) {
                                        Log.e("error", nfe.getLocalizedMessage());
                                    }
                                } else if(r.contains("WRIST_ROTATE")) {
                                    try {
                                        if(r.length() >= 13) {
                                            subResponse = r.substring(13);
                                            jointValues[2] = Integer.valueOf(subResponse);
                                        }
                                    } catch(NumberFormatException nfe) {
                                        Log.e("error", nfe.getLocalizedMessage());
                                    }
                                } else if(r.contains("CLAW")) {
                                    try {
                                        if(r.length() >= 5) {
                                            subResponse = r.substring(5);
                                            jointValues[3] = Integer.valueOf(subResponse);
                                        }
                                    } catch(NumberFormatException nfe) {
                                        Log.e("error", nfe.getLocalizedMessage());
                                    }
                                    // the first reported position sets the claw slider
                                    if(!clawKnown) {
                                        ((SeekBar)findViewById(R.id.seekBar4)).setProgress(jointValues[3]);
                                    }
                                    clawKnown = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            responseText.setText("That didn't work!");
                        }
                    });
            // With minDelta 0 the request gets one 1000 ms attempt. Any other value keeps Volley's
            // default retry policy.
            if(minDelta == 0)
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 0, 1.0f));
            stringRequest.setTag("main activity");
            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a directory that still has entries.
     */
    void deleteRecursively(File file) {
        if(file.isDirectory()) {
            for(File child: file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The worker thread only posts to the UI thread, so the switch to marking always runs there.
     * marking turns true last, once the spinner and the store are set, so the polling loop changes
     * mode only after the UI is ready.
     */
    public void startMarking() {
        RecognitionMatcher.getInstance().resetLabels(ExampleStore.getInstance().getTargetNames());

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String[] tags = ExampleStore.getInstance().getMarkingCategories();
                        // A policy without marking categories leaves the screen and the marking
                        // flag unchanged.
                        if (tags.length == 0) {
                            Toast.makeText(FullscreenActivity.this, "This policy doesn't having any marking categories!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        feedback.reset(false);
                        responseText.setVisibility(View.GONE);
                        joystick.setVisibility(View.GONE);
                        armSeekBar.setVisibility(View.GONE);
                        wristUdSeekBar.setVisibility(View.GONE);
                        wristRotateSeekBar.setVisibility(View.GONE);
                        clawSeekBar.setVisibility(View.GONE);
                        controlPanel.setVisibility(View.GONE);
                        markTargetView.setVisibility(View.GONE);
                        infoView.setVisibility(View.GONE);
                        autonomousBtn.setVisibility(View.GONE);
                        taskSpinner.setVisibility(View.GONE);
                        modeView.setVisibility(View.GONE);
                        cancelMarkView.setVisibility(View.VISIBLE);
                        deleteAllView.setVisibility(View.VISIBLE);
                        markTargetTextView.setVisibility(View.VISIBLE);
                        markSpinner.setVisibility(View.VISIBLE);
                        cancelMarkView.setEnabled(true);
                        deleteAllView.setEnabled(true);
                        markTargetView.setEnabled(false);
                        autonomousBtn.setEnabled(false);
                        taskSpinner.setEnabled(false);

                        // The store starts on the first category, matching the first entry of the
                        // new spinner adapter.
                        ExampleStore.getInstance().setActive(true, tags[0]);
                        deleteAllView.setText("Delete All " + tags[0]);
                        ArrayAdapter stringAdapter = new ArrayAdapter(instance, android.R.layout.simple_spinner_item, tags);
                        stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        markSpinner.setAdapter(stringAdapter);
                        marking = true;
                    }
                });
            }
        }).start();
    }
    public void onStartTrackingTouch(SeekBar seekBar) {
        return;
    }

    /**
     * A non-claw slider snaps back to 50, which onProgressChanged maps to 0. The value is then
     * held at 1 for 200 ms and set to 0. At the loop's 100 ms pace that sends roughly two commands
     * with 1 before the stop. This sleep blocks the UI thread.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // re-center the non-claw sliders and stop their motion
        if(seekBar.getId() != R.id.seekBar4) {
            seekBar.setProgress(50);
            this.setJointValue(seekBar, 1);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.setJointValue(seekBar, 0);
        }
        // The position queries run on a new thread. The claw slider is not re-centred and only
        // asks for the claw position.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(seekBar.getId() == R.id.seekBar1) {
                    robot.queryCommand(Robot.Command.ARM_QUERY, 0);
                } else if(seekBar.getId() == R.id.seekBar2) {
                    robot.queryCommand(Robot.Command.WRIST_UD_QUERY, 0);
                } else if(seekBar.getId() == R.id.seekBar3) {
                    robot.queryCommand(Robot.Command.WRIST_ROTATE_QUERY, 0);
                }
                if(seekBar.getId() == R.id.seekBar4) {
                    robot.queryClaw();
                }
            }
        }).start();
    }

    /**
     * Restores only the driving controls and resets feedback without the true flag. Mark and task
     * controls are left as they are.
     */
    public void showControls() {
        joystick.setVisibility(View.VISIBLE);
        armSeekBar.setVisibility(View.VISIBLE);
        wristUdSeekBar.setVisibility(View.VISIBLE);
        wristRotateSeekBar.setVisibility(View.VISIBLE);
        clawSeekBar.setVisibility(View.VISIBLE);
        controlPanel.setVisibility(View.VISIBLE);
        feedback.reset(false);
    }

    public void hideFeedbackPreview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the panel's layout space, so the other views do not shift.
                feedbackPanel.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Undoes startMarking: it clears the recognition history, stops the store and reverses each
     * visibility and enabled change. marking is set false last.
     */
    public void cancelMarking() {
        RecognitionMatcher.getInstance().clearHistory();
        ExampleStore.getInstance().stop();

        joystick.setVisibility(View.VISIBLE);
        controlPanel.setVisibility(View.VISIBLE);
        armSeekBar.setVisibility(View.VISIBLE);
        wristUdSeekBar.setVisibility(View.VISIBLE);
        wristRotateSeekBar.setVisibility(View.VISIBLE);
        clawSeekBar.setVisibility(View.VISIBLE);
        markTargetView.setVisibility(View.VISIBLE);
        autonomousBtn.setVisibility(View.VISIBLE);
        modeView.setVisibility(View.VISIBLE);
        taskSpinner.setVisibility(View.VISIBLE);
        cancelMarkView.setVisibility(View.GONE);
        deleteAllView.setVisibility(View.GONE);
        markTargetTextView.setVisibility(View.GONE);
        markSpinner.setVisibility(View.GONE);
        markTargetView.setEnabled(true);
        autonomousBtn.setEnabled(true);
        taskSpinner.setEnabled(true);
        cancelMarkView.setEnabled(false);
        deleteAllView.setEnabled(false);

        marking = false;
    }

    /**
     * Angle is in degrees and strength is 0 to 100. Both vector parts are scaled by 0.7 and each
     * is boosted by the other's unused share. Angle 0 at strength 100 gives velospeed -70 and
     * omegalmbd 0, so pwrl = 0 and pwrr = -140. The result is motorValues[0] = 70 and
     * motorValues[1] = -70.
     */
    public JoystickView.OnMoveListener createJoystickListener() {
        return new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int newAngle, int newStrength) {
                // mix the joystick vector into left and right wheel power
                double velospeed = -newStrength*Math.cos(Math.toRadians(newAngle))*7/10;
                double omegalmbd = newStrength*Math.sin(Math.toRadians(newAngle))*7/10;
                double pwrl = omegalmbd/100*(100-Math.abs(velospeed))+omegalmbd;
                double pwrr = velospeed/100*(100-Math.abs(omegalmbd))+velospeed;
                // The cast applies before the division by 2, so a mix of 141.6 becomes 141 and
                // then 70 by integer division.
                motorValues[0] = (int)(pwrl-pwrr)/2;
                motorValues[1] = (int)(pwrl+pwrr)/2;
            }
        };
    }

    /**
     * Built once on first use and cached in prefs. onCreate calls it before reading any activation
     * data.
     */
    public SharedPreferences getAppPreferences() {
        if (prefs == null) {
            prefs = new com.securepreferences.SecurePreferences(this, "", "my_prefs.xml");
            com.securepreferences.SecurePreferences.setLoggingEnabled(true);
        }
        return prefs;
    }
    /**
     * From API 23 the permission is checked at runtime. If it is not granted, the request is
     * started with request code 1 and false is returned at once, without waiting for the user.
     */
    public boolean checkStoragePermission() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("main activity","Permission is granted");
                return true;
            } else {

                Log.v("main activity","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("main activity","Permission is granted");
            return true;
        }
    }

    /**
     * Always returns false, so onTouch reports the touch as not consumed. Entering autonomous mode
     * hides the driving controls and hands this activity to the store; it is refused while the task
     * spinner shows its placeholder. Leaving it stops the store and restores the controls.
     */
    public boolean toggleAutonomous() {
        // The flag flips before any check. If the placeholder is shown while turning off, the
        // toast appears and the code still falls through to the branch that stops the store and
        // shows the controls.
        autonomous = !autonomous;
        if (taskSpinner.getSelectedItem() == null) {
            return false;
        }
        if (taskSpinner.getSelectedItem().equals("Select a Policy")) {
            Toast.makeText(FullscreenActivity.this, "Please select a policy first", Toast.LENGTH_SHORT).show();
            if (autonomous) {
                autonomous = false;
                return false;
            }
        }
        if (autonomous) {
            autonomousBtn.setCompoundDrawables(pauseIcon,null,null,null);
            hideControls();
            ExampleStore.getInstance().setActivity(this);
        } else {
            ExampleStore.getInstance().stop();
            autonomousBtn.setCompoundDrawables(playIcon,null,null,null);
            showControls();
        }
        return false;
    }

    /**
     * Blocks the calling thread for 100 ms so the requested level can arrive before it is read.
     * Above 75 shows high, 51 to 75 mid, 26 to 50 low, and 25 or less empty; a level of 50 shows
     * the low icon.
     */
    public void updateBatteryIcon() throws InterruptedException {
        robot.requestBattery();
        Thread.sleep(100);
        final int amount = robot.getBatteryLevel();
        // The icon is a view, so it is set on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(amount > 75) {
                    batteryView.setImageDrawable(batteryHighIcon);
                } else if(amount > 50) {
                    batteryView.setImageDrawable(batteryMidIcon);
                } else if(amount > 25) {
                    batteryView.setImageDrawable(batteryLowIcon);
                } else {
                    batteryView.setImageDrawable(batteryEmptyIcon);
                }
            }
        });
    }

    /**
     * Like sendCommand, but it parses only CLAW replies, never hides the loading view and never
     * starts the connect queries. It suits the follow-up queries sent on first contact.
     */
    protected void sendQuietCommand(final Robot.Command command, int value, int minDelta) {
        // string-based request
        String commandUrl = Robot.baseUrl() + "/ajax/command.json?";
        commandUrl += robot.buildCommandUrl(1, command, value);
        Request<String> stringRequest = new StringRequest(Request.Method.GET,
                commandUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        responseText.setText("Response is: " + response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            String r = jsonResponse.getString("response");
                            String subResponse = "";
                            if (r.contains("CLAW")) {
                                try {
                                    if (r.length() >= 5) {
                                        subResponse = r.substring(5);
                                        jointValues[3] = Integer.valueOf(subResponse);
                                    }
                                } catch (NumberFormatException nfe) {
                                    Log.e("error", nfe.getLocalizedMessage());
                                }
                                // the first reported position sets the claw slider
                                if (!clawKnown) {
                                    ((SeekBar) findViewById(R.id.seekBar4)).setProgress(jointValues[3]);
                                }
                                clawKnown = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        responseText.setText("That didn't work!");
                    }
                });
        if (minDelta == 0)
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(1000, 0, 1.0f));
        stringRequest.setTag("main activity");
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()) {
            case R.id.autonomosBtn:
                return toggleAutonomous();
            case R.id.ivPreview:
                if (marking)
                    handleTrackedTouch(v, event);
                break;
            default:
                    //unhandled action
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Intent mainIntent = new Intent(FullscreenActivity.this, MenuActivity.class);
        FullscreenActivity.this.startActivity(mainIntent);
        FullscreenActivity.this.finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // map [0, 100] to [-100, 100] for all sliders but the claw
        int newProgress = 2 * (progress - 50);
        if (seekBar.getId() == R.id.seekBar4)
            newProgress = progress;
        this.setJointValue(seekBar, newProgress);
    }
    /**
     * Binds the process to the first WiFi network.
     */
    protected void bindWifiNetwork() {
        // Only the first WiFi network found is bound. Below API 23 nothing is bound. A network
        // that has just gone has no info and is passed over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    connectivityManager.bindProcessToNetwork(network);
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        // Speech stops here; the engine, built only in onCreate, is shut down in onDestroy.
        if (tts != null) {
            tts.stop();
        }

        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The loop sees the cleared flag on its next check. The 100 ms pause gives it a chance to
        // finish its pass before the tagged requests are cancelled.
        running = false;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(requestQueue != null)
            requestQueue.cancelAll("main activity");
        if(deleteDataOnStop) {
            deleteRecursively(dataDir);
            deleteDataOnStop = false;
        }
    }

    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop ended the polling loop: it runs again, in a new thread once the old one is done.
        running = true;
        if (!pollingThread.isAlive()) {
            pollingThread = new Thread(pollingTask);
            pollingThread.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Uses the sticky immersive flag, so the bars hide again after a swipe shows them.
        // onCreate used the non-sticky form.
        super.onWindowFocusChanged(hasFocus);
        // keep the system bars hidden
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
