/*
 * Callback given the coordinates of a tapped map location as a double array.
 */
package com.solmenix.mapping;

public interface LocationClickListener {
    void onLocationClicked(double[] xy);
}
