/*
 * Orders recognitions by bounding-box center y, ascending, using Float.compare so NaN and signed
 * zeros order consistently.
 */
package com.solnevex.mebo_solnevex.detection;

import java.util.Comparator;

final class CenterYComparator implements Comparator<Recognitions.Recognition> {
    @Override
    public int compare(Recognitions.Recognition o1, Recognitions.Recognition o2) {
        return Float.compare(o1.getBoundingBox().centerY(), o2.getBoundingBox().centerY());
    }
}
