/*
 * Starts MainActivity through the launcher intent and checks that it opens on the studio tab. It
 * then selects each of the five bottom-navigation tabs in turn, checks that the fragment tagged
 * with the tab's name is visible, and draws the whole window to a PNG with screenshot. NATIVE
 * graphics mode makes Robolectric draw real pixels, so the PNGs show the screens as laid out.
 */
package com.pririto.noiseremover.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pririto.noiseremover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and opens every tab. Each tab is also written as a PNG to
 * the folder the system property noiseremover.screens names (default target/screens), which is
 * how the app is looked at on this machine (README, "Starting the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test public void startsOnTheStudioTabAndEveryTabOpens() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // The launcher must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = c.get();
        // Runs the main looper so that posted fragment transactions finish before the studio
        // fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        assertEquals(R.id.tab_studio, nav.getSelectedItemId());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("studio").isVisible());

        File dir = new File(System.getProperty("noiseremover.screens", "target/screens"));
        dir.mkdirs();
        // Fragment tag and menu item id for each tab. The id is kept as a string so both fit in
        // one String array, and it is parsed back when the tab is selected.
        String[][] tabs = {{"studio", "" + R.id.tab_studio}, {"packs", "" + R.id.tab_packs},
                {"schedule", "" + R.id.tab_schedule}, {"credits", "" + R.id.tab_credits},
                {"settings", "" + R.id.tab_settings}};
        for (String[] tab : tabs) {
            nav.setSelectedItemId(Integer.parseInt(tab[1]));
            // Twenty rounds of idling with 25 ms pauses, about half a second, for the tab switch
            // and anything posted by the new fragment.
            for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tab[0]);
            // The tab name is the assertion message, so a failure names the tab.
            assertTrue(tab[0], f != null && f.isVisible());
            // The decor view covers the whole window, navigation bar included.
            screenshot(a.getWindow().getDecorView(), new File(dir, tab[0] + ".png"));
        }
    }

    /**
     * Measures, lays out and draws the view at exactly 1080x2160 pixels, so every PNG has the same
     * size whatever the configured display. PNG is lossless, so the quality of 100 does not change
     * the output.
     */
    static void screenshot(View root, File out) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2160);
        Bitmap b = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream os = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
