/*
 * Starts the app through its launcher intent and checks the first screen of a fresh install: an
 * empty move list with its empty view, new-move prompt and floating button all visible, the button
 * and footer image placed below the info button, and all seven expected options menu entries
 * present. The title, the visible text of the whole window and the menu titles are then printed to
 * standard output.
 */
package com.belralia.movingcompanion.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;


import com.belralia.movingcompanion.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher activity starts on the empty move list; prints what its first screen shows. */
    @Test
    public void startsOnEmptyMoveList() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belralia.movingcompanion.lite");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Waits until the list's adapter reports two rows, the count it has while no move exists,
        // so the checks below run only after loading has finished.
        TestSupport.waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount() == 2);

        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moveListEmptyViewNewMove).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moveListFAB).getVisibility());
        // The new-move button and the footer image lie on the screen: the banner stand-in takes no room.
        for (int id : new int[] { R.id.moveListFAB, R.id.moveListFooterImage })
            assertTrue(activity.findViewById(id).getTop() > activity.findViewById(R.id.showProVersionInfoButton).getBottom());

        RoboMenu menu = new RoboMenu(activity);
        // Fills a detached RoboMenu through the activity's own callback, so the entries can be
        // looked up by id without any toolbar; a missing id makes findItem return null and fails
        // the assertion.
        activity.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int id : new int[] { R.id.action_settings, R.id.action_backup, R.id.action_restore,
                R.id.action_optimize, R.id.action_upgrade, R.id.action_rate, R.id.action_about }) {
            assertNotNull(menu.findItem(id));
            items.append(menu.findItem(id).getTitle()).append('\n');
        }

        System.out.println("=== " + activity.getSupportActionBar().getTitle() + " ===\n"
                + TestSupport.visibleText(activity.getWindow().getDecorView()) + "--- menu ---\n" + items);
    }
}
