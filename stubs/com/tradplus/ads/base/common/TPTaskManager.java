package com.tradplus.ads.base.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the base SDK's TPTaskManager, which the host app ships beside this library: normal
 * tasks run in order on one background thread, main-thread tasks are posted to the main looper.
 */
public class TPTaskManager {
    private static final TPTaskManager INSTANCE = new TPTaskManager();
    private final ExecutorService normalExecutor = Executors.newSingleThreadExecutor();

    public static TPTaskManager getInstance() {
        return INSTANCE;
    }

    public void runNormalTask(Runnable runnable) {
        normalExecutor.execute(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
