package com.solnevex.mebo_solnevex;

import android.util.Log;

/**
 * Logs only that a response arrived, not its contents.
 */
class PasswordLogListener implements com.android.volley.Response.Listener {

    PasswordLogListener(Robot.PasswordTask b) {
    }

    @Override
    public void onResponse(Object response) {
        Log.d("password", "Response received");
    }
}
