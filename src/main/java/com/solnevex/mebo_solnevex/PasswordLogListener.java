/*
 * Volley success callback that logs only that a response arrived, not its contents; the task is
 * not kept.
 */
package com.solnevex.mebo_solnevex;

import android.util.Log;

import com.android.volley.Response;

class PasswordLogListener implements Response.Listener {

    PasswordLogListener(Robot.PasswordTask task) {
    }

    @Override
    public void onResponse(Object response) {
        Log.d("password", "Response received");
    }
}
