package dev.dev7.lib.v2ray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native V2Ray tunnel core, which no registry serves and which would run a VPN
 * on a device. It only plays the tunnel's states: a start with a config connects (4309, then 3813
 * half a second later), a stop disconnects (4329). No traffic passes, so the speeds and totals it
 * reports are zero. Listeners hear every state change, and a stats tick once a second while
 * connected, on the main thread.
 */
public class V2rayController {

    public interface V2rayStatsListener {
        void onStats(int state, String duration, String uploadSpeed, String downloadSpeed, long uploadTotal, long downloadTotal);
    }

    private static final List<V2rayStatsListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int state = 4329;
    private static long connectedAt;

    public static int getV2rayState() {
        return state;
    }

    public static void StartV2ray(Context context, String config, ArrayList<String> blockedApplications) {
        if (config == null || config.isEmpty()) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        setState(4309);
        handler.postDelayed(() -> {
            connectedAt = SystemClock.elapsedRealtime();
            setState(3813);
            tick();
        }, 500);
    }

    public static void StopV2ray(Context context) {
        handler.removeCallbacksAndMessages(null);
        setState(4329);
    }

    public static void registerV2rayStatsListener(V2rayStatsListener listener) {
        listeners.add(listener);
    }

    public static void unRegisterV2rayStatsListeners() {
        listeners.clear();
    }

    private static void tick() {
        handler.postDelayed(() -> {
            setState(state);
            tick();
        }, 1000);
    }

    private static void setState(int newState) {
        state = newState;
        long seconds = state == 3813 ? (SystemClock.elapsedRealtime() - connectedAt) / 1000 : 0;
        String duration = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        for (V2rayStatsListener listener : listeners) {
            listener.onStats(state, duration, "0 B/s", "0 B/s", 0, 0);
        }
    }
}
