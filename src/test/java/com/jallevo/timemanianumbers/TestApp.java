package com.jallevo.timemanianumbers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.jallevo.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The host's part for the tests and the launcher: server stand-in, activity, background work, drawer. */
final class TestApp {

    static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r);
        // As on a device, a crash in the background ends the app: settle() throws it.
        t.setUncaughtExceptionHandler((thread, e) -> crash = e);
        return t;
    });
    static volatile Throwable crash;
    static StubServer server;

    /** Builds the activity as a first start would, with the server setting pointed at the stand-in. */
    static MainActivityFragment start() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        System.setProperty("server.url", server.url);
        ShadowPausedAsyncTask.overrideExecutor(POOL);
        MainActivityFragment activity = Robolectric.buildActivity(MainActivityFragment.class).setup().get();
        settle();
        return activity;
    }

    /** First start, then the bundled draws imported from the insert-data screen. */
    static MainActivityFragment startWithData() throws Exception {
        MainActivityFragment activity = start();
        click(activity, R.id.btnInsertInitialData);
        return activity;
    }

    static void click(MainActivityFragment activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Picks drawer position n as a user would. */
    static void open(MainActivityFragment activity, int n) throws Exception {
        ListView list = activity.findViewById(R.id.list_slidermenu);
        View row = list.getAdapter().getView(n, null, list);
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
        settle();
    }

    /** A finger held on the view past the long-press time, then lifted. */
    static void longPress(View v) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** Keeps every background thread busy until the latch is counted down, so new tasks wait. */
    static CountDownLatch holdBackground() {
        CountDownLatch latch = new CountDownLatch(1);
        for (int i = 0; i < POOL.getCorePoolSize(); i++) {
            POOL.execute(() -> {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        return latch;
    }

    /** Runs the main looper and waits for the AsyncTasks until nothing is left to do (at most 60 s). */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean busy = POOL.getActiveCount() > 0 || !POOL.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(busy ? 50 : 10);
        }
        if (quiet < 3) throw new AssertionError("background work never ended");
        if (crash != null) {
            Throwable e = crash;
            crash = null;
            throw new AssertionError("crashed in the background", e);
        }
    }
}
