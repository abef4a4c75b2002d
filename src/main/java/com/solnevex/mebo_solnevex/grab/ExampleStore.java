/*
 * Keeps the chosen task mode and the place where its data lives. The control screen's spinner text
 * goes through setMode, which sets the mode and, for a program, also programName. getInstance then
 * gives that mode's Behavior singleton, and prefixFor and getPolicyName derive the storage prefix
 * and the shown name from the same two fields. Programs are plain strings in the "programs"
 * preferences file: savePolicy writes them, loadPolicies lists them, and loadCommands parses the
 * current one with parseProgram.
 */
package com.solnevex.mebo_solnevex.grab;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static holder of the chosen policy. It maps the task spinner's text to a mode and its Behavior,
 * gives the key prefix under which each mode's examples are stored in "shared preferences", and
 * keeps the programs of the BLOCKLY mode in the preferences file "programs" (key = program name,
 * value = program text, one ParsedSpec command a line).
 */
public class ExampleStore {

    /**
     * One mode per built-in task, labelled with its entry of tasks_array, and BLOCKLY for the
     * stored programs, which has no entry of its own.
     */
    public enum PolicyMode {
        COLLECT_TOYS("Collect Toys"),
        FOLLOW("Follow Me"),
        WATER_BIN("Water Bin"),
        /**
         * Because BLOCKLY's label is null, the label loop in setMode never matches it; BLOCKLY is
         * reached only when no label matches the text.
         */
        BLOCKLY(null);

        private final String label;

        PolicyMode(String label) {
            this.label = label;
        }
    }

    /**
     * The first entry of tasks_array. It selects no task, so the default mode is kept for it.
     */
    private static final String PLACEHOLDER = "Select a Policy";
    private static final PolicyMode DEFAULT_MODE = PolicyMode.COLLECT_TOYS;
    private static final String PROGRAMS = "programs";

    // Set on the UI thread, read by the behaviour threads.
    private static volatile PolicyMode mode = DEFAULT_MODE;
    // The program chosen last; it stays when a built-in task is chosen afterwards.
    private static volatile String programName = "";

    private ExampleStore() {
    }

    /**
     * The current mode's Behavior. Never null, since the mode always has a value.
     */
    public static Behavior getInstance() {
        return getBehavior(mode);
    }

    public static Behavior getBehavior(PolicyMode policyMode) {
        switch (policyMode) {
            case FOLLOW:
                return FollowBehavior.getInstance();
            case WATER_BIN:
                return WaterBinBehavior.getInstance();
            case BLOCKLY:
                return BlocklyInterpreter.getInstance();
            case COLLECT_TOYS:
            default:
                return GrabTask.getInstance();
        }
    }

    /**
     * Sets the mode from the task spinner's text: a built-in task's entry selects that task, the
     * placeholder the default mode, and any other text is a stored program's name, which selects
     * BLOCKLY and becomes the current program.
     */
    public static void setMode(String text) {
        // The placeholder is checked first. It restores the default mode and leaves programName
        // unchanged.
        if (PLACEHOLDER.equals(text)) {
            mode = DEFAULT_MODE;
            return;
        }
        for (PolicyMode m : PolicyMode.values()) {
            // The null check skips BLOCKLY, the one mode without a label.
            if (m.label != null && m.label.equals(text)) {
                mode = m;
                return;
            }
        }
        // programName is written before the volatile mode, so a thread that reads BLOCKLY also
        // sees the new name. For example, "Fetch" gives the prefix "BLOCKLY:Fetch". A program
        // named like the placeholder or a task's label is never selected here, because those texts
        // match first.
        programName = text;
        mode = PolicyMode.BLOCKLY;
    }

    public static PolicyMode getMode() {
        return mode;
    }

    /**
     * The key prefix of a mode's stored examples: the mode's name, followed for BLOCKLY by ":" and
     * the current program's name, so that every program keeps its own examples. For example
     * "FOLLOW" or "BLOCKLY:Fetch".
     */
    public static String prefixFor(PolicyMode policyMode) {
        if (policyMode == PolicyMode.BLOCKLY) {
            return policyMode.name() + ":" + programName;
        }
        return policyMode.name();
    }

    /**
     * The name shown to the user: the current program's name for BLOCKLY, otherwise the task's
     * entry of tasks_array.
     */
    public static String getPolicyName(PolicyMode policyMode) {
        if (policyMode == PolicyMode.BLOCKLY) {
            return programName;
        }
        return policyMode.label;
    }

    /**
     * The names of the stored programs, sorted.
     */
    public static List<String> loadPolicies(Context context) {
        // Every key in the file is a program name, so the list holds exactly the saved programs.
        // The sort uses String order, which is case-sensitive: "Zed" comes before "apple".
        List<String> names = new ArrayList<>(programs(context).getAll().keySet());
        Collections.sort(names);
        return names;
    }

    /**
     * Parses the current program. A missing program is an IOException, which the callers report.
     */
    public static List<ParsedSpec> loadCommands(Context context) throws IOException {
        // The lookup uses programName as setMode last set it, not a name passed in.
        String program = programs(context).getString(programName, null);
        if (program == null) {
            throw new IOException("No program named \"" + programName + "\"");
        }
        return parseProgram(program);
    }

    /**
     * One ParsedSpec per non-empty line. A line that ParsedSpec refuses throws an
     * IllegalArgumentException whose message names the line.
     */
    public static List<ParsedSpec> parseProgram(String program) {
        List<ParsedSpec> commands = new ArrayList<>();
        String[] lines = program.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                commands.add(new ParsedSpec(line));
            } catch (IllegalArgumentException e) {
                // The original exception is kept as the cause.
                throw new IllegalArgumentException("Line " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        return commands;
    }

    /**
     * Stores a program under its name, replacing one of the same name. commit() writes it before
     * returning, so the control screen started next lists it.
     */
    public static void savePolicy(Context context, String name, String program) {
        programs(context).edit().putString(name, program).commit();
    }

    private static SharedPreferences programs(Context context) {
        return context.getSharedPreferences(PROGRAMS, Context.MODE_PRIVATE);
    }
}
