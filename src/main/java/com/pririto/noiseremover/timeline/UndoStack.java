package com.pririto.noiseremover.timeline;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo and redo of project edits as whole-project snapshots. push() takes a deep copy before
 * each edit and clears the redo side; undo() and redo() keep the project they replace on the
 * opposite side. At most {@link #LIMIT} snapshots are kept per side.
 */
public final class UndoStack {

    public static final int LIMIT = 50;

    private final Deque<Project> undo = new ArrayDeque<>();
    private final Deque<Project> redo = new ArrayDeque<>();

    /** Remembers {@code current} as it is now, before it is edited. */
    public void push(Project current) {
        Project copy = snapshot(current);
        if (copy == null) return;
        add(undo, copy);
        redo.clear();
    }

    /** The project before the last edit, or null when there is none. */
    public Project undo(Project current) {
        return swap(undo, redo, current);
    }

    /** The project the last undo went back from, or null when there is none. */
    public Project redo(Project current) {
        return swap(redo, undo, current);
    }

    private static Project swap(Deque<Project> from, Deque<Project> to, Project current) {
        if (from.isEmpty()) return null;
        Project copy = snapshot(current);
        if (copy != null) add(to, copy);
        return from.pop();
    }

    private static void add(Deque<Project> side, Project p) {
        side.push(p);
        while (side.size() > LIMIT) side.removeLast();
    }

    private static Project snapshot(Project p) {
        try {
            return Project.fromJson(p.toJson());
        } catch (Exception e) {
            return null;
        }
    }
}
