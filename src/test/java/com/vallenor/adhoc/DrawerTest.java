/*
 * Checks the navigation drawer of adhoc_main. The tests cover what its rows show after opening and
 * whether recycled rows still show the views of their own kind. They also check that the units
 * checkbox, the invisible menu item and a mood picked from the drawer are stored in the
 * preferences and reach the backend. drawerRow asks the drawer adapter for a new row view with no
 * convertView, so it reads the adapter's data without the ListView's layout.
 */
package com.vallenor.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DrawerTest extends AdhocTestBase {

    private View drawerRow(adhoc_main main, int position) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        return drawer.getAdapter().getView(position, null, drawer);
    }

    private String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void openingTheDrawerShowsTheOwnNameAndTheLastLocationTimeAndAccuracy() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.9900, 23.7300);
        connect(ME_ID, BOB_ID);
        // The own number is in the phone book under "Me", so row 2 shows that name, found by
        // looking up the number.
        FakeContacts.PEOPLE.add(new String[]{"Me", "+" + ME});
        adhoc_main main = launch();

        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        shadowOf(main.getMainLooper()).idle();

        assertEquals("Me", label(drawerRow(main, 2), R.id.label3));
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Rows 4 and 5 are read from the laid-out children. Row 4 holds a date such as 2024-01-31
        // and a time; row 5 shows the high string for the accuracy of 10 that registered sent.
        assertTrue(label(drawer.getChildAt(4), R.id.label2).matches("\\d{4}-\\d\\d-\\d\\d"));
        assertTrue(label(drawer.getChildAt(4), R.id.label3).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(main.getString(R.string.high), label(drawer.getChildAt(5), R.id.label2));
    }

    @Test
    public void aRecycledDrawerRowShowsTheViewsOfItsOwnKind() throws Exception {
        registered(ME_ID);
        adhoc_main main = launch();
        ListView drawer = main.findViewById(R.id.drawer_list);

        // Row 0's view is passed as convertView for rows 2 and 8, so the adapter has to set
        // visibility by row kind rather than keep row 0's.
        View number = drawer.getAdapter().getView(2, drawerRow(main, 0), drawer);
        View units = drawer.getAdapter().getView(8, drawerRow(main, 0), drawer);

        assertEquals(View.VISIBLE, number.findViewById(R.id.label2).getVisibility());
        assertEquals(View.VISIBLE, units.findViewById(R.id.checkBox_menu).getVisibility());
    }

    @Test
    public void theUnitsCheckboxSwitchesTheDistancesToImperial() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.9900, 23.7300);
        connect(ME_ID, BOB_ID);
        adhoc_main main = launch();

        // Checking row 8's box stores "i" in units_id. After a refresh, Bob's 723 m shows as 791
        // yd.
        drawerRow(main, 8).findViewById(R.id.checkBox_menu).performClick();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        settle();

        assertEquals("i", prefs().getString("units_id", ""));
        ListView list = main.findViewById(R.id.listView);
        assertEquals("791 yd", ((adhoc_SearchResults) list.getAdapter().getItem(0)).getdistance());
    }

    @Test
    public void theInvisibleMenuItemIsStoredAndSentToTheBackend() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.9900, 23.7300);
        // Bob adds ME here, so Bob's reply is where ME's invisibility shows.
        connect(BOB_ID, ME_ID);
        adhoc_main main = launch();
        // A menu built in the test lets the item's check state be read after each selection.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);

        // The first selection stores invisible as true, checks the item and makes Bob's reply
        // carry <inv>; the second undoes all three.
        main.onOptionsItemSelected(menu.findItem(R.id.action_invisible));
        settle();

        assertTrue(prefs().getBoolean("invisible", false));
        assertTrue(menu.findItem(R.id.action_invisible).isChecked());
        assertTrue(distances(BOB_ID).contains(",<inv>,"));

        main.onOptionsItemSelected(menu.findItem(R.id.action_invisible));
        settle();

        assertFalse(prefs().getBoolean("invisible", true));
        assertFalse(menu.findItem(R.id.action_invisible).isChecked());
        assertFalse(distances(BOB_ID).contains(",<inv>,"));
    }

    @Test
    public void aMoodChosenFromTheDrawerIsShownAndSent() throws Exception {
        registered(ME_ID);
        userAt(BOB_ID, 37.9900, 23.7300);
        connect(BOB_ID, ME_ID);
        adhoc_main main = launch();

        drawerRow(main, 1).findViewById(R.id.button_mood).performClick();
        // The mood button starts adhoc_moods, built here from the started intent; it lists 19
        // moods.
        Intent moodIntent = shadowOf(app).getNextStartedActivity();
        adhoc_moods moods = Robolectric.buildActivity(adhoc_moods.class, moodIntent).setup().get();
        settle();
        ListView list = moods.findViewById(R.id.list_moods);
        assertEquals(19, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        // Pausing and resuming the main screen makes it read the stored mood and send it.
        controller.pause().resume();
        settle();

        assertTrue(moods.isFinishing());
        assertEquals(5, prefs().getInt("mood_id", 0));
        ListView drawer = main.findViewById(R.id.drawer_list);
        assertEquals(main.getResources().getIdentifier("m5", "mipmap", main.getPackageName()),
                ((adhoc_SearchResults) drawer.getAdapter().getItem(1)).getmood());
        // Bob's reply now lists ME with mood 5.
        assertTrue(distances(BOB_ID).startsWith("@adhoc,1,1," + ME_ID + ",5,"));
    }
}
