package app.bundesliga;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the "crests" shared preferences used to store club crests.
 */
public final class CrestStore {
    private final SharedPreferences prefs;

    public CrestStore(Context context) {
        // MODE_PRIVATE keeps the crest preferences readable by this app only.
        prefs = context.getSharedPreferences("crests", Context.MODE_PRIVATE);
    }

}
