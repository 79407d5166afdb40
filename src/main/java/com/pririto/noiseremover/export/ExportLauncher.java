package com.pririto.noiseremover.export;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pririto.noiseremover.job.LocalQueue;
import com.pririto.noiseremover.timeline.Project;
import com.pririto.noiseremover.timeline.ProjectStore;

/**
 * Builds and runs the "Export (Make it mine)" job: a full timeline render by ExportWorker, at the
 * project's own size, with no bitrate or fps caps, queued locally.
 */
public final class ExportLauncher {
    private ExportLauncher() {}

    /** Fill the export contract onto an already-created job entry (does not start it). */
    public static LocalQueue fill(LocalQueue e, Project p) {
        e.type = "export";
        e.projectId = p.id;
        e.keep = "export";
        e.exportKind = "mp4";
        e.isVideo = true;
        e.name = p.name;
        e.exportW = p.width;
        e.exportH = p.height;
        e.exportFps = 0;             // project native fps
        e.exportVideoBitrate = 0;    // no cap
        e.exportCodec = "h264";
        e.exportBitrate = 0;         // no cap
        e.exportSrt = false;
        e.exportBurnSubs = true;     // burned-in captions
        return e;
    }

    /** Save the project, create the job, and enqueue ExportWorker. Returns the job entry. */
    public static LocalQueue start(Context ctx, Project p) {
        // Saved before enqueueing, so the stored project matches the one the job names by
        // projectId.
        ProjectStore.save(ctx, p);
        LocalQueue e = fill(LocalQueue.create(ctx, "", p.name, true), p);
        e.addLog("Export queued: " + p.name + " → MP4 (Make it mine)");
        // Persisted before enqueueing because the work request carries only the entry id.
        e.save(ctx);
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(ExportWorker.class)
                .setInputData(new Data.Builder().putString(ExportWorker.KEY_ENTRY, e.clientJobId).build())
                .build();
        // The job id is the unique work name. KEEP means enqueueing the same id again does not
        // replace work already queued.
        WorkManager.getInstance(ctx).enqueueUniqueWork(e.clientJobId, ExistingWorkPolicy.KEEP, req);
        return e;
    }
}
