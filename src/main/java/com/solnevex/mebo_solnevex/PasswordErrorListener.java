package com.solnevex.mebo_solnevex;

import android.util.Log;

import c.a.b.t;

/**
 * Logs the error's string form under the "password" tag.
 */
class PasswordErrorListener implements c.a.b.p.a_2 {

    PasswordErrorListener(Robot.PasswordTask b) {
    }

    @Override
    public void a(t error) {
        Log.d("password", error.toString());
    }
}
