/*
 * Builds a sign-in bottom sheet in code: a title, the caller's reason, two full-width buttons and
 * a note. Each button dismisses the sheet and then starts one AuthManager sign-in route with the
 * same onReady, so onReady runs only if that route completes. Closing the sheet any other way runs
 * nothing.
 */
package com.pririto.noiseremover.auth;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.pririto.noiseremover.R;

/** Bottom sheet offering Google and Humanoid Maker sign-in. */
public class LoginSheet extends BottomSheetDialog {
    public LoginSheet(Activity act, String reason, Runnable onReady) {
        super(act);
        // 20 dp in pixels; at density 2.0 that is 40 px, giving the reason text 13 px above and 20
        // px below.
        int pad = (int) (20 * act.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(act);
        title.setText("Sign in");
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(act.getColor(R.color.nr_text));
        root.addView(title);

        TextView body = new TextView(act);
        body.setText(reason);
        body.setTextColor(act.getColor(R.color.muted));
        body.setPadding(0, pad / 3, 0, pad / 2);
        root.addView(body);

        MaterialButton google = new MaterialButton(act);
        google.setText("Continue with Google");
        google.setAllCaps(false);
        root.addView(google, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Dismissed before starting, because the Google picker and its toasts take over the
        // screen.
        google.setOnClickListener(v -> { dismiss(); AuthManager.get().googleSignIn(act, onReady); });

        // The three-argument constructor with the outlined style attribute draws this as an
        // outlined button, unlike the filled Google button.
        MaterialButton humanoid = new MaterialButton(act, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        humanoid.setText("Continue with Humanoid Maker");
        humanoid.setAllCaps(false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 3;
        root.addView(humanoid, lp);
        // Leads to a browser tab; onReady waits in AuthManager until the deep link returns.
        humanoid.setOnClickListener(v -> { dismiss(); AuthManager.get().humanoidSignIn(act, onReady); });

        TextView note = new TextView(act);
        note.setText("Humanoid Maker sign-in opens your browser \u2014 sign in at account.example there once and you'll come straight back.");
        note.setTextSize(12);
        note.setTextColor(act.getColor(R.color.muted));
        note.setPadding(0, pad / 2, 0, 0);
        root.addView(note);

        // Installs the hand-built view tree as the sheet's content; without it the sheet would be
        // empty.
        setContentView(root);
    }
}
