package com.pririto.noiseremover.timeline;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.pririto.noiseremover.effect.Adjustments;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Persists editor projects on app-private storage and edits their timelines.
 */
public final class ProjectStore {

    /** Root of project storage: files/projects. */
    public static File root(Context ctx) {
        File d = new File(ctx.getFilesDir(), "projects");
        d.mkdirs();
        return d;
    }

    public static File dirOf(Context ctx, String projectId) {
        File d = new File(root(ctx), projectId);
        d.mkdirs();
        return d;
    }

    /** All saved projects, most recently edited first. */
    public static List<Project> all(Context ctx) {
        List<Project> out = new ArrayList<>();
        File[] kids = root(ctx).listFiles();
        if (kids != null) {
            for (File k : kids) {
                // Only entries holding a project.json count; stray files and half-created folders
                // are skipped.
                if (new File(k, "project.json").isFile()) {
                    Project p = load(ctx, k.getName());
                    if (p != null) out.add(p);
                }
            }
        }
        // Newest first: a larger updatedAt sorts earlier, so the project saved last heads the
        // list.
        Collections.sort(out, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
        return out;
    }

    public static Project load(Context ctx, String projectId) {
        File f = new File(dirOf(ctx, projectId), "project.json");
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length. If the file shrinks mid-read, the loop
            // stops early and only the first off bytes are decoded.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            while (off < buf.length) {
                int r = in.read(buf, off, buf.length - off);
                if (r <= 0) break;
                off += r;
            }
            return Project.fromJson(new JSONObject(
                    new String(buf, 0, off, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // A missing file, an unreadable file or malformed JSON all give null; all() drops such
            // projects from the list.
            return null;
        }
    }

    /** Save atomically (write temp then rename). */
    public static synchronized void save(Context ctx, Project p) {
        // Stamped before toJson() so the written file carries the new time. The in-memory stamp
        // changes even if the write fails.
        p.updatedAt = System.currentTimeMillis();
        try {
            File target = new File(dirOf(ctx, p.id), "project.json");
            // Written beside the target and then renamed, so an interrupted write leaves the
            // previous project.json intact. Every failure is swallowed.
            File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(p.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(target)) throw new IOException("rename failed");
        } catch (Exception ignored) {
        }
    }

    /** Delete a project directory and everything inside it. */
    public static void delete(Context ctx, String projectId) {
        rmRf(dirOf(ctx, projectId));
    }

    private static void rmRf(File f) {
        if (f == null) return;
        File[] kids = f.listFiles();
        // Children go first because File.delete() refuses a non-empty directory.
        if (kids != null) for (File k : kids) rmRf(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /**
     * Clean a project: clips sorted per lane, no overlaps within a
     * lane, durations >= minimum, in-points within the media.
     */
    public static void normalize(Project p) {
        for (Lane lane : p.lanes) {
            // Sorting first lets one forward pass with a cursor remove overlaps. For example, A at
            // 0 lasting 1000 and B starting at 500 leaves B at 1000.
            Collections.sort(lane.clips, (a, b) -> Long.compare(a.startMs, b.startMs));
            long cursor = 0;
            for (Clip c : lane.clips) {
                if (c.startMs < cursor) c.startMs = cursor;
                // The 40 ms floor is applied before the media clamp, so a clip with under 40 ms of
                // media left ends up shorter than 40 ms.
                if (c.durationMs < 40) c.durationMs = 40;
                if (c.mediaInMs < 0) c.mediaInMs = 0;
                // Images can be held for any length, and an unknown media length (mediaMs <= 0)
                // leaves the duration alone. For example, mediaMs 5000 with an in-point of 3000
                // caps the duration at 2000.
                if (c.assetId != null && c.mediaMs > 0 && !isImage(p, c)) {
                    long avail = c.mediaMs - c.mediaInMs;
                    if (avail > 0 && c.durationMs > avail) c.durationMs = avail;
                }
                // The cursor uses the adjusted start and duration, so every later clip is pushed
                // past this clip's corrected end.
                cursor = c.endMs();
            }
        }
    }

    private static boolean isImage(Project p, Clip c) {
        Project.Asset a = p.assetById(c.assetId);
        return a != null && "image".equals(a.type);
    }

    /* ---------- timeline mutations used by the editor ---------- */

    /** Add a media asset as a clip at the end of its lane (images get a default length). */
    public static Clip addClipForAsset(Project p, Project.Asset asset) {
        Clip c = new Clip();
        c.assetId = asset.id;
        c.mediaMs = asset.durationMs;
        c.durationMs = "image".equals(asset.type) ? 4000 : asset.durationMs;
        Lane lane;
        if ("audio".equals(asset.type)) {
            // Audio goes on the first plain lane other than the video lane.
            Lane video = videoLaneOf(p);
            lane = null;
            for (Lane l : p.lanes) {
                // With no video lane, video is null and the first lane with no kind is taken.
                if (l != video && l.kind == null) { lane = l; break; }
            }
            if (lane == null) {
                lane = new Lane();
                p.lanes.add(lane);
            }
        } else {
            lane = videoLaneOf(p);
            if (lane == null) {
                lane = new Lane();
                // Index 0 keeps the new lane first, so videoLaneOf() finds it once it holds a
                // visual clip.
                p.lanes.add(0, lane);
            }
            // The first clip sets the project's output resolution (video and
            // photo only — music never shapes the frame).
            if (lane.clips.isEmpty()) {
                // With no size on the asset, the output falls back to 1280x720.
                int w = asset.width > 0 ? asset.width : 1280;
                int h = asset.height > 0 ? asset.height : 720;
                // A clip rotated 90 or 270 degrees displays on its side. For example, 1920x1080
                // with rotation 90 gives a 1080x1920 project.
                if (asset.rotation == 90 || asset.rotation == 270) {
                    int t = w; w = h; h = t;
                }
                p.width = w;
                p.height = h;
            }
        }
        long start = 0;
        // This takes the latest end rather than the last list entry, because clips on the lane may
        // not be in order.
        for (Clip x : lane.clips) start = Math.max(start, x.endMs());
        c.startMs = start;
        lane.clips.add(c);
        return c;
    }

    /**
     * Put each stem asset on its own new audio lane, aligned to the given clip.
     * The original clip goes silent; each stem is a new clip sharing its
     * start + in-point so they play together in sync.
     */
    public static void attachStemsToClip(Project p, String clipId,
                                         List<Project.Asset> stems) {
        Clip host = null;
        for (Lane l : p.lanes) {
            for (Clip c : l.clips) if (c.id.equals(clipId)) { host = c; break; }
            if (host != null) break;
        }
        for (Project.Asset st : stems) {
            Clip c = new Clip();
            c.assetId = st.id;
            c.mediaMs = st.durationMs;
            if (host != null) {
                c.startMs = host.startMs;
                // The duration is capped by what the stem has left after the host's in-point, and
                // is at least 1 ms. For example, a host of 8000 ms with an in-point of 3000 and a
                // 10000 ms stem gives 7000. A stem of unknown length takes the host's duration.
                c.durationMs = Math.min(host.durationMs,
                        st.durationMs > 0 ? Math.max(1, st.durationMs - host.mediaInMs)
                                : host.durationMs);
                // The in-point stays at least 100 ms before the stem's end. For example, a 5000 ms
                // stem and a host in-point of 6000 give 4900; stems under 100 ms get 0.
                c.mediaInMs = Math.min(host.mediaInMs, Math.max(0, st.durationMs - 100));
            } else {
                c.startMs = 0;
                c.durationMs = st.durationMs;
            }
            Lane lane = new Lane();
            lane.clips.add(c);
            p.lanes.add(lane);
        }
        if (host != null) host.gain = 0f;   // the stems replace it
    }

    /** Insert audio at a specific timeline time on its own lane. */
    public static Clip insertAudioAt(Project p, Project.Asset asset, long atMs) {
        Clip c = new Clip();
        c.assetId = asset.id;
        c.mediaMs = asset.durationMs;
        // The clip is never shorter than 200 ms, even for a zero-length asset.
        c.durationMs = Math.max(200, asset.durationMs);
        c.startMs = Math.max(0, atMs);
        Lane lane = new Lane();
        lane.clips.add(c);
        p.lanes.add(lane);
        return c;
    }

    /** Shift every clip's start by delta, never below zero. */
    public static void shiftAll(Project p, long deltaMs) {
        if (deltaMs == 0) return;
        // The zero clamp is lossy: shifting by -500 and then by +500 does not restore a clip that
        // started at 200.
        for (Lane l : p.lanes) for (Clip c : l.clips) c.startMs = Math.max(0, c.startMs + deltaMs);
    }

    /** Set a LUT on every photo/video clip: just this clip,
     *  this lane, or the whole edit. Stickers, text and audio are skipped.
     *  Returns the number of clips the change applied to. */
    public static int applyLut(Project p, String laneId, String clipId,
                               String lutId, float intensity) {
        // Empty and null both mean "no LUT", so the change count compares against one form only.
        if (lutId == null || lutId.isEmpty()) lutId = null;
        // NaN means full strength; any other value is clamped into 0..1.
        float inten = Float.isNaN(intensity) ? 1f
                : Math.max(0f, Math.min(1f, intensity));
        int n = 0;
        for (Clip c : visualClipsInScope(p, laneId, clipId)) {
            // Only real changes are counted, but every clip in scope is written.
            if ((lutId == null ? c.lutId != null : !lutId.equals(c.lutId))
                    || (c.lutIntensity != inten)) n++;
            c.lutId = lutId;
            c.lutIntensity = inten;
        }
        return n;
    }

    /** Set the same colour adjustment on every photo/video clip in scope —
     *  one clip, one lane or the whole edit — matching applyLut.
     *  A null or identity adjustment clears it.
     *  Returns the number of clips the change applied to. */
    public static int applyAdjust(Project p, String laneId, String clipId,
                                  Adjustments a) {
        // The adjustment is clamped once here. Each clip then gets its own copy, so later editing
        // one clip's values leaves the others alone.
        Adjustments stored = (a == null || a.isIdentity()) ? null : a.clamped();
        int n = 0;
        for (Clip c : visualClipsInScope(p, laneId, clipId)) {
            if (stored == null ? c.adjust != null : !stored.equals(c.adjust)) n++;
            c.adjust = stored == null ? null : stored.copy();
        }
        return n;
    }

    static List<Clip> visualClipsInScope(Project p, String laneId,
                                                 String clipId) {
        List<Clip> out = new ArrayList<>();
        for (Lane lane : p.lanes) {
            if ("sticker".equals(lane.kind) || "subtitle".equals(lane.kind)) continue;
            // A clipId overrides laneId: when a clip is named, every lane is searched for it.
            if (clipId == null && laneId != null && !laneId.equals(lane.id)) continue;
            for (Clip c : lane.clips) {
                if (clipId != null && !clipId.equals(c.id)) continue;
                if (c.isSticker() || c.isSubtitle() || c.audioOnly) continue;
                Project.Asset a = p.assetById(c.assetId);
                if (a == null || (!"video".equals(a.type) && !"image".equals(a.type))) continue;
                out.add(c);
            }
        }
        return out;
    }

    /* ---------- cross-lane move + lane kinds ---------- */

    /** The main visual lane: the first non-sticker, non-subtitle lane that
     *  holds a photo/video clip, or null. */
    public static Lane videoLaneOf(Project p) {
        for (Lane l : p.lanes) {
            if ("sticker".equals(l.kind) || "subtitle".equals(l.kind)) continue;
            for (Clip c : l.clips) {
                if (c.isSticker() || c.isSubtitle() || c.audioOnly) continue;
                Project.Asset a = p.assetById(c.assetId);
                if (a != null && ("video".equals(a.type) || "image".equals(a.type))) return l;
            }
        }
        return null;
    }

    /** May this clip live on this lane? Subtitle clips stay on subtitle
     *  lanes and everything else stays off them — the two kinds never
     *  share a track. */
    public static boolean canHold(Lane lane, Clip clip) {
        if (lane == null || clip == null) return false;
        if (clip.isSubtitle()) return "subtitle".equals(lane.kind);
        return !"subtitle".equals(lane.kind);
    }

    /** Move a clip to (laneId, startMs) — the cross-track drag. The target
     *  lane must exist and be able to hold the clip kind; a null laneId
     *  keeps the clip on its current lane. */
    public static boolean moveClip(Project p, String clipId, String laneId, long startMs) {
        if (p == null || clipId == null) return false;
        Clip c = null;
        Lane from = null;
        for (Lane l : p.lanes) {
            for (Clip x : l.clips) if (clipId.equals(x.id)) {
                c = x; from = l; break;
            }
            if (c != null) break;
        }
        if (c == null) return false;
        Lane to = from;
        // Naming the clip's own lane skips the lookup and keeps it where it is.
        if (laneId != null && !laneId.equals(from.id)) {
            to = null;
            for (Lane l : p.lanes) if (laneId.equals(l.id)) { to = l; break; }
            if (to == null) return false;
        }
        if (!canHold(to, c)) return false;
        // No overlap check is made, and the clip is appended to the end of the target lane's list;
        // normalize() restores order and spacing.
        c.startMs = Math.max(0, startMs);
        if (to != from) {
            from.clips.remove(c);
            to.clips.add(c);
        }
        return true;
    }

    /* ---------- audio detach ---------- */

    /** Peel a video clip's sound off its video into its own audio lane: the
     *  video keeps rolling silently and the audio becomes a separate clip.
     *  Returns the new audio clip, or null. */
    public static Clip detachAudio(Project p, String clipId) {
        Clip c = null;
        for (Lane l : p.lanes) {
            for (Clip x : l.clips) if (x.id.equals(clipId)) { c = x; break; }
            if (c != null) break;
        }
        if (c == null) return null;
        Clip audio = c.copy();
        // The copy needs its own id so the two clips can be found and edited separately. The id is
        // 12 hex characters taken from a random UUID.
        audio.id = "clip_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        audio.audioOnly = true;
        // If the video was already muted, the detached audio starts at full gain instead of
        // inheriting silence.
        audio.gain = c.gain == 0f ? 1f : c.gain;
        audio.transitionMs = c.transitionMs;
        Lane lane = new Lane();
        lane.clips.add(audio);
        p.lanes.add(lane);
        c.gain = 0f;   // the video is now silent
        return audio;
    }

    /** Add or replace the video effect on one or more base
     *  clips. Pass null/blank to clear.
     *
     *  Scope:
     *   - clipId != null  →  one clip
     *   - laneId != null, clipId == null  →  every video clip on that lane
     *   - both null  →  every video clip on every lane
     *
     *  Returns the number of clips that actually changed. */
    public static int applyEffect(Project p, String laneId, String clipId, String effectId) {
        // A null or empty-string effectId means "remove the effect".
        String stored = (effectId == null || effectId.isEmpty()) ? null : effectId;
        int changed = 0;
        for (Lane lane : p.lanes) {
            if ("sticker".equals(lane.kind) || "subtitle".equals(lane.kind)) continue;
            if (clipId == null && laneId != null && !laneId.equals(lane.id)) continue;
            for (Clip c : lane.clips) {
                if (clipId != null && !clipId.equals(c.id)) continue;
                if (c.isSticker() || c.isSubtitle() || c.audioOnly) continue;
                Project.Asset a = p.assetById(c.assetId);
                if (a == null || (!"video".equals(a.type) && !"image".equals(a.type))) continue;
                if (stored == null ? c.effectId != null : !stored.equals(c.effectId)) changed++;
                c.effectId = stored;
            }
        }
        return changed;
    }

    /** Number of base video/image clips on the given lane (or on every
     *  lane if laneId == null). */
    public static int visualClipCount(Project p, String laneId) {
        int n = 0;
        for (Lane lane : p.lanes) {
            if ("sticker".equals(lane.kind) || "subtitle".equals(lane.kind)) continue;
            if (laneId != null && !laneId.equals(lane.id)) continue;
            for (Clip c : lane.clips) {
                if (c.isSticker() || c.isSubtitle() || c.audioOnly) continue;
                Project.Asset a = p.assetById(c.assetId);
                if (a != null && ("video".equals(a.type) || "image".equals(a.type))) n++;
            }
        }
        return n;
    }

    /** Copy of the project without subtitle clips; the original project
     *  if it cannot be copied. */
    public static Project withoutSubtitles(Project source) {
        Project copy;
        // The JSON round trip gives a separate project, so removing clips below leaves the source
        // untouched. Any failure returns the source itself.
        try { copy = Project.fromJson(source.toJson()); }
        catch (Exception e) { return source; }
        for (Lane lane : copy.lanes) {
            // Walking backwards keeps the remaining indices valid after each removal.
            for (int i = lane.clips.size() - 1; i >= 0; i--) {
                if (lane.clips.get(i).isSubtitle()) lane.clips.remove(i);
            }
        }
        return copy;
    }

    /* ---------- import (uri -> asset) ---------- */

    /**
     * Persistently grant a picked document URI and register it as an asset.
     * Copies nothing — the asset points at the original URI. Probes audio and
     * video metadata, so call it off the main thread.
     */
    public static Project.Asset importAsset(Context ctx, Project p, Uri uri, String displayName,
                                            String mime) throws IOException {
        try {
            ctx.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // Not every provider persists — using it now at least works.
        }
        Project.Asset a = new Project.Asset();
        a.uri = uri.toString();
        a.title = displayName != null ? displayName : "media";
        boolean image = mime != null && mime.startsWith("image/");
        boolean audio = mime != null && mime.startsWith("audio/");
        // An unknown or missing mime type is treated as video; the probe below may turn it into
        // audio.
        a.type = image ? "image" : (audio ? "audio" : "video");
        if (!image) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(ctx, uri);
                a.durationMs = parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                a.width = (int) parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                a.height = (int) parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                a.rotation = (int) parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                String hasVideo = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                // A file with no video track is filed as audio.
                if ("video".equals(a.type) && hasVideo == null) a.type = "audio";
            } catch (Exception e) {
                throw new IOException("Could not read this file");
            } finally {
                try { r.release(); } catch (Exception ignored) { }
            }
            // A non-image with no readable length is refused before it is added to the project.
            if (a.durationMs <= 0) throw new IOException("Could not read this file's length");
        }
        p.assets.add(a);
        return a;
    }

    /**
     * Copy a local file into the project's media folder and register it as an
     * asset. Unlike {@link #importAsset} nothing is probed or declined — the
     * caller supplies the type, title and duration.
     */
    public static Project.Asset importLocalFile(Context ctx, Project p, File src,
            String type, String title, long durationMs) throws IOException {
        File dir = new File(dirOf(ctx, p.id), "media");
        dir.mkdirs();
        // The copy keeps the source's file name; a name already taken gets a number in front, so
        // an earlier copy is never overwritten.
        File dst = new File(dir, src.getName());
        for (int i = 2; dst.exists(); i++) dst = new File(dir, i + "-" + src.getName());
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        Project.Asset a = new Project.Asset();
        a.uri = Uri.fromFile(dst).toString();
        a.type = type;
        a.title = title;
        a.durationMs = durationMs;
        p.assets.add(a);
        return a;
    }

    /** Cached thumbnail for an asset, or null. Generates lazily (video frame
     *  at half the duration, capped at 1 s / scaled-down image). */
    public static File thumb(Context ctx, Project p, Project.Asset a) {
        File dir = new File(dirOf(ctx, p.id), "thumbs");
        dir.mkdirs();
        File out = new File(dir, a.id + ".jpg");
        // The cached file is reused for as long as it exists and is never refreshed.
        if (out.isFile()) return out;
        try {
            Bitmap bm = null;
            if ("video".equals(a.type)) {
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try {
                    r.setDataSource(ctx, Uri.parse(a.uri));
                    // getFrameAtTime() takes microseconds, so durationMs * 500 is half the duration.
                    // For example, a 1500 ms clip gives 750000 µs, and anything over 2 s is capped at
                    // 1 s.
                    bm = r.getFrameAtTime(Math.min(1_000_000L, a.durationMs * 500L),
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally {
                    r.release();
                }
            } else if ("image".equals(a.type)) {
                try (InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(a.uri))) {
                    bm = BitmapFactory.decodeStream(in);
                }
            }
            if (bm == null) return null;
            Bitmap small = Bitmap.createScaledBitmap(bm,
                    Math.max(1, bm.getWidth() * 96 / Math.max(1, bm.getHeight())), 96, true);
            try (FileOutputStream fo = new FileOutputStream(out)) {
                small.compress(Bitmap.CompressFormat.JPEG, 80, fo);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** Is the asset's URI still accessible? (User may have deleted the file.) */
    public static boolean assetReadable(Context ctx, Project.Asset a) {
        try {
            InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(a.uri));
            // openInputStream() may return null rather than throw; that counts as unreadable.
            boolean ok = in != null;
            if (in != null) in.close();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    private static long parseLong(String s) {
        // Null, blank or non-numeric metadata becomes 0, which the size and duration checks treat
        // as unknown.
        try { return s == null ? 0 : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
