/*
 * Builds and shows a modal panel that tells the user how to reach the phone's cast server from
 * another device. It reads the URL list, LAN addresses, port, access code and connected-screen
 * count from a CastController once, at build time. When the controller reports no URLs, the panel
 * shows only a Wi-Fi hint. Otherwise it lists one http address per LAN IP, the code, a copy action
 * and a QR image; the copy action and the QR both use the first URL. The three dialog buttons
 * route to the caller's Actions callbacks, and nothing in the panel refreshes after it is shown.
 */
package com.pririto.noiseremover.cast;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public final class CastDialog {
    private CastDialog() { }

    /**
     * Callbacks run from the dialog's positive and neutral buttons; AlertDialog dismisses the
     * dialog after either click.
     */
    public interface Actions { void onStopCasting(); void onRemoteMode(); }

    /** Builds the "Cast to a big screen" info panel with URL, copy, QR, status. */
    public static AlertDialog show(Activity a, CastController ctrl, Actions act) {
        // Pixel-per-dp factor used to scale every padding and size below; at density 2.0 the 20 dp
        // pad becomes 40 px.
        float dp = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (20 * dp);
        box.setPadding(pad, pad, pad, pad / 2);

        // Only the emptiness and the first entry of this list are used; the address lines shown
        // below are rebuilt from lanIps() and port().
        List<String> urls = ctrl.urls();
        if (urls.isEmpty()) {
            TextView t = new TextView(a);
            t.setText("Connect the phone and the big screen to the same Wi-Fi, "
                    + "then open Cast again.");
            t.setTextSize(14);
            box.addView(t);
        } else {
            // Captured for the copy click handler and as the QR payload, so both point at the
            // first URL even when several addresses are listed.
            final String first = urls.get(0);
            TextView h = new TextView(a);
            h.setText("Type this in the TV or PC browser:");
            h.setTextSize(13);
            box.addView(h);

            StringBuilder sb = new StringBuilder();
            for (String ip : CastController.lanIps()) {
                sb.append("http://").append(ip).append(':')
                    .append(ctrl.port()).append('\n');
            }
            TextView tv = new TextView(a);
            tv.setText(sb.toString().trim());
            tv.setTextSize(20);
            tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            // Selectable so the user can pick any one address by hand when several are listed,
            // since the copy action only takes the first URL.
            tv.setTextIsSelectable(true);
            tv.setPadding(0, (int) (6 * dp), 0, (int) (2 * dp));
            box.addView(tv);

            TextView code = new TextView(a);
            code.setText("then enter code:  " + ctrl.code());
            code.setTextSize(18);
            code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            code.setTextColor(0xFF4E8DF5);
            code.setGravity(Gravity.CENTER);
            code.setPadding(0, 0, 0, (int) (4 * dp));
            box.addView(code);

            TextView copy = new TextView(a);
            copy.setText("📋 Copy link");
            copy.setTextSize(14);
            copy.setTextColor(0xFF4E8DF5);
            copy.setPadding(0, 0, 0, (int) (10 * dp));
            // After copying, the label changes to a confirmation and stays that way until the
            // dialog is built again.
            copy.setOnClickListener(v -> {
                ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("cast", first));
                copy.setText("Copied ✓");
            });
            box.addView(copy);

            // QR side of 140 dp; the bitmap is rendered at this pixel size and laid out at the
            // same size, so it is not scaled.
            int sz = (int) (140 * dp);
            Bitmap qr = Qr.encode(first, sz);
            // Qr.encode returns null on any failure; in that case the scan caption and the image
            // are both omitted.
            if (qr != null) {
                TextView q = new TextView(a);
                q.setText("…or scan:");
                q.setTextSize(12);
                box.addView(q);
                ImageView iv = new ImageView(a);
                iv.setImageBitmap(qr);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
                lp.topMargin = (int) (4 * dp);
                box.addView(iv, lp);
            }
        }

        TextView st = new TextView(a);
        st.setTextSize(13);
        st.setGravity(Gravity.CENTER);
        st.setPadding(0, (int) (10 * dp), 0, 0);
        // Read once, so the status line is a snapshot from when the dialog opened.
        int nc = ctrl.screenCount();
        st.setText(nc == 0 ? "No screen connected yet…"
                : nc + (nc == 1 ? " screen connected ✓" : " screens connected ✓"));
        box.addView(st);

        TextView note = new TextView(a);
        note.setText("Note: music/voice lanes play in the export and on the "
                + "phone — the screen plays the video's own sound. "
                + "If it won't connect, your router may isolate devices "
                + "(\"AP isolation\").");
        note.setTextSize(11);
        note.setPadding(0, (int) (8 * dp), 0, 0);
        box.addView(note);

        // Close has no listener, so it only dismisses; show() both displays the dialog and returns
        // it, so the caller can keep or dismiss it.
        return new AlertDialog.Builder(a)
            .setTitle("Cast to a big screen")
            .setView(box)
            .setPositiveButton("Remote mode", (d, w) -> act.onRemoteMode())
            .setNeutralButton("Stop casting", (d, w) -> act.onStopCasting())
            .setNegativeButton("Close", null)
            .show();
    }
}
