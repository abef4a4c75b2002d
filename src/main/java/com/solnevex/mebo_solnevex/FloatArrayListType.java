/*
 * Gson TypeToken that keeps the float-array list element type past erasure.
 */
package com.solnevex.mebo_solnevex;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class FloatArrayListType extends TypeToken<ArrayList<float[]>> {
}
