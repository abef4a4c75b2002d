/*
 * Shows a dialog listing the given options and, when one is tapped, writes that option's
 * zero-based position into the host's askResult field.
 */
package com.solnevex.mebo_solnevex.grab;

import android.content.DialogInterface;

import android.app.AlertDialog;

import com.solnevex.mebo_solnevex.R;

import java.util.List;

class OptionsRunnable implements Runnable {
    final BlocklyInterpreter host;
    final List<String> options;

    OptionsRunnable(BlocklyInterpreter host, List<String> options) {
        this.host = host;
        this.options = options;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.activity, R.style.ask);
        builder.setTitle("Choose from these options:");

        builder.setItems(options.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index into options, in the same order as the array given to
                // setItems, so 0 means the first option.
                host.askResult = which;
            }
        });

        // show returns at once, so run does not wait for a choice and askResult is written later
        // from the click callback.
        builder.create().show();

    }
}
