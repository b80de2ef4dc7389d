// Small replacement for the Guard keep-alive library (not served): once registered, its worker calls
// each callback's doWork periodically (the argument counts the runs), the background music loops the
// given raw sound, and unregister stops both and calls onStop.
package com.tqxd.guard.support;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tqxd.guard.support.callback.GuardCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the keep-alive library it replaces, nothing here keeps the process running: the worker is
 * a Handler loop on the main thread that ends with the process, and the crash-restart flag is
 * stored but never read.
 */
public class Guard {
    private static final String TAG = "Guard";
    /** Time between two doWork runs. */
    public static final long WORK_INTERVAL_MS = 60_000;
    private static Guard instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<GuardCallback> callbacks = new ArrayList<>();
    private boolean debug;
    private int musicId;
    private boolean backgroundMusicEnabled;
    private boolean crashRestartUIEnabled;
    private boolean workerEnabled;
    private Context registeredContext;
    private int times;
    private MediaPlayer player;

    private final Runnable worker = new Runnable() {
        @Override
        public void run() {
            times++;
            for (GuardCallback callback : new ArrayList<>(callbacks)) callback.doWork(times);
            handler.postDelayed(this, WORK_INTERVAL_MS);
        }
    };

    public static synchronized Guard getInstance() {
        if (instance == null) instance = new Guard();
        return instance;
    }

    public Guard isDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public Guard setMusicId(int musicId) {
        this.musicId = musicId;
        return this;
    }

    public Guard setBackgroundMusicEnabled(boolean enabled) {
        this.backgroundMusicEnabled = enabled;
        return this;
    }

    public Guard setCrashRestartUIEnabled(boolean enabled) {
        this.crashRestartUIEnabled = enabled;
        return this;
    }

    public Guard setWorkerEnabled(boolean enabled) {
        this.workerEnabled = enabled;
        return this;
    }

    public Guard addCallback(GuardCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
        return this;
    }

    /** Registering again for the same application changes nothing; a new application process restarts it. */
    public void register(Context context) {
        if (registeredContext == context.getApplicationContext()) return;
        if (registeredContext != null) stopWork();
        registeredContext = context.getApplicationContext();
        if (debug) Log.d(TAG, "register");
        if (workerEnabled) handler.post(worker);
        if (backgroundMusicEnabled && musicId != 0) {
            player = MediaPlayer.create(context.getApplicationContext(), musicId);
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
    }

    public void unregister(Context context) {
        if (registeredContext == null) return;
        registeredContext = null;
        stopWork();
        for (GuardCallback callback : new ArrayList<>(callbacks)) callback.onStop();
    }

    private void stopWork() {
        handler.removeCallbacks(worker);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
