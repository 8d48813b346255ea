/*
 * Reads the stored column width without writing it; callers check hasColumnWidth first, because a
 * missing value reads the same as a stored 0.
 */
package com.galronor.how_you_like_that_offline;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The grid's column width setting, in pixels, kept in SharedPreferences under COLUMN_WIDTH.
 */
final class GridSettings {

    static final String PREFERENCES = "GridSettings", COLUMN_WIDTH = "COLUMN_WIDTH";

    private GridSettings() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static boolean hasColumnWidth(Context context) {
        return preferences(context).contains(COLUMN_WIDTH);
    }

    /**
     * Gives 0 when the key is unset, which looks the same as a stored 0.
     */
    static int getColumnWidth(Context context) {
        return preferences(context).getInt(COLUMN_WIDTH, 0);
    }
}
