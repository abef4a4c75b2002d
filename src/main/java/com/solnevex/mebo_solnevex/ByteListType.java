/*
 * Gson TypeToken that keeps the byte-array list element type past erasure.
 */
package com.solnevex.mebo_solnevex;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class ByteListType extends TypeToken<ArrayList<byte[]>> {
}
