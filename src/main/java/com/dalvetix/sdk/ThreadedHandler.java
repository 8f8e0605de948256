/*
 * Wraps a started HandlerThread and a Handler on its looper, so runnables run in order on one
 * background thread. Posts after quit are dropped, while removeCallbacks still works.
 */
package com.dalvetix.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

class ThreadedHandler {

    private final HandlerThread handlerThread;
    private final Handler handler;
    private boolean didQuit;

    ThreadedHandler(String threadName, int priority) {
        this.handlerThread = new HandlerThread(threadName, priority);
        this.handlerThread.start();
        // The thread is started before getLooper, which waits until the looper is prepared.
        this.handler = new Handler(getLooper());
        this.didQuit = false;
    }

    void quit() {
        this.handlerThread.quit();
        this.didQuit = true;
    }

    void post(Runnable runnable) {
        if (!didQuit) {
            this.handler.post(runnable);
        }
    }

    Looper getLooper() {
        return handlerThread.getLooper();
    }

    void removeCallbacks(Runnable runnable) {
        this.handler.removeCallbacks(runnable);
    }
}
