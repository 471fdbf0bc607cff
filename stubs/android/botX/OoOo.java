package botX;

import android.content.Context;

/**
 * Stand-in for an unknown outside library that MainActivity calls on each resume; it does nothing.
 */
public class OoOo {

    public static void get(Context context) {
    }
}
