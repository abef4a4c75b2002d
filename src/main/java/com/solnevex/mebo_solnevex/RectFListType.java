/*
 * Gson TypeToken that keeps the RectF list element type past erasure.
 */
package com.solnevex.mebo_solnevex;

import android.graphics.RectF;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class RectFListType extends TypeToken<ArrayList<RectF>> {
}
