/*
 * Saves text programs through the CodeGenration screen, then runs them from FullscreenActivity.
 * Each run is judged by what robotStandIn received, what the speech engine spoke, which toasts
 * appeared and whether the joystick shows again. saveProgram types a program and saves it.
 * runProgram selects it and presses the autonomous button, and waitFor polls until the run reaches
 * a state. Both tests save before the control screen is started. Both read static state
 * (FullscreenActivity.autonomous, the private tts field, the ExampleStore mode), which is why the
 * mode is reset after each test.
 */
package com.solnevex.mebo_solnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevex.mebo_solnevex.blockly.CodeGenration;
import com.solnevex.mebo_solnevex.grab.ExampleStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * Job 14: a program written on the program screen is listed as a policy and runs in autonomous
 * mode; a bad line and an undefined variable are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends AppTestBase {

    /**
     * REPEAT adds 2 three times (x = 6), WHILE adds 3 while x < 10 (x = 12); the robot moves at
     * speed x; only the true IF speaks; then PRINT and FINISH.
     */
    static final String PROGRAM = String.join("\n",
            "ASSIGN, (x, 0), (1, 1)",
            "REPEAT, (3), (1, 3)",
            "CHANGE, (x, 2), (1, 1)",
            "END_REPEAT, (), (-2, 1)",
            "WHILE, (#LT, (@x@, 10), (0, 10)#), (1, 3)",
            "CHANGE, (x, 3), (1, 1)",
            "END_WHILE, (), (-2, 1)",
            "MOVE, (FORWARD, 1, @x@), (1, 1)",
            "IF, (#EQ, (@x@, 12), (0, 10)#), (1, 2)",
            "SAY, (\"Hello there\"), (1, 1)",
            "IF, (#GT, (@x@, 12), (0, 10)#), (1, 2)",
            "SAY, (\"Too far\"), (1, 1)",
            "PRINT, (loop done), (1, 1)",
            "FINISH, (), (1, 1)");

    @After
    public void resetMode() {
        // The mode is held in static ExampleStore state. Without this reset, a BLOCKLY mode left
        // by one test would let the next runProgram's wait pass before its own selection took
        // effect.
        ExampleStore.setMode("Select a Policy");
    }

    /** Types a program on the program screen and presses Save; returns the screen. */
    private static CodeGenration saveProgram(String name, String program) {
        // setup() takes the screen through create, start and resume, so its views exist and
        // respond to clicks.
        ActivityController<CodeGenration> screen = Robolectric.buildActivity(CodeGenration.class).setup();
        CodeGenration codeScreen = screen.get();
        ((EditText) codeScreen.findViewById(R.id.programName)).setText(name);
        ((EditText) codeScreen.findViewById(R.id.programText)).setText(program);
        codeScreen.findViewById(R.id.saveProgram).performClick();
        // The screen is taken down after saving, but the returned object still holds the intents
        // it asked to start, which callers read with assertStarted.
        screen.pause().stop().destroy();
        return codeScreen;
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        // getNextStartedActivity hands out and removes the oldest start request still held, so
        // consecutive calls check consecutive screens in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /** Picks the program in the task spinner and starts autonomous mode with a touch. */
    private void runProgram(String name) throws Exception {
        selectTask(name);
        waitFor("the program selected", () -> ExampleStore.getMode() == ExampleStore.PolicyMode.BLOCKLY);
        // The touch at (10, 10) lands inside the button. Autonomous mode is checked right after
        // it, so the touch itself must switch the mode on.
        touchDown(activity.findViewById(R.id.autonomosBtn), 10, 10);
        assertTrue(FullscreenActivity.autonomous);
    }

    private static TextToSpeech tts() throws Exception {
        // The field is private and static, hence the reflection and the null instance passed to
        // get.
        Field field = FullscreenActivity.class.getDeclaredField("tts");
        field.setAccessible(true);
        return (TextToSpeech) field.get(null);
    }

    @Test
    public void savedProgramIsListedAndRunsInAutonomousMode() throws Exception {
        startControlScreen();
        activity.findViewById(R.id.codeBtn).performClick();
        assertStarted(activity, CodeGenration.class);
        // This first control screen only shows that the code button opens CodeGenration; it is
        // closed before that screen is built.
        controller.pause().stop().destroy();
        controller = null;

        CodeGenration codeScreen = saveProgram("Greeter", PROGRAM);
        // Saving a valid program leads back to the control screen.
        assertStarted(codeScreen, FullscreenActivity.class);

        FullscreenActivity.connected = false;
        startControlScreen();
        // paused and resumed on the way: the speech engine stays up
        controller.pause().resume();
        runProgram("Greeter");
        waitFor("the program to finish", () -> !FullscreenActivity.autonomous);

        // Both wheels must show 12, the value x holds in PROGRAM when MOVE runs.
        assertTrue(received("WHEEL_LEFT_FORWARD=12") && received("WHEEL_RIGHT_FORWARD=12"));
        assertFalse(shadowOf(tts()).isShutdown());
        // A single entry shows that the second IF (x > 12) was false and its SAY was skipped.
        assertEquals(Collections.singletonList("Hello there"), shadowOf(tts()).getSpokenTextList());
        assertTrue(ShadowToast.showedToast("loop done"));
        assertTrue(ShadowToast.showedToast("Greeter finished!"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.joystickView).getVisibility());
    }

    @Test
    public void badLineIsRefusedAndUndefinedVariableIsReported() throws Exception {
        // a line ParsedSpec refuses: reported, nothing saved, the screen stays; Back returns
        ActivityController<CodeGenration> screen = Robolectric.buildActivity(CodeGenration.class).setup();
        CodeGenration codeScreen = screen.get();
        ((EditText) codeScreen.findViewById(R.id.programName)).setText("Broken");
        ((EditText) codeScreen.findViewById(R.id.programText)).setText("SAY, (\"Hi\"), (1, 1)\nMOVE FORWARD 1 40");
        codeScreen.findViewById(R.id.saveProgram).performClick();
        assertTrue(((TextView) codeScreen.findViewById(R.id.programMessage)).getText().toString().startsWith("Line 2:"));
        // Nothing was stored, so the policy list read back through this screen is empty.
        assertTrue(ExampleStore.loadPolicies(codeScreen).isEmpty());
        assertNull(shadowOf(codeScreen).getNextStartedActivity());
        codeScreen.onBackPressed();
        assertStarted(codeScreen, FullscreenActivity.class);
        screen.pause().stop().destroy();

        // reading a variable never assigned stops the run with a message
        saveProgram("Lost", "ASSIGN, (x, 1), (1, 1)\nMOVE, (FORWARD, 1, @y@), (1, 1)\nFINISH, (), (1, 1)");
        startControlScreen();
        runProgram("Lost");
        waitFor("the run to stop", () -> !FullscreenActivity.autonomous);
        // The toast is awaited on its own because it may appear after the autonomous flag has
        // already cleared.
        waitFor("the message", () -> ShadowToast.showedToast("Variable y is not defined"));
        // The error stops the run before FINISH, so the finished toast never appears.
        assertFalse(ShadowToast.showedToast("Lost finished!"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.joystickView).getVisibility());
    }
}
