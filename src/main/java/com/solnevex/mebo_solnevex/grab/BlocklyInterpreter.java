package com.solnevex.mebo_solnevex.grab;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.solnevex.mebo_solnevex.FrameDetector;
import com.solnevex.mebo_solnevex.FullscreenActivity;
import com.solnevex.mebo_solnevex.RecognitionMatcher;
import com.solnevex.mebo_solnevex.Robot;
import com.solnevex.mebo_solnevex.detection.Recognitions;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The interpreter for the "Blockly" policy mode. It executes the {@link ParsedSpec}
 * commands of a generated program.
 */
public class BlocklyInterpreter extends Behavior {

    protected static String[] pickupTargets = new String[]{"Pickup Target"};
    protected static String[] placeTargets = new String[]{"Place Target"};
    protected static String[] generalTargets = new String[]{};

    protected Activity activity;
    
    // which targets have been seen
    protected Map<String, Boolean> pickupSeen = new HashMap<>();
    protected Map<String, Boolean> placeSeen = new HashMap<>();
    protected Map<String, Boolean> generalSeen = new HashMap<>();
    // the indexes for each target in Results.items (-1 if not present)
    protected Map<String, Integer> targetIndexes = new HashMap<>();

    // for giving the user options
    protected double askResult = -1;

    private static Robot robot = Robot.getInstance();
    private static FrameDetector visionProcessor = FrameDetector.getInstance();
    private static RecognitionMatcher classifier = RecognitionMatcher.getInstance();
    private static final BlocklyInterpreter instance = new BlocklyInterpreter();
    private static Map<String, Double> variables = new HashMap<>();
    private static Map<String, Double> repeatCounts = new HashMap<>();
    private static List<ParsedSpec> commands;
    private Bitmap snapshot = null;

    // shortly before tilt/pan/turn becomes the opposite direction
    int panSmall = 15;
    int panLarge = 20;
    int tiltSmall = 20;
    int tiltLarge = 30;
    int turnSmall = 30;
    int turnLarge = 40;
    // wheel speeds that stop the robot
    int[] stopAxes = {0, 0};

    /**
     * Set the list of commands to execute on the next run.
     *
     * @param newCommands
     */
    public static void setCommands(List<ParsedSpec> newCommands) {
        commands = newCommands;
    }

    /**
     * Show a message as a "Toast".
     * @param activity
     * @param message
     */
    private void showToast(Activity activity, final String message) {
        // The interpreter thread calls this, so the toast is created and shown on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                TextView v = toast.getView() == null ? null : (TextView)toast.getView().findViewById(android.R.id.message);
                if (v != null) v.setGravity(Gravity.CENTER);
                toast.show();
            }
        });
    }

    /**
     * Look for the first object of type. Return if not found.
     *
     * @param spec the ParsedSpec describing the command.
     * @return the amount of "lines" to advance in commands.
     */
    private int look(ParsedSpec spec) {
        String type = spec.getArgument(0);
        // Only switches detection on and returns at once. Later commands see the target through
        // the result that detect publishes.
        setActive(true, type);

        // nothing much to do here... the detect method does the rest
        status = "Looking";
        return spec.width;
    }

    /**
     * Look for an occurrence different from that in memory. If none is found, finish.
     *
     * @param spec the ParsedSpec describing the command.
     * @return the amount of "lines" to advance in commands.
     */
    private int lookNext(ParsedSpec spec) {
        String type = spec.getArgument(0);
        String doTrack = spec.getArgument(1);
        // One copy of the result, so the index checked and the item fetched come from one frame.
        Behavior.Result result = this.result;
        // A present index other than -1 means detect found the target in the latest frame. doTrack
        // must be exactly "true".
        if (result.targetIndices.containsKey(type) && result.targetIndices.get(type) != -1) {
            // tell the tracker to remember the original image if necessary
            if (doTrack.equals("true"))
                tracker.checkMatch(result.items.get(result.targetIndices.get(type)), type);
            // this is separate because look should be used for the first occurence
            // while subsequent occurrences will be stored
            return spec.width;
        } else {
            // stop tracking any targets, because they will recur if we look again
            tracker.reset(false);
            return spec.height;
        }
    }

    public static BlocklyInterpreter getInstance() {
        return instance;
    }

    /**
     * get all pickup, place and general targets
     *
     * @return
     */
    @Override
    public String[] getTargetNames() {
        // Concatenates in pickup, place, general order and keeps duplicates. The default targets
        // give {"Pickup Target", "Place Target"}.
        Object[][] input = new Object[][]{pickupTargets, placeTargets, generalTargets};
        if (input.length == 0) {
            return (String[])Array.newInstance(input.getClass(), 0);
        } else {
            int size = 0;
            int j;

            for(j = 0; j < input.length; ++j) {
                size += input[j].length;
            }

            String[] result = Arrays.copyOf((String[])input[0], size);
            int offset = input[0].length;

            for(j = 1; j < input.length; ++j) {
                String[] arr = (String[])input[j];
                System.arraycopy(arr, 0, result, offset, arr.length);
                offset += arr.length;
            }

            return result;
        }
    }

    /**
     * get the targets used by LOOK, APPROACH and ALIGN commands
     *
     * @return
     */
    @Override
    public String[] getMarkingCategories() {
        // Duplicates collapse and the order is unspecified. commands must have been set first.
        Set<String> types = new HashSet<>();

        for (ParsedSpec s : commands) {
            if (s.name.equals("LOOK") || s.name.equals("APPROACH") || s.name.equals("ALIGN")) {
                types.add(s.getArgument(0));
            }
        }

        return types.toArray(new String[0]);
    }

    /**
     * look for whatever shape is specified and approach it
     * @param spec
     * @return
     * @throws InterruptedException
     */
    private int approach (ParsedSpec spec) throws InterruptedException {
        status = "Approaching";
        String target = spec.getArgument(0);
        int speed = (int)evaluateValue(spec.getArgument(1));
        int tolerance = (int)evaluateValue(spec.getArgument(2));

        // Activates detection only when it is not already active, so an APPROACH after a LOOK
        // keeps the running search.
        if (!isSeen(target))
            setActive(true, target);

        // while image is in frame, move to it
        Behavior.Result result;
        // The result reference is copied once a pass, before the index is checked. detect
        // replaces the whole object, so taking the check, the index and the items from one copy
        // keeps them consistent with each other.
        while (FullscreenActivity.autonomous && (result = this.result).targetIndices.get(target) != -1) {
            // the matcher assigns the box
            int i = result.targetIndices.get(target);
			RectF box = result.items.get(i).getBoundingBox();
        
            boolean isClose = false;

            // For a pickup target, the box must be within 0.05 of the horizontal center with its
            // bottom edge past 0.59 of the frame height. For a place target, it must be within 0.2
            // of center with the bottom edge past 0.68.
            if ((box != null && Math.abs(box.centerX() - 0.5) < 0.05 && pickupSeen.containsKey(target) && box.bottom > 0.59f) ||
                (box != null && Math.abs(box.centerX() - 0.5) < 0.2 && placeSeen.containsKey(target) && box.bottom > 0.68f) ) {
                
                // the object is reasonably centered and we can pick it up (or dropoff)
                // move off and be done with it
                isClose = true;
                setActive(false, target);
            } else if (box != null && Math.abs(box.centerX() - 0.5) < 0.1 && (box.width() *  box.height() > (100 - tolerance + 1.25f) * 0.8f * 0.01f)) {
                // the object is large enough in the frame
                setActive(false, target);
                // The size check needs the box within 0.1 of center and its area fraction above
                // (100 - tolerance + 1.25) * 0.008. Tolerance 50 gives 0.41 of the frame and
                // tolerance 100 gives 0.01, so a larger tolerance finishes farther away.
                isClose = true;
			}
            
            // Outside 0.3..0.7, the wheels run in opposite directions to turn in place. Between
            // that band and 0.48..0.52, one wheel runs at 75% to curve toward the box; inside it,
            // both run forward. Speed 40 gives 30 on the slower wheel.
            if (box.centerX() < 0.3) {
                int[] axes = new int[2];
                axes[0] = -speed;
                axes[1] = speed;
				robot.setAxes(axes);
				
            } else if (box.centerX() > 0.7) {
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = -speed;
				robot.setAxes(axes);
            } else if (box.centerX() < 0.48) {
                int[] axes = new int[2];
                axes[0] = (int)(.75f * speed);
                axes[1] = speed;
				robot.setAxes(axes);
            } else if (box.centerX() > 0.52) {
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = (int)(.75f * speed);
				robot.setAxes(axes);
            } else {
                // forward
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = speed;
				robot.setAxes(axes);
            }

            // Not close yet: steer again on the next pass, using whatever result detect has
            // published by then.
            if (!isClose) continue;
            // if we move, wait for the movement to execute before moving again
            Thread.sleep(750);

            // Only the default pickup target name gets this extra centering step, with a wider
            // 0.44..0.56 band than the loop above.
            if (target.equals("Pickup Target")) {
                // turn to center the object
                if (box.centerX() < 0.44) {
                    int[] axes = new int[2];
                    axes[0] = (int) (.75f * speed);
                    axes[1] = speed;
                    robot.setAxes(axes);
                } else if (box.centerX() > 0.56) {
                    int[] axes = new int[2];
                    axes[0] = speed;
                    axes[1] = (int) (.75f * speed);
                    robot.setAxes(axes);
                } else {
                    int[] axes = new int[2];
                    axes[0] = speed;
                    axes[1] = speed;
                    robot.setAxes(axes);
                }
            }
            // if we move, wait for the movement to execute before moving again
            Thread.sleep(250);
            // Both wheels stop after the final movement, so the next command starts from rest.
            robot.setAxes(new int[] { 0, 0 });

            // done!
            return spec.width;
        }

        // the target was not in frame
        return spec.height;
    }

    /**
     * Evaluate to true if the argument is true and false if it is false.
     *
     * @param name
     */
    private boolean evaluateExpression(String name) throws BehaviorException {
        // @name@ is true only when the variable is above 0, so 0 and negatives are false.
        if (name.startsWith("@") && name.endsWith("@")) {
            // variable expression
            String varName = name.substring(1, name.length() - 1);
            if (!variables.containsKey(varName))
                throw new BehaviorException("Variable " + varName + " is not defined");
            return variables.get(varName) > 0;
        } else if (name.startsWith("#") && name.endsWith("#")) {
            // function expression
            name = name.substring(1, name.length() - 1);

            // get the parameters
            List<String> parameters = new ArrayList<String>();
            // After the # signs are stripped, "EQ, (@x@, 3), (0, 10)" gives group 1 "EQ", group 2
            // "@x@, 3" and group 3 "0, 10". Exactly one whitespace character must follow each of
            // the two separating commas.
            Pattern pattern = Pattern.compile("(\\w*),\\s\\((.*)\\),\\s\\((-?\\d+,\\s*-?\\d+)\\)"); //expression to parse expression into functionname,parameters,range(start,stop)
            Pattern paramPattern = Pattern.compile("(\\-?\\d+\\.\\d+|\\-?\\d+|\\w+\\s?\\w*|(\\#.+\\#),|\\#.+\\#|\\\".+\\\"|\\@\\w+\\@)+", Pattern.MULTILINE); //expression to get parameters
            Matcher m = pattern.matcher(name); //instantiate matcher

            if(!m.find()) //if the matcher does not find any matches throw illegal argument exception
                throw new IllegalArgumentException(name + " is not compilable");

            String functionName = m.group(1); //get the functionName

            Matcher paramMatcher = paramPattern.matcher(m.group(2)); //identify the parameters from capture group 2
            // Each match is one parameter. Group 2 is set only for a nested #...# followed by a
            // comma, and holds it without that comma; otherwise group 1 holds the match. "@x@, 3"
            // yields "@x@" and "3".
            while(paramMatcher.find()) { //while the matcher finds a match add the parameters to a list
                //conditional because of nesting
                parameters.add(paramMatcher.group(paramMatcher.group(paramMatcher.groupCount()) != null ? paramMatcher.groupCount() : paramMatcher.groupCount() - 1));
            }

            //parse range (the values are only checked)
            String[] range = m.group(3).replaceAll("\\s","").split(","); //remove whitespace
            // Throws NumberFormatException unless the range is two integers. The values are not
            // used otherwise.
            Integer.parseInt(range[0]);
            Integer.parseInt(range[1]);

            // get the variable name
            double value = evaluateValue(parameters.get(0)); //get the value of the
            // The first parameter was already evaluated above, even for unknown names, so every
            // function needs at least one parameter.
            if (functionName.equals("PRIME")) {
                // check if prime
                int number = (int)value;
                // The value is truncated toward zero, and 1, 0 and negatives are not prime. Trial
                // division runs up to number - 1, so 7 checks 2 through 6.
                if (number <= 1)
                    return false;
                for (int i = 2; i < number; i++)
                    if (number % i == 0)
                        return false;
                return true;
            } else if (functionName.equals("EVEN")) {
                // check if even
                return value % 2 == 0;
            } else if (functionName.equals("ODD")) {
                // check if odd
                return Math.abs(value % 2) == 1;
            } else if (functionName.equals("WHOLE")) {
                // check if value is whole
                return value % 1 == 0;
            } else if (functionName.equals("POSITIVE")) {
                // check if value is positive
                return value > 0;
            } else if (functionName.equals("NEGATIVE")) {
                // check if value is negative
                return value < 0;
            } else if (functionName.equals("DIVISIBLE_BY")) {
                // check if value is divisible by divisor
                return value % evaluateValue(parameters.get(1)) == 0;
            } else if (functionName.equals("EQ")) {
                // check if x is equal to y
                return value == evaluateValue(parameters.get(1));
            }else if (functionName.equals("NEQ")) {
                // check if x is not equal to y
                return value != evaluateValue(parameters.get(1));
            }
            else if (functionName.equals("LT")) {
                // check if x is less than y
                return value < evaluateValue(parameters.get(1));
            }
            else if (functionName.equals("LTE")) {
                // check if x is less than or equal to y
                return value <= evaluateValue(parameters.get(1));
            }else if (functionName.equals("GT")) {
                // check if x is greater than y
                return value > evaluateValue(parameters.get(1));
            }else if (functionName.equals("GTE")) {
                // check if x is greater than or equal to y
                return value >= evaluateValue(parameters.get(1));
            }
            // unknown functions evaluate to false
            return false;
        } else if (!name.equals("True") && !name.equals("!False")) {
            // True and !False are the only literals giving true, and False and !True the only ones
            // giving false. Any other plain string reaches the exception below.
            if (name.equals("False") || name.equals("!True"))
                return false;
        } else return true;

        // not a recognized condition
        throw new BehaviorException("Not a valid argument for the if block");
    }
    /**
     * checks if the given condition(name) is true or false
     * @param name
     * @return True if the condition is true and false otherwise
     * @throws BehaviorException if the given condition is not valid
     */
    private boolean checkCondition(String name) throws BehaviorException {
        // STUCK and GRAB are matched before the general expression syntax. STUCK is true once the
        // frame has not changed for more than 2000 ms.
        if (name.equals("STUCK")) {
            // check if the frame hasn't changed in long enough
            return System.currentTimeMillis() - FrameDetector.lastChangeTime > 2000;
        } else if (name.equals("GRAB")) {
            status = "Grabing";
            // check if the robot arm is grabing the object
            boolean grabing = robot.isGrabbing();
            // forget the last detections when nothing was grabbed
            if(!grabing)
                BlocklyInterpreter.getInstance().result = new Result();
            else
                grabbing = true;
            // When nothing is held, the published result is replaced by an empty one, so old
            // detections do not carry over. When something is held, the grabbing field is set,
            // which keeps END_LOOK_NEXT looping. A failed check does not clear grabbing.
            return grabing;
		}

        return evaluateExpression(name);
    }

    /**
     * Evaluate the expression and display the result.
     *
     * @param value
     */
    private double evaluateValue(String value) {
        // Everything thrown inside leaves this method as the same object. That includes the
        // BehaviorException for an undefined variable and the InterruptedException from the ASK
        // wait, so the run thread's catch blocks still match them by type.
        try {
            // An undefined variable throws BehaviorException even though this method declares
            // none; sneakyThrow passes it on.
            if (value.startsWith("@") && value.endsWith("@")) {
                // variable expression
                String varName = value.substring(1, value.length() - 1);
                if (!variables.containsKey(varName))
                    throw new BehaviorException("Variable " + varName + " is not defined");
                return variables.get(varName);
            } else if (value.startsWith("#") && value.endsWith("#")) {
                // function expression
                ParsedSpec expression = new ParsedSpec(value.substring(1, value.length() - 1));

                // parse the expression
                String functionName = expression.name; //get the functionName

                if (functionName.equals("RAND_INT")) {
                    // random int from lwrBound to uprBound
                    int lwrBound, uprBound;
                    double d1 = evaluateValue(expression.getArgument(0));
                    double d2 = evaluateValue(expression.getArgument(1));

                    lwrBound = (int)d1;
                    uprBound = (int)d2;

                    if (lwrBound > uprBound) {
                        // swap the values
                        int swap = lwrBound;
                        lwrBound = uprBound;
                        uprBound = swap;
                    }

                    // Both bounds are truncated, swapped if reversed, and inclusive. Bounds 3 and
                    // 1 give floor(r * 3 + 1), which is 1, 2 or 3.
                    return (int)Math.floor(Math.random() * (uprBound - lwrBound + 1) + lwrBound);
                } else if (functionName.equals("CONSTRAINT")) {
                    // constrain the given value to be between the bounds
                    double x, lwrBound, uprBound;
                    x = evaluateValue(expression.getArgument(0));
                    lwrBound = evaluateValue(expression.getArgument(1));
                    uprBound = evaluateValue(expression.getArgument(2));

                    // When the lower bound exceeds the upper, the upper wins because min is
                    // applied last. x 5 with bounds 10 and 0 gives 0.
                    return Math.min(Math.max(x, lwrBound), uprBound);
                } else if (functionName.equals("RAND_FRAC")) {
                    // get a random decimal between 0 (inclusive) and 1 (exclusive)
                    return Math.random();
                } else if (functionName.equals("ADD")) {
                    double d1 = evaluateValue(expression.getArgument(0));
                    double d2 = evaluateValue(expression.getArgument(1));

                    return d1 + d2;
                } else if (functionName.equals("MINUS")) {
                    double d1 = evaluateValue(expression.getArgument(0));
                    double d2 = evaluateValue(expression.getArgument(1));

                    return d1 - d2;
                } else if (functionName.equals("MULTIPLY")) {
                    double d1 = evaluateValue(expression.getArgument(0));
                    double d2 = evaluateValue(expression.getArgument(1));

                    return d1 * d2;
                } else if (functionName.equals("DIVIDE")) {
                    double d1 = evaluateValue(expression.getArgument(0));
                    double d2 = evaluateValue(expression.getArgument(1));

                    return d1 / d2;
                } else if (functionName.equals("POWER")) {
                    // get the power
                    return Math.pow(evaluateValue(expression.getArgument(0)), evaluateValue(expression.getArgument(1)));
                }
                else if (functionName.equals("ASK")) {
                    // get the result
                    List<String> optionValues = expression.arguments;
                    // -1 marks "no answer yet" and is reset before each question.
                    askResult = -1;
                    activity.runOnUiThread(new OptionsRunnable(this, optionValues));
                    // Blocks the calling thread, polling every 500 ms, until askResult is no
                    // longer -1. This must not run on the UI thread, which has to run the
                    // OptionsRunnable posted above.
                    while (askResult == -1)
                        // just wait
                        Thread.sleep(500);

                    return askResult;
                }
                else {
                    // function does not return a value
                    return evaluateExpression(value) ? 1 : 0;
                }
            }

            // if we're here, it should be because this is a number
            return Double.parseDouble(value);
        } catch (Throwable e) {
            // pass checked exceptions on unchanged
            throw sneakyThrow(e);
        }
    }

    /**
     * Execute the loop if the condition is true or continue on if it is false.
     *
     * @param spec the ParsedSpec describing this command.
     * @return
     */
    private int whileCondition(ParsedSpec spec) throws BehaviorException {
        if (evaluateExpression(spec.getArgument(0)))
            return spec.width;
        else return spec.height;
    }

    /**
     * Rotate left or right
     *
     * @param spec the ParsedSpec describing this command.
     * @return
     */
    private int rotate(ParsedSpec spec) throws InterruptedException {
        String direction = spec.getArgument(0);
        int revolutions = (int)evaluateValue(spec.getArgument(1));
        int speed = (int)evaluateValue(spec.getArgument(2));

        status = "Rotating";

        // Each revolution is one second at the given speed. Non-positive counts or any other
        // direction skip the loop, but the wheels are still stopped.
        if (direction.equals("LEFT")) {
            // move for the specified time
            for (int i = 0; i < revolutions; ++i) {
                int[] axes = new int[2];
                axes[0] = -speed;
                axes[1] = speed;
                robot.setAxes(axes);
                Thread.sleep(1000);
            }
        } else if (direction.equals("RIGHT")) {
            // move for the specified time
            for (int i = 0; i < revolutions; ++i) {
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = -speed;
                robot.setAxes(axes);
                Thread.sleep(1000);
            }
        }
        
        // make sure that the arm stops
        int[] axes = new int[2];
        axes[0] = 0;
        axes[1] = 0;
        robot.setAxes(axes);
        
        return spec.width;
    }

    /**
     * turn until the given target is centered in the frame
     * @param spec
     * @return
     */
    private int align(ParsedSpec spec) {
        String target = spec.getArgument(0);
        int speed = (int)evaluateValue(spec.getArgument(1));
        boolean finished = false;

        // Returns height when the target leaves the frame or autonomous mode is switched off.
        while (FullscreenActivity.autonomous) {
            // Same as in approach: the check, the index and the items come from one copied result,
            // so they belong to the same frame.
            Behavior.Result result = this.result;
            // check if the target is out of the frame
            if (result.targetIndices.get(target) == -1)
                // try again from the beginning
                return spec.height;
            // check to see if the box is turned in the right direction
            int index = result.targetIndices.get(target);
            RectF box = result.items.get(index).getBoundingBox();
            
            // Finishing needs the box within 0.05 of center, while turning uses a 0.49..0.51 dead
            // band. The turn command for this pass is still sent before returning.
            if (Math.abs(box.centerX() - 0.5) < 0.05) {
                // we are well aligned
                setActive(false, target);
                finished = true;
			}
            
            if (box.centerX() < 0.49) {
                int[] axes = new int[2];
                axes[0] = -speed;
                axes[1] = speed;
                robot.setAxes(axes);
            } else if (box.centerX() > 0.51) {
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = -speed;
                robot.setAxes(axes);
            } else {
                // stop turning
                robot.setAxes(stopAxes);
            }
            if (finished)
                return spec.width;
        }

        return spec.height;
    }

    /**
     * Move the robot wheels back or forward to reach the goal.
     *
     * @param spec the ParsedSpec describing this command.
     * @return
     */
    private int move(ParsedSpec spec) throws InterruptedException {
        String direction = spec.getArgument(0);
        int n = (int)evaluateValue(spec.getArgument(1));
        int speed = (int)evaluateValue(spec.getArgument(2));

        // n one-second steps at the given speed. Any other direction only stops the wheels.
        if (direction.equals("FORWARD")) {
            for (int i = 0; i < n; i++) {
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = speed;
                robot.setAxes(axes);
                Thread.sleep(1000);
            }
        } else if (direction.equals("BACKWARD")) {
            for (int i = 0; i < n; i++) {
                int[] axes = new int[2];
                axes[0] = -speed;
                axes[1] = -speed;
                robot.setAxes(axes);
                Thread.sleep(1000);

            }
        }

        // make sure the wheels stop quickly
        int[] axes = new int[2];
        axes[0] = 0;
        axes[1] = 0;
        robot.setAxes(axes);

        return spec.width;
    }

    /**
     * move both wheels for a certain amount of time at specified speed
     *
     * @param spec the ParsedSpec describing this command.
     * @return
     */
    private int moveDirect(ParsedSpec spec) throws InterruptedException {
        int n = (int)evaluateValue(spec.getArgument(0));
        int leftSpeed = (int)evaluateValue(spec.getArgument(1));
        int rightSpeed = (int)evaluateValue(spec.getArgument(2));

        status = "Moving";

        // n one-second steps with independent wheel speeds. n of 0 or less only stops the wheels.
        for (int i = 0; i < n; i++) {
            int[] axes = new int[2];
            axes[0] = leftSpeed;
            axes[1] = rightSpeed;
            robot.setAxes(axes);
            Thread.sleep(1000);
        }

        // make sure the wheels stop quickly
        int[] axes = new int[2];
        axes[0] = 0;
        axes[1] = 0;
        robot.setAxes(axes);

        return spec.width;
    }
    
    /**
     * Basic command. Open or close the gripper.
     *
     * @param spec the ParsedSpec describing this command.
     * @return
     */
    private int gripper(ParsedSpec spec) throws InterruptedException {
        // OPEN sends six zeros and clears grabbing. CLOSE sets only the sixth value to 100 and
        // leaves grabbing to the GRAB condition. Both then wait one second.
        if (spec.name.equals("OPEN_GRIPPER"))
        {
            int[] actionPos = new int[] {0,0,0,0,0,0};
            robot.setAxes(actionPos);
            grabbing = false;
		}
        else
        {
            int[] actionPos = new int[] {0,0,0,0,0,100};
            robot.setAxes(actionPos);
		}

        Thread.sleep(1000);
        return spec.width;
    }

    /**
     * Move all four joints to the given goals and then wait for the movement to finish.
     *
     * @param spec the ParsedSpec describing this command.
     * @return
     */
    private int goGoal(ParsedSpec spec) throws InterruptedException {
        List<String> arguments = spec.arguments;

        int argList[] = new int[arguments.size()];
        // Exactly four goals in shoulder, elbow, wrist, hand order. The run thread reports this
        // exception as missing parameters.
        if( argList.length != 4 )
            throw new ArrayIndexOutOfBoundsException();

        //Assign the values of the arguments in argList
        for(int x = 0;x<arguments.size();++x)
        {
            argList[x] = (int)evaluateValue(arguments.get(x));
        }
        robot.setGoal(argList);
        Thread.sleep(1000);
        return spec.width;
    }

    /**
     * Move a single joint to the given goal and then wait
     *
     * @param spec the ParsedSpec describing this command.
     */
    private void goGoalJoint(ParsedSpec spec) throws InterruptedException {
        int n = (int)evaluateValue(spec.getArgument(0));

        // -1 leaves a joint where it is
        if(spec.name.equals("GO_GOAL_HAND"))
		{
			robot.setGoal(new int[]{-1,-1,-1,n});
		}
        else if(spec.name.equals("GO_GOAL_WRIST"))
		{
			robot.setGoal(new int[]{-1,-1,n,-1});
		}
        else if(spec.name.equals("GO_GOAL_ELBOW"))
		{
			robot.setGoal(new int[]{-1,n,-1,-1});
		}
        else if(spec.name.equals("GO_GOAL_SHOULDER"))
		{
			robot.setGoal(new int[]{n,-1,-1,-1});
		}


        Thread.sleep(1000);
    }

    /**
     * explore, that is drive in a circle or in a random direction
     *
     * @param spec the ParsedSpec describing this command.
     */
    private void explore(ParsedSpec spec) throws InterruptedException {
        String type = spec.getArgument(0);
        int speed = (int)evaluateValue(spec.getArgument(1));

        status = "Exploring";

        // The wheels are left running after the 200 ms pause. detect stops them when a target is
        // found while the status is "Exploring". Unknown types leave the wheels as they were.
        if (type.equals("CIRCLE_CW")) {
            int[] axes = new int[2];
            axes[0] = speed;
            axes[1] = -speed;
            robot.setAxes(axes);
        } else if (type.equals("CIRCLE_CCW")) {
            int[] axes = new int[2];
            axes[0] = -speed;
            axes[1] = speed;
            robot.setAxes(axes);
        } else if (type.equals("RANDOM")) {
            // choose a random direction to move in
            double p = Math.random();
            if (p < 0.4) {
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = -speed;
                robot.setAxes(axes);
            } else if (p < 0.8) {
                int[] axes = new int[2];
                axes[0] = -speed;
                axes[1] = speed;
                robot.setAxes(axes);
            } else {
                int[] axes = new int[2];
                axes[0] = speed;
                axes[1] = speed;
                robot.setAxes(axes);
            }
        }

        Thread.sleep(200);
    }

    /**
     * Stop the motors.
     */
    private void stopMotors() {
        int[] axes = new int[2];
        axes[0] = 0;
        axes[1] = 0;
        robot.setAxes(axes);
    }

    /**
     * Say the given phrase out loud.
     *
     * @param spec the ParsedSpec describing this command.
     */
    private void say(ParsedSpec spec) {
        String phrase = spec.getArgument(0);
        // get rid of the string literal
        FullscreenActivity.speak(phrase.substring(1, phrase.length() - 1));
    }

    /**
     * assign a value to the variable
     * @param spec
     */
    private void assign(ParsedSpec spec) {
        String varName = spec.getArgument(0);
        double value = evaluateValue(spec.getArgument(1));
        // Variables are static and shared until setActivity clears them. ASSIGN creates a
        // variable; CHANGE does not.
        variables.put(varName, value);
    }

    /**
     * change the value of the variable
     * @param spec
     */
    private void change(ParsedSpec spec) {
        String varName = spec.getArgument(0);
        double value = evaluateValue(spec.getArgument(1));
        // CHANGE on an undefined variable is ignored, while reading one throws.
        if (variables.containsKey(varName)) {
            double oldValue = variables.get(varName);
            variables.put(varName, oldValue + value);
        }
    }

    /**
     * Repeat the given number of times.
     *
     * @param spec the ParsedSpec describing this command.
     * @param index the index in the commands list, for keeping track of how many times it has been executed
     * @return
     */
    private int repeat(ParsedSpec spec, int index) {
        // how many times to repeat? (may be variable-dependent)
        double count = evaluateValue(spec.getArgument(0));
        // The key is the command's position, so each REPEAT has its own counter. With a count of
        // 3, the first visit stores 2 and returns width. The next two visits find 2 and 1, store 1
        // and 0, and return width again. The fourth visit finds 0, removes the key and returns
        // height, so width is returned three times. The count is evaluated on every visit but only
        // used on the first. Removing the key lets the same REPEAT start over when it is reached
        // again.
        if (repeatCounts.containsKey("repeat_" + index)) {
            if (repeatCounts.get("repeat_" + index) > 0) {
                // one iteration less
                double oldCount = repeatCounts.get("repeat_" + index);
                repeatCounts.put("repeat_" + index, oldCount - 1);
                return spec.width;
            } else {
                // end of the loop
                repeatCounts.remove("repeat_" + index);
                return spec.height;
            }
        } else {
            // just start the loop
            repeatCounts.put("repeat_" + index, count - 1);
            return spec.width;
        }
    }
	    
    private void onFinished() {
        // tell the main thread to toggle autonomous off
        FullscreenActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, so a run already switched off is not toggled back on.
                if (FullscreenActivity.autonomous) {
                    showToast(FullscreenActivity.getInstance(), ExampleStore.getPolicyName(ExampleStore.PolicyMode.BLOCKLY) + " finished!");
                    FullscreenActivity.getInstance().toggleAutonomous();
                }
            }
        });

    }

    /**
     * Load the generated program and its targets.
     */
    public static void load(Context context) {
        try {
			// Reset to the defaults first, so targets from an earlier program do not persist when
			// the new one omits them. A later *_TARGETS command overrides an earlier one.
			pickupTargets = new String[]{"Pickup Target"};
            placeTargets = new String[]{"Place Target"};
            generalTargets = new String[]{};
            
            // load the program
            List<ParsedSpec> commands = ExampleStore.loadCommands(context);
            BlocklyInterpreter.setCommands(commands);


			for(ParsedSpec spec : commands) {
				
			   if(spec.name.equals("PICKUP_TARGETS"))
			   {
				   pickupTargets = spec.arguments.toArray(new String[0]);
				   continue;
			   }
			   else if(spec.name.equals("PLACE_TARGETS")){
				   placeTargets = spec.arguments.toArray(new String[0]);
				   continue;
			   }
               else if(spec.name.equals("GENERAL_TARGETS")){
				   generalTargets = spec.arguments.toArray(new String[0]);
				   continue;
			   }
			}
			
			BlocklyInterpreter t = BlocklyInterpreter.getInstance();
			
            // Every target gets fresh lists on the singleton, a false seen flag and index -1.
            t.imageData.clear();
			t.labels.clear();
			t.points.clear();
			t.scores.clear();
            t.bounds.clear();

            t.savedImageData.clear();
            t.savedLabels.clear();
            t.savedPoints.clear();
            t.savedScores.clear();

            for (String target : pickupTargets) {
                t.imageData.put(target, new ArrayList<>());
                t.labels.put(target, new ArrayList<>());
                t.points.put(target, new ArrayList<>());
                t.scores.put(target, new ArrayList<>());
                t.bounds.put(target, new ArrayList<>());

                t.savedImageData.put(target, new ArrayList<>());
                t.savedLabels.put(target, new ArrayList<>());
                t.savedPoints.put(target, new ArrayList<>());
                t.savedScores.put(target, new ArrayList<>());

                t.pickupSeen.put(target, false);
                t.targetIndexes.put(target, -1);
            }

            for (String target : placeTargets) {
                t.imageData.put(target, new ArrayList<>());
                t.labels.put(target, new ArrayList<>());
                t.points.put(target, new ArrayList<>());
                t.scores.put(target, new ArrayList<>());
                t.bounds.put(target, new ArrayList<>());

                t.savedImageData.put(target, new ArrayList<>());
                t.savedLabels.put(target, new ArrayList<>());
                t.savedPoints.put(target, new ArrayList<>());
                t.savedScores.put(target, new ArrayList<>());

                t.placeSeen.put(target, false);
                t.targetIndexes.put(target, -1);
            }

            for (String target : generalTargets) {
                t.imageData.put(target, new ArrayList<>());
                t.labels.put(target, new ArrayList<>());
                t.points.put(target, new ArrayList<>());
                t.scores.put(target, new ArrayList<>());
                t.bounds.put(target, new ArrayList<>());

                t.savedImageData.put(target, new ArrayList<>());
                t.savedLabels.put(target, new ArrayList<>());
                t.savedPoints.put(target, new ArrayList<>());
                t.savedScores.put(target, new ArrayList<>());

                t.generalSeen.put(target, false);
                t.targetIndexes.put(target, -1);
            }
        } catch (IOException e) {
            // When the program cannot be read, the targets stay at the defaults and the previous
            // commands are kept.
            e.printStackTrace();
        }
    }

    @Override
    public float getScore(Recognitions.Recognition rec, String label) {
        // prefer objects that are close to the center
        if (pickupSeen.containsKey(label)) {
            // A box whose bottom edge is past 0.7 scores a fixed 10.
            if (rec.getBoundingBox().bottom > 0.7) {
                // this is definitely the object
                return 10;
            }
            // Confidence 0.9 with center (0.6, 0.5) gives 0.2 + 0.2 + 0.2 = 0.6. Because of the
            // caps, this path never exceeds 3.2.
            float score = 2.0f * (1 - rec.getConfidence());
            score += 2 * Math.min(0.4f, Math.abs(rec.getBoundingBox().centerX() - 0.5f));
            score += Math.min(0.4f, Math.abs(rec.getBoundingBox().centerY() - 0.7f));
            return score;
        }
        
        // For other labels, the score is how far the center lies below 0.7, and 0 above it.
        return Math.max(0, rec.getBoundingBox().centerY() - 0.7f);
    }

    private BlocklyInterpreter() {
        // speeds per step: the first ten steps go one way, the last ten the other way
        int[][] panSteps = new int[20][];
        int[][] tiltSteps = new int[20][];
        int[][] turnSteps = new int[20][];
        for (int i = 0; i < 20; i++) {
            panSteps[i] = i < 10 ? new int[]{panSmall, panLarge} : new int[]{-panLarge, -panSmall};
            tiltSteps[i] = i < 10 ? new int[]{tiltSmall, tiltLarge} : new int[]{-tiltLarge, -tiltSmall};
            turnSteps[i] = i < 10 ? new int[]{turnSmall, turnLarge} : new int[]{-turnLarge, -turnSmall};
        }
        grabbing = false;
        // shoulder and elbow goals used by RESET
        armPosition = 100;
        wristUdPosition = 67;
    }

    /**
     * Filter the recognitions, classify crops of them for each active target and record
     * where each target was found.
     *
     * @param fullImage    the full camera frame
     * @param display      the image the crops are taken from
     * @param recognitions the raw recognitions
     * @param classify     whether candidates should be highlighted
     * @return the recognitions that were kept
     */
    @Override
    public List<Recognitions.Recognition> detect(Bitmap fullImage, Bitmap display, List<Recognitions.Recognition> recognitions, boolean classify) {
        List<Recognitions.Recognition> refinedRecognitions = new LinkedList<>();
        List<Recognitions.Recognition> toClassify = new ArrayList<>();
        List<Bitmap> croppedImages = new ArrayList<>();
        ArrayList<Integer> indicesInResults = new ArrayList<>();

        // only keep a couple recognitions
        for (int i = recognitions.size() - 1; i >= 0; i--) {
            // Recognitions at or below 0.08 confidence are dropped entirely. The loop runs from
            // the last recognition to the first.
            Recognitions.Recognition rec = recognitions.get(i);
            RectF location = rec.getLocation();
            if (rec.getConfidence() > 0.08) {
                // another matrix for mapping to bitmap coordinates
                visionProcessor.getCanvasToFrameMatrix().mapRect(location);
                // create a converted location here since we need to pass in a Bitmap
                RectF convLoc = new RectF(location.left / fullImage.getWidth(), location.top / fullImage.getHeight(),
                        location.right / fullImage.getWidth(), location.bottom / fullImage.getHeight());
                // location has been mapped in place into frame pixels, and convLoc divides it by
                // the frame size. For example, a box from x 160 to 320 in a 640-wide frame gives
                // 0.25 to 0.5.
                rec.setLocation(location);
                rec.setBoundingBox(convLoc);
                // -1 clears a highlight color left from an earlier frame. The index field carries
                // the colors set below.
                rec.setIndex(-1);
                // The recognition is kept before the classification limit is checked, so the
                // eleventh candidate is shown but not classified.
                refinedRecognitions.add(rec);

                // only do about 10 classifications per frame
                if (toClassify.size() >= 10)
                    break;

                // skip boxes that are unlikely to belong to the active targets
                if (isSeenIn("pickup")) {
                    // In pickup mode, several kinds of box are kept for display but not
                    // classified: boxes touching the top 2%, the outer 10% on either side or the
                    // bottom 20%; boxes 20% or more, or 4% or less, of the frame in either
                    // dimension; and confidence at or below 0.1.
                    if (convLoc.top <= 0.02 || convLoc.left <= 0.1 || convLoc.right >= 0.9 || convLoc.bottom >= 0.8 || convLoc.width() >= 0.2 || convLoc.height() >= 0.2 || convLoc.height() <= 0.04 || convLoc.width() <= 0.04 || rec.getConfidence() <= 0.1f)
                        continue;
                } else if (isSeenIn("place")) {
                    // if it's small and there are many, ignore it
                    if (convLoc.width() < 0.1 && i > 10)
                        continue;
                } else {
                    // handle the general case
                    if (convLoc.width() < 0.02 && convLoc.height() < 0.02 && i > 10 && rec.getConfidence() > 0.1)
                        continue;
                }

                // classify only controls the red highlight. Crops are classified either way.
                if (classify) {
                    // make sure that it is highlighted in the view
                    rec.setIndex(Color.RED);
                }

                // define an image, slightly expanded, to classify
                Bitmap imageToTest = Bitmap.createBitmap((int) (location.width() * 1.1f), (int) (location.height() * 1.1f), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imageToTest);
                Rect r = new Rect();
                // The bitmap is 1.1 times the box in each dimension, and drawBitmap scales the
                // source rectangle to fill it. A 100 x 50 box gives a 110 x 55 crop.
                FrameDetector.expandRect(location, fullImage.getWidth(), fullImage.getHeight(), 0.05f).round(r);
                canvas.drawBitmap(display, r,
                        new Rect(0, 0, imageToTest.getWidth(), imageToTest.getHeight()), null);
                // The classifier works on copies. The index and raw data it sets are copied back
                // onto the kept recognition in the loop below.
                Recognitions.Recognition rec2 = new Recognitions.Recognition(rec);
                rec2.setBoundingBox(rec.getBoundingBox());
                rec2.setCrop(imageToTest);
                rec.setCrop(imageToTest);
                croppedImages.add(imageToTest);
                toClassify.add(rec2);
                // This is rec's position in refinedRecognitions, so classifier output i can be
                // mapped back to the kept list.
                indicesInResults.add(refinedRecognitions.size() - 1);

                // snapshot ends up holding the last crop made for this frame.
                snapshot = imageToTest;
            }
        }

        // process results
        visionProcessor.results = refinedRecognitions;
        // Covers every target of all three categories. Inactive ones are set to -1, so old
        // positions are not published.
        for (String target : getTargetNames()) {
            if (isSeen(target)) {
                // classify the cropped images and display results
                int[] classification = classifier.recognizeImage(toClassify, croppedImages, target);
                // classification holds one entry per crop, and a 1 marks a match. A later match
                // overwrites an earlier one, so the last matching crop wins. -1 remains when
                // nothing matches.
                int bestIndex = -1;
                for (int i = 0; i < toClassify.size(); i++) {
                    visionProcessor.results.get(indicesInResults.get(i)).setIndex(toClassify.get(i).getIndex());
                    if (classification[i] == 1) {
                        // this is the index
                        bestIndex = indicesInResults.get(i);
                        // not just the bounding box
                        visionProcessor.results.get(bestIndex).setRawData(toClassify.get(i).getRawData());
                    }
                }

                targetIndexes.put(target, bestIndex);
                if (bestIndex != -1) {
                    // mark the found target by its kind
                    if (pickupSeen.containsKey(target)) {
                        visionProcessor.results.get(bestIndex).setIndex(Color.GREEN);
                    } else if (placeSeen.containsKey(target)) {
                        visionProcessor.results.get(bestIndex).setIndex(Color.BLUE);
                    } else {
                        visionProcessor.results.get(bestIndex).setIndex(Color.BLACK);
                    }

                    // explore leaves the wheels running, so they are stopped as soon as an active
                    // target is found.
                    if (status.equals("Exploring") && FullscreenActivity.autonomous)
                        // stop exploring
                        robot.setAxes(stopAxes);
                }
            } else {
                targetIndexes.put(target, -1);
            }

        }

        // publish the new result only once it is complete
        Result newResult = new Result();
        newResult.items = visionProcessor.results;
        for (String target : targetIndexes.keySet())
            newResult.targetIndices.put(target, targetIndexes.get(target));
        // The result is filled completely before this single assignment. A reader that copies the
        // result reference therefore never sees a half-built item list or index map.
        result = newResult;
		
		return refinedRecognitions;
    }

    @Override
    public void setActivity(Activity activity) {
        // make sure that variables and repeat counters are empty
        variables.clear();
        repeatCounts.clear();
        this.activity = activity;
        // The program runs on its own thread because commands sleep for seconds at a time. The UI
        // thread only receives toasts and the final toggle.
        new Thread() {
            @Override
            public void run() {
                int index = 0;
                // reset in case we're running it a second time
                grabbing = false;
                // Commands are reloaded here, so each run uses the program as currently stored.
                // The target lists are only read by load.
                try {
                    // load the program
                    setCommands(ExampleStore.loadCommands(activity));

                    // make sure that objects are marked for every category that is used
                    String warn = findUnmarkedCategory();
                    // An empty string means every target used by LOOK, APPROACH or ALIGN has
                    // stored images.
                    if (!warn.equals("")) {
                        showToast(activity, "Please mark objects for the " + warn + " category");
                        return;
                    }

                    // dummy result at first
                    BlocklyInterpreter.getInstance().result = new Result();

                    // execute the commands one by one
                    while (FullscreenActivity.autonomous && index < commands.size()) {
                        // autonomous is checked only between commands, so switching it off ends
                        // the run after the current command returns. approach and align also check
                        // it inside their own loops.
                        ParsedSpec s = commands.get(index);
                        // get the name of the command
                        String command = s.getName();
                        Log.i("current command", s.toString());
                        // how many "lines" to advance in the loop, depending on execution
                        int delta = 1;
                        if (command.equals("RESET_PROGRAM")) {
                            // start the program over with a fresh result
                            BlocklyInterpreter.getInstance().result = new Result();
                            index = 0;
                            // continue skips the index += delta below, so execution restarts at
                            // the first command. Variables and repeat counters are kept.
                            continue;

                        } else if (command.equals("FINISH")) {
                            // end execution and "win" the level
                            Thread.sleep(3000);
                            // Pauses three seconds, then leaves the loop so onFinished runs.
                            break;

                        } else if (command.equals("BREAK_LOOP")) {
                            //advance to end of loop
                            index += delta;
                            // Moves to the first END_LOOP, END_REPEAT or END_LOOK_NEXT after the
                            // BREAK_LOOP, without counting nesting. If none follows, index reaches
                            // the end and the program finishes. The index += delta below then
                            // steps past that end marker.
                            while (index < commands.size() && !commands.get(index).getName().equals("END_LOOP") && !commands.get(index).getName().equals("END_REPEAT") && !commands.get(index).getName().equals("END_LOOK_NEXT"))
                                ++index;
                            // advance again before continuing
                            delta = 1;

                        } else if (command.equals("REPEAT")) {
                            delta = repeat(s, index);
                        } else if (command.equals("WHILE")) {
                            delta = whileCondition(s);
                        } else if (command.equals("LOOP") || command.equals("END_LOOP") || command.equals("END_REPEAT")
                                || command.equals("END_WHILE") || command.equals("ELSE")) {
                            // use information from earlier
                            delta = s.getWidth();
                        } else if (command.equals("END_IF") || command.equals("END_ELSEIF") || command.equals("END_LOOK_SEARCH")) {
                            // skip past the else clauses
                            delta = s.getHeight();
                        } else if (command.equals("END_LOOK_NEXT")) {
                            delta = endLookNext(s);
                        } else if (command.equals("IF") || command.equals("ELSEIF")) {
                            // A true condition advances by width; a false one by height.
                            if (checkCondition(s.getArgument(0)))
                                delta = s.getWidth();
                            else
                                delta = s.getHeight();
                        } else if (command.equals("ASSIGN")) {
                            assign(s);
                        } else if (command.equals("CHANGE")) {
                            change(s);

                        } else if (command.equals("EXPLORE")) {
                            explore(s);
                        } else if (command.equals("LOOK")) {
                            delta = look(s);
                        } else if (command.equals("LOOK_NEXT")) {
                            delta = lookNext(s);
                        } else if (command.equals("APPROACH")) {
                            delta = approach(s);
                            // A short pause after the motion before the next command reads the
                            // result.
                            Thread.sleep(400);
                        } else if (command.equals("ALIGN")) {
                            delta = align(s);
                            Thread.sleep(400);
                        } else if (command.equals("MOVE")) {
                            delta = move(s);

                        } else if (command.equals("STOP")) {
                            stopMotors();
                        } else if (command.equals("MOVE_WHEELS")) {
                            delta = moveDirect(s);

                        } else if (command.equals("ROTATE")) {
                            delta = rotate(s);
                        } else if (command.equals("WAIT")) {
                            // wait for the specified amount of time (parameter is in milliseconds)
                            Thread.sleep((int)evaluateValue(s.getArgument(0)));
                            // simply advance the specified amount in the script
                            delta = s.getWidth();
                        } else if (command.equals("SAY")) {
                            // say the given string
                            say(s);

                        } else if (command.equals("OPEN_GRIPPER") || command.equals("CLOSE_GRIPPER")) {
                            delta = gripper(s);
                        } else if (command.equals("GO_GOAL")) {
                            delta = goGoal(s);
                        } else if (command.equals("PRINT")) {
                            // something added for debugging
                            showToast(activity, s.getArgument(0));
                        } else if (command.equals("RESET")) {
                            // reset arm to starting position
                            robot.setGoal(new int[] {armPosition, wristUdPosition, 48, 1});
                        }
                        // targets are read when the program is loaded
                        else if (command.equals("PICKUP_TARGETS")) {

                        }else if (command.equals("PLACE_TARGETS")) {

                        }else if (command.equals("GENERAL_TARGETS")) {

                        }

                        else if (command.equals("GO_GOAL_HAND")) {
                            goGoalJoint(s);
                        }else if (command.equals("GO_GOAL_WRIST")) {
                            goGoalJoint(s);
                        }else if (command.equals("GO_GOAL_ELBOW")) {
                            goGoalJoint(s);
                        }else if (command.equals("GO_GOAL_SHOULDER")) {
                            goGoalJoint(s);
                        }

                        // Every handler's return value lands here. Commands that set no delta
                        // advance by one.
                        index += delta;

                    }

                    // done... toggle
                    onFinished();

                } catch (BehaviorException e) {
                    // Reports the message and switches autonomous mode off.
                    showToast(activity, e.getMessage());
                    e.printStackTrace();
                    activity.runOnUiThread(((FullscreenActivity)activity)::toggleAutonomous);
                } catch (ArrayIndexOutOfBoundsException e) {
                    activity.runOnUiThread(((FullscreenActivity)activity)::toggleAutonomous);
                    // index still points at the command that threw, because it is only advanced
                    // after a command returns. goGoal throws this exception when it is not given
                    // exactly four arguments.
                    showToast(activity, "Not enough parameters for the command " + commands.get(index).getName().toLowerCase());
                    e.printStackTrace();
                } catch (IOException e) {
                    activity.runOnUiThread(((FullscreenActivity)activity)::toggleAutonomous);
                    showToast(activity, "Not able to read the generated code");
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    activity.runOnUiThread(((FullscreenActivity)activity)::toggleAutonomous);
                    e.printStackTrace();
                }
            }
        }.start();
    }
	
    @Override
    public void setActive(Boolean active, String target) {
        // Updates every category that contains the target. Unknown names are ignored, so a target
        // that was never loaded cannot be activated.
        if (pickupSeen.containsKey(target)) {
            pickupSeen.put(target, active);
        }
        if (placeSeen.containsKey(target)) {
            placeSeen.put(target, active);
        }
        if (generalSeen.containsKey(target)) {
            generalSeen.put(target, active);
        }
    }

    @Override
    public boolean isActive() {
        for (String key : pickupSeen.keySet()) {
            if (pickupSeen.get(key))
                return true;
        }
        for (String key : placeSeen.keySet()) {
            if (placeSeen.get(key))
                return true;
        }
        for (String key : generalSeen.keySet()) {
            if (generalSeen.get(key))
                return true;
        }
        return false;
    }

    @Override
    public void update() {
        // not needed
    }
    
    // whether the gripper currently holds an object
    boolean grabbing;

    @Override
    public void stop() {
        // Keys are kept, so targets stay known and can be reactivated.
        for (String key : pickupSeen.keySet()) {
            pickupSeen.put(key, false);
        }
        for (String key : placeSeen.keySet()) {
            placeSeen.put(key, false);
        }
        for (String key : generalSeen.keySet()) {
            generalSeen.put(key, false);
        }


    }

    @Override
    public float[] getParams(String type) {
        if (pickupSeen.containsKey(type))
            return new float[] {25, 10, 0.2f, 0.2f, 8, 0.5f};
        else
            return new float[] {20, 10, 0.2f, 0.2f, 8, 4f};
    }

    @Override
    public float getThreshold(String type) {
        // Pickup targets give 7 with stored images and 5 without. All others give 6.
        if (ExampleStore.getInstance().getImages(type, true).size() > 0 && pickupSeen.containsKey(type))
            return 7;
        else
            if (pickupSeen.containsKey(type))
                return 5;
            else
                return 6;
    }
    
    private String findUnmarkedCategory() {
        String warn = "";
        String[] targets = getMarkingCategories();
        for (String target : targets) {
            // The default pickup target is exempt. With several unmarked targets, which one is
            // reported depends on set order.
            if (target.equals("Pickup Target"))
                continue;

            if (getImages(target, true).isEmpty()) {
                warn = target;
                break;
            }
        }

        return warn;
    }

    /**
     * whether the detector has been recently activated to search for the given image
     * @param type
     * @return
     */
    public Boolean isSeen(String type) {
        // Pickup is checked first, then place, then general. Unknown types are never seen.
        if (pickupSeen.containsKey(type)) {
            return pickupSeen.get(type);
        } else if (placeSeen.containsKey(type)) {
            return placeSeen.get(type);
        } else if (generalSeen.containsKey(type)) {
            return generalSeen.get(type);
        } else
            return false;
    }

    /**
     * get whether a type is seen in one of the given maps
     * @param type
     * @return
     */
    public boolean isSeenIn(String type) {
        // Any type other than "pickup" or "place" checks the general targets.
        if (type.equals("pickup")) {
            for (String key : pickupSeen.keySet()) {
                if (pickupSeen.get(key)) {
                    return true;
                }
            }
        } else if (type.equals("place")) {
            for (String key : placeSeen.keySet()) {
                if (placeSeen.get(key)) {
                    return true;
                }
            }
        }
        else {
            for (String key : generalSeen.keySet()) {
                if (generalSeen.get(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Go back to the corresponding LOOK_NEXT
     *
     * @param spec the ParsedSpec describing this command.
     * @return
     */
    private int endLookNext(ParsedSpec spec) {
        String type = spec.getArgument(0);
        // height repeats the loop while the target is visible or something is grabbed. Otherwise
        // every target is deactivated and width leaves.
        if (result.targetIndices.containsKey(type) && result.targetIndices.get(type) != -1) {
            // try again!
            return spec.height;
        } else if (grabbing)
            return spec.height;
        else {
            // stop looking for all targets
            stop();
            return spec.width;
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it. T is inferred as
     * RuntimeException at the call site, so the compiler asks for no throws clause. It never
     * returns; the RuntimeException return type only lets callers write "throw sneakyThrow(e)" so
     * the compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
