/*
 * Screen where the user writes and names a BLOCKLY program. The program is checked with
 * ExampleStore.parseProgram and stored with ExampleStore.savePolicy. Whether the user saves or
 * presses Back, the screen starts a fresh control screen and finishes itself, so it never stays
 * beneath the control screen.
 */
package com.solnevex.mebo_solnevex.blockly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solnevex.mebo_solnevex.FullscreenActivity;
import com.solnevex.mebo_solnevex.R;
import com.solnevex.mebo_solnevex.grab.ExampleStore;

/**
 * The program screen of the BLOCKLY mode. A program is written one command a line in ParsedSpec's
 * form and saved under a name through ExampleStore, so that the task spinner lists it and
 * BlocklyInterpreter runs it. Saving and Back both return to the control screen.
 */
public class CodeGenration extends Activity implements View.OnClickListener {

    /**
     * Shown while the program field is empty. Each line is a command, its arguments in brackets,
     * and the lines to advance after it (1, 1 for a plain command).
     */
    static final String EXAMPLE =
            "SAY, (\"Hello there\"), (1, 1)\n"
            + "ASSIGN, (steps, 2), (1, 1)\n"
            + "MOVE, (FORWARD, @steps@, 40), (1, 1)\n"
            + "ROTATE, (LEFT, 1, 30), (1, 1)\n"
            + "FINISH, (), (1, 1)";

    private EditText nameView;
    private EditText programView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        nameView = (EditText) findViewById(R.id.programName);
        programView = (EditText) findViewById(R.id.programText);
        messageView = (TextView) findViewById(R.id.programMessage);
        Button saveButton = (Button) findViewById(R.id.saveProgram);
        // The example is only a hint. An untouched field saves as empty text, which passes
        // parseProgram because blank lines are skipped.
        programView.setHint(EXAMPLE);
        saveButton.setOnClickListener(this);
    }

    /**
     * Save: the name must be given, and every non-empty line must be accepted by ParsedSpec.
     * Otherwise the first fault is shown and nothing is stored.
     */
    @Override
    public void onClick(View v) {
        // The name is trimmed, so "  Fetch " is stored as "Fetch". The program text is kept as
        // typed, because parseProgram trims each line itself.
        String name = nameView.getText().toString().trim();
        String program = programView.getText().toString();
        if (name.isEmpty()) {
            messageView.setText("Please enter a name for the program");
            return;
        }
        try {
            // The program is parsed only to validate it. The result is discarded and the raw text
            // is stored, to be parsed again by loadCommands when the program runs.
            ExampleStore.parseProgram(program);
        } catch (IllegalArgumentException e) {
            messageView.setText(e.getMessage());
            return;
        }
        // A program with an existing name is replaced without asking.
        ExampleStore.savePolicy(this, name, program);
        backToControls();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous activity; like Save, it starts a new control
        // screen.
        backToControls();
    }

    private void backToControls() {
        Intent mainIntent = new Intent(CodeGenration.this, FullscreenActivity.class);
        CodeGenration.this.startActivity(mainIntent);
        CodeGenration.this.finish();
    }
}
