package com.pririto.noiseremover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Drives the app's screens the way a person does: tools, dialog items and buttons. */
public final class Screens {

    private Screens() {
    }

    /** Lets posted work and short background jobs finish. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until {@code done} holds, up to about ten seconds. */
    public static void await(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a screen's own handler by name, as its button would. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object r = m.invoke(target, args);
                settle();
                return r;
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    /** Taps the list item whose text contains {@code label} in the open dialog. */
    public static void item(String label) {
        AlertDialog d = dialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(label)) {
                shadowOf(list).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    public static void button(int which) {
        dialog().getButton(which).performClick();
        settle();
    }

    /** The first view showing {@code text}, searched from {@code v}. */
    public static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)
                && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The first view of {@code type} under {@code v}. */
    public static <T> T first(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T hit = first(g.getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
