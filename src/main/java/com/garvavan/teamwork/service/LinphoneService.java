package com.garvavan.teamwork.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.linphone.core.Core;
import org.linphone.core.Factory;

/**
 * Owns the Linphone SIP core of the group calls: creates it, starts it once the service is started
 * and iterates it every 20 ms on the main thread until the service is destroyed.
 */
public class LinphoneService extends Service {
    public static LinphoneService instance;

    public Core core;
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable iterateTask = new Runnable() {
        @Override
        public void run() {
            core.iterate();
            handler.postDelayed(this, 20);
        }
    };

    /**
     * True once the service has started its core.
     */
    public static boolean isReady() {
        return instance != null;
    }

    /**
     * Null until the service is ready.
     */
    public static Core getCore() {
        return instance == null ? null : instance.core;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String basePath = getFilesDir().getAbsolutePath();
        core = Factory.instance().createCore(basePath + "/.linphonerc", basePath + "/linphonerc", this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A repeated start command keeps the running core.
        if (instance != null) {
            return START_STICKY;
        }
        core.start();
        handler.post(iterateTask);
        instance = this;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(iterateTask);
        core.stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
