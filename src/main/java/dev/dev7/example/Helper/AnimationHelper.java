/*
 * Starts and clears a view's clockwise rotation; pauseView clears whatever animation the view is
 * running, not only the rotation.
 */
package dev.dev7.example.Helper;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belritro.org.R;

public class AnimationHelper {

    /**
     * Spins the view clockwise until pauseView.
     */
    public static void rotateView(Context context, View view) {
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.sn_rotate_clock));
    }

    public static void pauseView(View view) {
        view.clearAnimation();
    }
}
