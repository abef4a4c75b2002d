/*
 * Dialog button handler that hands a captured bitmap, its detector label, confidence and box to
 * the activity's pending fields. It also records the class selected in the activity's markSpinner,
 * then calls ExampleStore.update.
 */
package com.solnevex.mebo_solnevex;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.solnevex.mebo_solnevex.grab.ExampleStore;

class SaveClickListener implements DialogInterface.OnClickListener {
    final FullscreenActivity activity;
    final Bitmap bitmap;
    final String label;
    final float score;
    final RectF location;
    SaveClickListener(FullscreenActivity a, Bitmap bitmap, String label, float score, RectF location){
        this.activity = a;
        this.bitmap = bitmap;
        this.label=label;
        this.score=score;
        this.location=location;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.pendingFrame =bitmap;
        this.activity.pendingLabel = label;
        this.activity.pendingConfidence = score;
        // Read at click time, so a spinner change made while the dialog is open is the one
        // recorded.
        this.activity.pendingClass = activity.markSpinner.getSelectedItem().toString();
        this.activity.pendingBox = location;
        ExampleStore.getInstance().update();
    }
}
