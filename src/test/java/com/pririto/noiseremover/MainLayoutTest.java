/*
 * Inflates the main activity layout in Robolectric and checks its fixed structure: a fragment
 * host, an ad container that starts hidden, and a bottom navigation bar with five tabs in a set
 * order, the first titled Studio.
 */
package com.pririto.noiseremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {

    @Test public void mainLayoutHasTheFiveTabs() {
        // Inflated through a context carrying the app theme, since Material views such as
        // BottomNavigationView check for a Material theme when inflated.
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                R.style.Theme_NoiseRemover);
        View root = LayoutInflater.from(themed).inflate(R.layout.activity_main, null);
        assertNotNull(root.findViewById(R.id.fragment_host));
        assertEquals(View.GONE, root.findViewById(R.id.ad_container).getVisibility());
        BottomNavigationView nav = root.findViewById(R.id.bottom_nav);
        Menu menu = nav.getMenu();
        int[] tabs = {R.id.tab_studio, R.id.tab_packs, R.id.tab_schedule, R.id.tab_credits, R.id.tab_settings};
        assertEquals(tabs.length, menu.size());
        // Order is checked item by item, so swapping two tabs fails the test, not just a missing
        // one.
        for (int i = 0; i < tabs.length; i++) assertEquals(tabs[i], menu.getItem(i).getItemId());
        assertEquals("Studio", menu.getItem(0).getTitle().toString());
    }
}
