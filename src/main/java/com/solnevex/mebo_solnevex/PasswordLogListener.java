package com.solnevex.mebo_solnevex;

import android.util.Log;

/**
 * Logs only that a response arrived, not its contents.
 */
class PasswordLogListener implements c.a.b.p.b_2 {

    PasswordLogListener(Robot.PasswordTask b) {
    }

    @Override
    public void a(Object response) {
        Log.d("password", "Response received");
    }
}
