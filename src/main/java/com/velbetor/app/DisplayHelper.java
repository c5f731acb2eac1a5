package com.velbetor.app;

import android.content.Context;

/**
 * The grid's settings, from the app's resources.
 */
final class DisplayHelper {

    private DisplayHelper() {
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The list width, in pixels, at which the grid shows the column count it was made with.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.reference_width);
    }
}
