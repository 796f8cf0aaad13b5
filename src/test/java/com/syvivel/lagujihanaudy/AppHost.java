/*
 * Three maps track each started service: started holds the instance per component, holds the
 * binding that keeps it alive, and lastStartIds the newest start id sent to it. settle() repeats
 * rounds over the loopers, the counted AsyncTask threads, pending start intents and self-stops
 * until a whole round finds nothing to do. advance() and settleUntil() wrap settle with clock
 * steps or a polled condition. The host must be built before the app starts anything, since its
 * constructor clears statics and installs the bind filter and the task executor.
 */
package com.syvivel.lagujihanaudy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the app under Robolectric. Robolectric binds the app's own services for real
 * (robolectric.bindRealServices, set in the build) but only records started ones: this host binds
 * each started service itself, which creates it if needed, calls onStartCommand on that instance, and
 * lets go when the service stops itself for its last start. It also runs every looper and AsyncTask
 * until nothing is left to do, and moves the clock on.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Maps a component to the instance this host started. An entry exists only between the first
     * delivered start and the stop that lets go of it.
     */
    private final Map<ComponentName, Service> started = new HashMap<>();
    /**
     * The binding that keeps each started service alive; it is unbound when the service stops
     * itself.
     */
    private final Map<ComponentName, ServiceConnection> holds = new HashMap<>();
    /**
     * The newest start id delivered to each service, compared against the id the service passes to
     * stopSelf.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * The number of AsyncTasks queued or running on taskThreads; settle waits while it is above
     * zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    /**
     * One counter serves all services, so a service's ids always rise but may skip values.
     */
    private int startId;
    /**
     * Whether settle() waits for loopers of background threads (an IntentService's) to run dry; off, it
     * lets them work on, as a test of a cancel needs.
     */
    boolean waitForBackground = true;

    AppHost() {
        // A device with its storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a new process: the statics of the app and its support library start empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        Audio533438_PlaylistManager.setCurrentPlaylist(null);
        // Robolectric records each bind as a start too; on Android a bind starts nothing.
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices",
                new ArrayList<Intent.FilterComparison>() {
                    @Override
                    public boolean add(Intent.FilterComparison intent) {
                        // A record is dropped whenever ShadowInstrumentation.bindService is on the
                        // call stack, so only real startService calls reach getNextStartedService.
                        return StackWalker.getInstance().walk(frames -> frames.noneMatch(frame -> frame.getMethodName()
                                .equals("bindService") && frame.getClassName().equals(ShadowInstrumentation.class.getName())))
                                && super.add(intent);
                    }
                });
        // Every AsyncTask runs on a pool thread of its own. The counter rises before the task is
        // handed over, so settle never sees zero for a task that has not yet begun. It falls in
        // finally, so a task that throws does not hold settle for the full wait.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    /**
     * Runs all that is due now: loopers, AsyncTasks and started services, until none has work left.
     */
    void settle() {
        // Each round idles the loopers, waits for the AsyncTask threads, delivers pending starts
        // and handles self-stops. The first round in which none of these did anything ends settle.
        for (int round = 0; round < 10000; round++) {
            boolean worked = idleLoopers();
            // Each round waits at most 20 s for tasks. A task still running after that only counts
            // as work, and the next round waits again.
            long deadline = System.currentTimeMillis() + 20000;
            while (runningTasks.get() > 0 && System.currentTimeMillis() < deadline) {
                sleep();
                worked = true;
            }
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                deliver(intent);
                worked = true;
            }
            worked |= stopServicesThatStoppedThemselves();
            if (!worked) {
                return;
            }
        }
        // Reached after 10000 rounds that all did work, for example when a message keeps posting
        // itself.
        throw new IllegalStateException("the app never settled");
    }

    /**
     * Moves the clock on by millis in small steps, settling after each.
     */
    void advance(long millis) {
        // Example: advance(250) idles the main looper by 100, 100 and 50 ms and settles after each
        // step, so due timers fire with their follow-up work run in between.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    /**
     * Settles until the condition holds, giving threads that work outside the loopers (such as an
     * HTTP server's) up to ten seconds.
     */
    void settleUntil(java.util.function.BooleanSupplier condition) {
        // The deadline is set before the first settle, so settle time counts toward it. If it
        // passes with the condition still false, the method returns without failing and the
        // caller's assertion decides.
        long deadline = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep();
            settle();
        }
    }

    /**
     * The running instance of a service, bound or started, or null.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The component is built from serviceClass, so the instance found belongs to that class.
        return (T) running(new ComponentName(app, serviceClass));
    }

    /**
     * Long-presses a row of the screen's playlist and chooses the context menu item with that title,
     * as a user would.
     */
    void chooseFromContextMenu(Audio533438 activity, int row, int titleRes) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling first lays the row out, since findViewHolderForAdapterPosition returns null
        // for a row that has no view.
        list.scrollToPosition(row);
        settle();
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        settle();
        // The context menu is taken to be the latest dialog, and the first ListView found in it is
        // its item list.
        ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                shadowOf(menu).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /**
     * A depth-first search that returns the first ListView, or null when the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private boolean idleLoopers() {
        boolean worked = false;
        // Iterates over a copy, since running messages can start or end loopers.
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            org.robolectric.shadows.ShadowPausedLooper shadow = Shadow.extract(looper);
            // The main looper is always idled. Other loopers are idled only while
            // waitForBackground is on and their thread is still alive.
            if (looper != Looper.getMainLooper() && (!waitForBackground || !looper.getThread().isAlive())) {
                continue;
            }
            try {
                // isIdle is checked first because idle() returns nothing, so this is the only
                // record that the looper had work.
                if (!shadow.isIdle()) {
                    worked = true;
                }
                shadow.idle();
            } catch (IllegalStateException e) {
                // A looper that quit meanwhile has nothing left to run.
            }
        }
        return worked;
    }

    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // On a component's first start, the host binds it with BIND_AUTO_CREATE and idles the main
        // looper, so creation and connection finish before the instance is looked up.
        if (!started.containsKey(component)) {
            // Held by a binding of the host's own until it stops itself, so that it outlives the app's
            // bindings as a started service does
            ServiceConnection hold = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            app.bindService(new Intent().setComponent(component), hold, Context.BIND_AUTO_CREATE);
            shadowOf(Looper.getMainLooper()).idle();
            holds.put(component, hold);
            started.put(component, running(component));
        }
        Service service = started.get(component);
        lastStartIds.put(service, ++startId);
        // Called directly on the instance, on the settling thread, with flags 0.
        service.onStartCommand(intent, 0, startId);
    }

    /**
     * A started service that called stopSelf(), or stopSelf(id) with the id of its last start, lets go
     * of the host's binding: as on Android, it is destroyed unless the app still binds it.
     */
    private boolean stopServicesThatStoppedThemselves() {
        boolean stopped = false;
        for (Map.Entry<ComponentName, Service> entry : new ArrayList<>(started.entrySet())) {
            Service service = entry.getValue();
            ShadowService shadow = shadowOf(service);
            if (!shadow.isStoppedBySelf()) {
                continue;
            }
            // stopSelf() leaves both ids at 0; otherwise the larger one is the id passed. Example:
            // with starts 3 and 5 delivered, stopSelf(3) gives 3 < 5 and the service stays, while
            // stopSelf(5) lets it go.
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            // The shadow's fields are reset so the same stop is not seen again next round and a
            // later stopSelf is noticed afresh.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
            if (id == 0 || id >= lastStartIds.get(service)) {
                started.remove(entry.getKey());
                lastStartIds.remove(service);
                app.unbindService(holds.remove(entry.getKey()));
                stopped = true;
            }
        }
        return stopped;
    }

    /**
     * Started services come from the host's own map. Any other service is looked up through
     * reflection in Robolectric's record of the services it bound for real.
     */
    private Service running(ComponentName component) {
        Service service = started.get(component);
        if (service != null) {
            return service;
        }
        // The services Robolectric bound for real
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Object bound = ReflectionHelpers.getField(instrumentation, "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        synchronized (bound) {
            Object record = records.get(component);
            return record != null ? (Service) ReflectionHelpers.getField(record, "service") : null;
        }
    }

    /**
     * A short pause for work on other threads. An interrupt ends it early and is left set on the
     * thread.
     */
    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
