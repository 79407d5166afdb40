/*
 * Builds Project trees in place for tests: each helper creates one object, sets the given fields,
 * appends it to its project or lane and returns it, so a test can keep changing it. Assets always
 * get a 1280x720 size.
 */
package com.pririto.noiseremover;

import com.pririto.noiseremover.timeline.Clip;
import com.pririto.noiseremover.timeline.Lane;
import com.pririto.noiseremover.timeline.Project;

/** Builds the small projects the editor tests work on. */
public final class Projects {

    private Projects() {
    }

    public static Project.Asset asset(Project p, String type, String uri, long durationMs) {
        Project.Asset a = new Project.Asset();
        a.type = type;
        a.uri = uri;
        a.durationMs = durationMs;
        a.width = 1280;
        a.height = 720;
        p.assets.add(a);
        return a;
    }

    public static Clip clip(Lane lane, Project.Asset a, long startMs, long durationMs) {
        Clip c = new Clip();
        // A null asset gives a clip without an assetId, which subtitle relies on; otherwise the id
        // the asset holds at this moment is copied.
        c.assetId = a == null ? null : a.id;
        c.startMs = startMs;
        c.durationMs = durationMs;
        // mediaMs equals durationMs, so each clip covers exactly its own length of media.
        c.mediaMs = durationMs;
        lane.clips.add(c);
        return c;
    }

    public static Clip subtitle(Lane lane, String text, long startMs, long durationMs) {
        Clip c = clip(lane, null, startMs, durationMs);
        c.kind = "subtitle";
        c.text = text;
        return c;
    }

    public static Lane lane(Project p, String kind) {
        Lane l = new Lane();
        l.kind = kind;
        p.lanes.add(l);
        return l;
    }
}
