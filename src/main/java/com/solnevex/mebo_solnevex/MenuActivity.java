/*
 * Launcher screen whose one button opens the control screen and then finishes this menu, so only
 * one menu is ever on the back stack. FullscreenActivity, not this screen, decides whether the
 * user must sign in first.
 */
package com.solnevex.mebo_solnevex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen, and where Back from the control screen lands. Its one button opens the control
 * screen, which sends the user on to sign in when no confirmed licence is stored.
 */
public class MenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        findViewById(R.id.controlButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MenuActivity.this, FullscreenActivity.class));
                // Back from the control screen opens a new menu, so this one is not kept.
                finish();
            }
        });
    }
}
