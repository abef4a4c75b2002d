/*
 * Saves one example set from the ExampleStore singleton into the private SharedPreferences file
 * "shared preferences". Images, points, labels, scores and bounds for a name and polarity are each
 * turned into a JSON string with Gson. Each string is stored under a key built from the store's
 * current mode prefix, the polarity, the name and a field suffix.
 */
package com.solnevex.mebo_solnevex;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.internal.Streams;
import com.solnevex.mebo_solnevex.grab.ExampleStore;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.List;

public class ResultSaver {

    public static void saveResults(Context context, String name,  boolean positive) {

        SharedPreferences preferences =
                context.getSharedPreferences("shared preferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = preferences.edit();


        Gson gson = new Gson();

        List<byte[]> targets;

        targets = ExampleStore.getInstance().getImages(name, positive);
        String targetsJson;
        if (targets == null) {
            // Missing targets are stored as a JSON null.
            JsonNull jsonNull = JsonNull.INSTANCE;
            StringWriter stringWriter = new StringWriter();
            try {
                // Writing JsonNull through a JsonWriter yields the four-character text null.
                gson.toJson(jsonNull, gson.newJsonWriter(Streams.writerForAppendable(stringWriter)));
            } catch (IOException e) {
                // The checked IOException is rethrown as Gson's unchecked JsonIOException, so the
                // method declares no checked exception.
                throw new JsonIOException(e);
            }
            targetsJson = stringWriter.toString();
        } else {
            // Uses the list's runtime class rather than a TypeToken, so Gson gets no generic
            // element type here.
            targetsJson = gson.toJson(targets, targets.getClass());
        }

        Type floatArrayType = new FloatArrayListType().getType();
        String colorsJson = gson.toJson(ExampleStore.getInstance().getPoints(name, positive), floatArrayType);

        Type stringListType = new StringListType().getType();
        String classnamesJson = gson.toJson(ExampleStore.getInstance().getLabels(name, positive), stringListType);

        Type floatListType = new FloatListType().getType();
        String confidencesJson = gson.toJson(ExampleStore.getInstance().getScores(name, positive), floatListType);

        Type rectListType = new RectFListType().getType();
        String boxesJson = gson.toJson(ExampleStore.getInstance().getBounds(name), rectListType);

        // Keys follow prefix:polarity:name:field; for the name cup, the targets land under the
        // mode prefix followed by :positive:cup:targets.
        if (positive) {
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + name + ":targets", targetsJson);
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + name + ":colors", colorsJson);
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + name + ":classes", classnamesJson);
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + name + ":confidences", confidencesJson);
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":positive:" + name + ":boxes", boxesJson);
        } else {


            // Negative examples store targets, colors, classes and confidences, and no boxes key
            // is written.
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + name + ":targets", targetsJson);
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + name + ":colors", colorsJson);
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + name + ":classes", classnamesJson);
            preferencesEditor.putString(ExampleStore.prefixFor(ExampleStore.getMode()) + ":negative:" + name + ":confidences", confidencesJson);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        preferencesEditor.apply();
        }

}
