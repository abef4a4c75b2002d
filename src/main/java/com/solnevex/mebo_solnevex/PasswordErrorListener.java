/*
 * Volley error callback that only logs the error under the tag "password"; the task passed in is
 * not kept.
 */
package com.solnevex.mebo_solnevex;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PasswordErrorListener implements Response.ErrorListener {

    PasswordErrorListener(Robot.PasswordTask task) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("password", error.toString());
    }
}
