package com.pririto.noiseremover.capture;

import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns a multicam take into an edit: on top, the cut that was made live (one angle, or two as a
 * collage), then the sound of the camera that was the mic source, then every angle whole and
 * muted underneath, so it can be re-cut. Angles are matched to the log by their camera id.
 */
public final class ProgramLogApply {

    private ProgramLogApply() {}

    public static void apply(Project p, Map<String, Project.Asset> byLabel, String programLogJson) {
        if (byLabel == null || byLabel.isEmpty()) return;
        Map<String, Project.Asset> angles = new TreeMap<>(byLabel);   // a stable order
        List<ProgramLog.Segment> segments = ProgramLog.fromJson(programLogJson).segments;
        if (segments.isEmpty()) {
            // No log: the first angle is the cut and its own sound.
            ProgramLog.Segment whole = new ProgramLog.Segment();
            String first = angles.keySet().iterator().next();
            whole.toMs = angles.get(first).durationMs;
            whole.live.add(first);
            whole.mic = first;
            segments = new ArrayList<>();
            segments.add(whole);
        }

        Lane cut = new Lane(), sound = new Lane();
        Clip lastPicture = null, lastSound = null;
        for (ProgramLog.Segment s : segments) {
            List<Project.Asset> live = new ArrayList<>();
            for (String id : s.live) if (angles.containsKey(id)) live.add(angles.get(id));
            if (!live.isEmpty()) {
                Project.Asset main = live.get(0);
                String partner = live.size() > 1 ? live.get(1).id : null;
                if (lastPicture != null && lastPicture.assetId.equals(main.id) && lastPicture.endMs() == s.fromMs
                        && eq(lastPicture.collageWithAssetId, partner)) {
                    lastPicture.durationMs = clipEnd(main, s.toMs) - lastPicture.startMs;
                } else {
                    Clip c = clip(main, s.fromMs, s.toMs);
                    if (c != null) {
                        c.gain = 0f;                       // the sound comes from the mic lane
                        c.collageWithAssetId = partner;
                        cut.clips.add(c);
                        lastPicture = c;
                    }
                }
            }
            Project.Asset mic = angles.containsKey(s.mic) ? angles.get(s.mic) : live.isEmpty() ? null : live.get(0);
            if (mic == null) continue;
            if (lastSound != null && lastSound.assetId.equals(mic.id) && lastSound.endMs() == s.fromMs) {
                lastSound.durationMs = clipEnd(mic, s.toMs) - lastSound.startMs;
            } else {
                Clip c = clip(mic, s.fromMs, s.toMs);
                if (c != null) {
                    c.audioOnly = true;
                    sound.clips.add(c);
                    lastSound = c;
                }
            }
        }

        List<Lane> added = new ArrayList<>();
        added.add(cut);
        added.add(sound);
        for (Project.Asset a : angles.values()) {
            Clip whole = clip(a, 0, a.durationMs);
            if (whole == null) continue;
            whole.gain = 0f;                               // muted underneath
            Lane lane = new Lane();
            lane.clips.add(whole);
            added.add(lane);
        }
        added.removeIf(l -> l.clips.isEmpty());
        p.lanes.addAll(0, added);
    }

    /** The angle's span from {@code fromMs} to {@code toMs} of the take, cut to its length; null if empty. */
    private static Clip clip(Project.Asset a, long fromMs, long toMs) {
        long end = clipEnd(a, toMs);
        if (end <= fromMs) return null;
        Clip c = new Clip();
        c.assetId = a.id;
        c.startMs = fromMs;
        c.mediaInMs = fromMs;                             // every angle started with the take
        c.durationMs = end - fromMs;
        c.mediaMs = a.durationMs;                         // the whole angle, as for any clip
        return c;
    }

    private static long clipEnd(Project.Asset a, long toMs) {
        return a.durationMs > 0 ? Math.min(toMs, a.durationMs) : toMs;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
