package com.pririto.noiseremover.job;

import android.os.Handler;
import android.os.Looper;

import com.pririto.noiseremover.util.CancelFlag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide, main-thread-delivered bus for the LIVE state of jobs
 * (worker progress + cancel flag), bridging worker threads to the UI.
 * Live numbers are kept in memory only, not in the {@link LocalQueue} JSON.
 */
public final class JobBus {

    private static final JobBus INSTANCE = new JobBus();

    public static JobBus get() {
        return INSTANCE;
    }

    /** Latest live stage/percent for one job (immutable snapshot). */
    public static final class Live {
        public final String stage;
        public final int percent;

        Live(String stage, int percent) {
            this.stage = stage;
            this.percent = percent;
        }
    }

    public interface Listener {
        void onChanged();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Live> live = new ConcurrentHashMap<>();
    private final Map<String, CancelFlag> cancels = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Worker-thread entry; repaints are delivered on the main thread. */
    public void publish(String jobId, String stage, int percent) {
        live.put(jobId, new Live(stage, percent));
        // Listeners get no payload and must read liveOf, which already holds this snapshot by the
        // time fan runs.
        main.post(this::fan);
    }

    /** Drop a job's live snapshot and its cancel flag. */
    public void clear(String jobId) {
        live.remove(jobId);
        // A later cancelFlag call for this id creates a new, unset flag.
        cancels.remove(jobId);
        main.post(this::fan);
    }

    public Live liveOf(String jobId) {
        return live.get(jobId);
    }

    /** Per-job cancel flag, created on demand. */
    public CancelFlag cancelFlag(String jobId) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so worker and UI share one flag per id
        // until clear.
        return cancels.computeIfAbsent(jobId, k -> new CancelFlag());
    }

    /** UI thread: registration fires one immediate onChanged. */
    public void register(Listener l) {
        listeners.add(l);
        // Only the new listener is called, and the call still happens if it unregisters before the
        // post runs.
        main.post(l::onChanged);
    }

    public void unregister(Listener l) {
        listeners.remove(l);
    }

    private void fan() {
        // Iteration runs over a snapshot, so a listener may unregister from inside onChanged.
        for (Listener l : listeners) l.onChanged();
    }
}
